package com.garvidor.library.util;

import android.util.Log;

import com.garvidor.library.BuildConfig;

import timber.log.Timber;

/**
 * Plants the library's log tree once: every message in a logging build, only warnings and errors
 * (through CrashReportingTree) otherwise.
 */
public final class LoggerInitializer {
    /** The tag of the library's log lines, as Timber leaves the tag null. */
    static final String TAG = "Garvidor";

    private LoggerInitializer() {
    }

    public static synchronized void init() {
        if (Timber.treeCount() > 0) {
            return;
        }
        if (BuildConfig.LOGGER) {
            Timber.plant(new Timber.Tree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                    // Timber has already appended the throwable's stack trace to the message.
                    Log.println(priority, tag == null ? TAG : tag, message);
                }
            });
        } else {
            Timber.plant(new CrashReportingTree());
        }
    }
}
