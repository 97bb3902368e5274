/*
 * Stand-in for firebase-jobdispatcher's JobParameters (com.firebase.jobdispatcher.JobParameters).
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Here a class, not the library's interface.
 */
public class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
