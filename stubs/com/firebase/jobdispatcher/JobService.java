/*
 * Stand-in for firebase-jobdispatcher's JobService (com.firebase.jobdispatcher.JobService). Started
 * by the GooglePlayDriver stand-in, it runs onStartJob with the job's tag and extras, and stops
 * itself when the job is finished (or when onStartJob says there is no work left).
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private int running;

    public abstract boolean onStartJob(JobParameters job);

    /**
     * Never called here; the library calls it when a running job must stop, as when it is
     * cancelled.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_EXECUTE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String tag = intent.getStringExtra(EXTRA_TAG);
        synchronized (GooglePlayDriver.CANCELLED) {
            if (GooglePlayDriver.CANCELLED.remove(tag)) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
        }
        JobParameters job = new JobParameters(tag, intent.getBundleExtra(EXTRA_EXTRAS));
        synchronized (this) {
            running++;
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        boolean idle;
        synchronized (this) {
            running--;
            idle = running <= 0;
        }
        // Rescheduling here restarts the job at once, where the library waits as the job's retry
        // strategy says.
        if (needsReschedule) {
            Intent again = new Intent(ACTION_EXECUTE);
            again.setClass(this, getClass());
            again.putExtra(EXTRA_TAG, job.getTag());
            if (job.getExtras() != null) {
                again.putExtra(EXTRA_EXTRAS, job.getExtras());
            }
            startService(again);
        } else if (idle) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
