/*
 * Loads a fixed set of Android resources by name at construction and keeps them in a map, which
 * subclasses read through getResource. The constructor fills the map from three static name
 * tables, one for each ResourceType. linkStrings then gives each string resource whose loaded
 * value is null a fallback: its name with a fixed encoded prefix. Loading must finish before
 * linking, because linking walks only the entries already in the map. A ServiceException during
 * loading escapes the constructor, so no partly loaded instance is handed back.
 */
package com.talvarix.auth.fingerprint;

import android.content.ContextWrapper;

import com.talvarix.core.ServiceException;
import com.talvarix.der.SimpleStringDecoder;
import com.talvarix.ui.resource.DrawableResource;
import com.talvarix.ui.resource.IdResource;
import com.talvarix.ui.resource.ResourceReference;
import com.talvarix.ui.resource.StringResource;

import java.util.HashMap;
import java.util.Map;

public abstract class ResourceLoader {
    protected ContextWrapper context;
    /**
     * Keyed by resource name, so a later table that repeats a name replaces the earlier entry.
     */
    private Map<String, ResourceReference> resources;
    
    private static final String[] layoutNames = { SimpleStringDecoder.decode("40073D263240") };
    private static final String[] drawableNames = { SimpleStringDecoder.decode("5618"),
    };
    private static final String[] stringNames = { SimpleStringDecoder.decode("430D2E152E526A0E20134729415F21"),
            SimpleStringDecoder.decode("430D2E152E526A0E20134034545D2052177839260133022C31"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C224031452137062F0D"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C232317445B4F5740484D56505D2C"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C3E3A2953594B7E554E7E47405E2A371C09"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C3F3D25545A5B55"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C253B1742454F4244"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C2835265250424445"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314226311D323C273B2B5A5A5B55"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017565A4145"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E301741545C5548404D"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017585B5D54474748545B542726"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E301758584F4644537E535B433D2B"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017455A417E524D4E40"),
            SimpleStringDecoder.decode("430D2E152E526A0631385A36506C2240314637320729112E3017455A417E47405243"),
    };


    /**
     * Loads Android resources from an array of names
     * @param context
     * @throws ServiceException
     */
    public ResourceLoader(ContextWrapper context) throws ServiceException {
        this.context = context;
        this.resources = new HashMap<>();
        loadAll();
        linkStrings();
    }

    /**
     * Returns null both for unknown names and for known resources whose value is null.
     */
    protected Object getResource(String name) {
        if(resources != null && resources.containsKey(name)) {
            return resources.get(name).getValue();
        }
        return null;
    }

    /**
     * Initializes all resources
     * @param names
     * @param type
     * @throws ServiceException
     */
    private void loadResources(String[] names, ResourceType type) throws ServiceException {
        // A ServiceException from any load propagates at once, and the remaining names are not
        // loaded.
        if(resources != null) {
            for(String resourceName : names) {
                // The type passed by loadAll decides which ResourceReference subclass wraps each
                // name.
                switch(type) {
                    case LAYOUT: resources.put(resourceName, new IdResource(resourceName).load(context)); break;
                    case STRING: resources.put(resourceName, new StringResource(resourceName).load(context)); break;
                    case DRAWABLE: resources.put(resourceName, new DrawableResource(resourceName).load(context)); break;
                }
            }
        }
    }

    /**
     * Loads all resources
     * @throws ServiceException
     */
    private void loadAll() throws ServiceException {
        // Tables load in this order, so string entries are written last and win any name clash.
        loadResources(layoutNames, ResourceType.LAYOUT);
        loadResources(drawableNames, ResourceType.DRAWABLE);
        loadResources(stringNames, ResourceType.STRING);
    }

    /**
     * Links string references accordingly to the extracted map
     */
    private void linkStrings() {
        ResourceReference ref;
        Map<String, String> keys = buildStringKeys();

        // Drawable and layout entries are never changed. Each string entry has a key, because the
        // keys and the loaded strings both come from stringNames.
        for(Object o : resources.values()) {
            ref = (ResourceReference)o;
            if(ref.getValue() == null && !(ref instanceof DrawableResource) && !(ref instanceof IdResource) && ref instanceof StringResource) {
                ref.setValue(keys.get(ref.getResName()));
            }
        }
    }

    /**
     * Extract all string names and rebuilds the full string id
     * @return
     */
    private Map<String, String> buildStringKeys() {
        Map<String, String> keys = new HashMap<>();

        for(String name : stringNames) {
            // A name N maps to the fixed prefix followed by N, so each key differs from its name
            // only by that prefix.
            keys.put(name,  SimpleStringDecoder.decode("742D0B38127C6137") + name);
        }

        return keys;
    }
}
