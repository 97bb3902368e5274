/*
 * Stand-in for firebase-jobdispatcher's Trigger (com.firebase.jobdispatcher.Trigger).
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        // No window bounds check here.
        return new JobTrigger(windowStart, windowEnd);
    }
}
