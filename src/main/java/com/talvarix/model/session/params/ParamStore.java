/*
 * Keeps parameters in one JSONObject keyed by ParamKey text. put writes an entry, setData swaps in
 * a whole object, getData hands the object out, and toMap flattens it to strings.
 */
package com.talvarix.model.session.params;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamStore implements ParamContainer {

    private JSONObject data = new JSONObject();

    @Override
    public void put(ParamKey key, @NonNull Object value) {
        try {
            // A JSONException, for example from a non-finite number, is ignored and the entry is
            // not stored.
            data.put(key.getText(), value);
        }
        catch (JSONException e) {
        }
    }

    @Override
    public void setData(JSONObject data) {
        // Stores the reference itself, so later puts change the object the caller passed in.
        this.data = data;
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public Map<String, String> toMap() {
        return jsonToMap(data);
    }

    // Stops at the first value that can't be read as a string
    private Map<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        }
        catch (JSONException e) {
        }
        return map;
    }
}
