/*
 * A Timber tree that ignores verbose and debug messages and sends every other message to
 * FakeCrashLibrary, along with its throwable for error or warning priority.
 */
package com.garvidor.library.util;

import android.util.Log;

import timber.log.Timber;

public class CrashReportingTree extends Timber.Tree {
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }

        FakeCrashLibrary.log(priority, tag, message);

        // A throwable at INFO or ASSERT priority is dropped; only its message text reaches the log
        // call above.
        if (t != null) {
            if (priority == Log.ERROR) {
                FakeCrashLibrary.logError(t);
            } else if (priority == Log.WARN) {
                FakeCrashLibrary.logWarning(t);
            }
        }
    }
}
