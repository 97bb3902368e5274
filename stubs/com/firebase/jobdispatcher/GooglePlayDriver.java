/*
 * Stand-in for firebase-jobdispatcher's GooglePlayDriver (com.firebase.jobdispatcher.GooglePlayDriver).
 * The real driver hands jobs to Google Play services; this one starts the job's JobService in this
 * app with the action com.firebase.jobdispatcher.ACTION_EXECUTE, the job's tag and extras. A job
 * cancelled before its service takes it is not run.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class GooglePlayDriver implements Driver {
    static final Set<String> CANCELLED = new HashSet<>();
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        synchronized (CANCELLED) {
            CANCELLED.remove(job.getTag());
        }
        Intent intent = new Intent(JobService.ACTION_EXECUTE);
        intent.setClass(context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        if (job.getExtras() != null) {
            intent.putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        }
        return context.startService(intent) != null ? SCHEDULE_RESULT_SUCCESS : 1;
    }

    @Override
    public int cancel(String tag) {
        synchronized (CANCELLED) {
            CANCELLED.add(tag);
        }
        return 0;
    }
}
