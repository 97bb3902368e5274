/*
 * Resolves string resource ids through the injected Context. An unknown id makes getString throw
 * Resources.NotFoundException.
 */
package com.garvidor.library.util;

import android.content.Context;

import javax.inject.Inject;

public class ResourceProvider {
    private final Context context;

    @Inject
    public ResourceProvider(Context context) {
        this.context = context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }
}
