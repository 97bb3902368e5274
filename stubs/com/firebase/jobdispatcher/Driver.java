/*
 * Stand-in for firebase-jobdispatcher's Driver (com.firebase.jobdispatcher.Driver): what runs the
 * scheduled jobs.
 */
package com.firebase.jobdispatcher;

public interface Driver {
    int SCHEDULE_RESULT_SUCCESS = 0;

    int schedule(Job job);

    int cancel(String tag);
}
