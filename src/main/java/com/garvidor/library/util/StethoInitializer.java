package com.garvidor.library.util;

import android.content.Context;

/**
 * Stetho inspection is for debug builds only; this release build leaves it off.
 */
public final class StethoInitializer {
    private StethoInitializer() {
    }

    public static void init(Context context) {
    }
}
