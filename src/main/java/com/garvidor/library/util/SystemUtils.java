package com.garvidor.library.util;

import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

public class SystemUtils {

    @Inject
    public SystemUtils() {
    }

    /**
     * Sends the broadcast to this app's own receivers only. Limited to the package, it still
     * reaches receivers declared in the manifest on Android 8 and later, where implicit broadcasts
     * to them are no longer delivered.
     */
    public static void sendImplicitBroadcast(Context context, Intent intent) {
        Intent scoped = new Intent(intent);
        scoped.setPackage(context.getPackageName());
        context.sendBroadcast(scoped);
    }
}
