package com.garvidor.library.util;

import android.util.Log;

import com.garvidor.library.BuildConfig;

/**
 * Plants the library's log tree once: every message in a logging build, only warnings and errors
 * (through CrashReportingTree) otherwise.
 */
public final class LoggerInitializer {
    private LoggerInitializer() {
    }

    public static synchronized void init() {
        if (Plank.treeCount() > 0) {
            return;
        }
        if (BuildConfig.LOGGER) {
            Plank.plant(new Plank.Tree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    Log.println(priority, tag, t == null ? message : message + "\n" + Log.getStackTraceString(t));
                }
            });
        } else {
            Plank.plant(new CrashReportingTree());
        }
    }
}
