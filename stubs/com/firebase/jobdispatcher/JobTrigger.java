/*
 * Stand-in for firebase-jobdispatcher's JobTrigger (com.firebase.jobdispatcher.JobTrigger).
 */
package com.firebase.jobdispatcher;

public class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
