/*
 * Resolves the name to a string resource in the app package. A name with no match does not throw;
 * it leaves value null, so callers must check for null.
 */
package com.talvarix.ui.resource;

import static com.talvarix.der.SimpleStringDecoder.decode;

import android.content.ContextWrapper;

public class StringResource extends ResourceReference {

    public StringResource(String resName) {
        super(resName);
    }

    public ResourceReference load(ContextWrapper context) {
        this.resId = context.getResources().getIdentifier(resName, decode("431C3F102957"), context.getPackageName());
        if (resId == 0) {
            this.value = null;
            return this;
        }
        this.value = context.getResources().getString(resId);
        return this;
    }

}
