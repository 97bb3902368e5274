package com.garvidor.library.util;

import android.util.Log;

/**
 * Where a crash reporter would record logs and errors; here they go to the system log.
 */
public final class FakeCrashLibrary {
    private FakeCrashLibrary() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? LoggerInitializer.TAG : tag, message);
    }

    public static void logError(Throwable t) {
        Log.e("FakeCrashLibrary", "error", t);
    }

    public static void logWarning(Throwable t) {
        Log.w("FakeCrashLibrary", "warning", t);
    }
}
