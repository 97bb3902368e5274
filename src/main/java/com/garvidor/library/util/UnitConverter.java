/*
 * An injectable class that only keeps the given Context and declares no methods.
 */
package com.garvidor.library.util;

import android.content.Context;

import javax.inject.Inject;

public class UnitConverter {
    private final Context context;

    @Inject
    public UnitConverter(Context context) {
        this.context = context;
    }
}
