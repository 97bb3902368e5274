/*
 * Static helpers that schedule or cancel jobs through FirebaseJobDispatcher, backed by Google Play
 * services. Scheduling puts the new push token in the job extras for
 * UpdateFirebaseTokenJobService, and cancelling works purely by job tag.
 */
package com.garvidor.library.jobs;

import android.content.Context;
import android.support.annotation.NonNull;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import timber.log.Timber;

public class JobDispatcherManager {

    private JobDispatcherManager() {
    }

    // Schedules the job that sends the new Firebase token
    public static void scheduleUpdateFirebaseTokenJob(@NonNull Context context, @NonNull String newToken) {

        // Execution window in seconds: once a network is available, the job may run any time from
        // 0 to 120 seconds after scheduling.
        final int minSeconds = 0;
        final int maxSeconds = 120;
        Timber.d("JobDispatcherManager starting UpdateFirebaseTokenJobService in [%d, %d] seconds.", minSeconds, maxSeconds);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Because the current job is replaced, a newer token overrides a still-pending job with
        // the same tag, so only the latest token is sent.
        Job updateTokenJob = dispatcher.newJobBuilder()
                .setService(UpdateFirebaseTokenJobService.class)
                .setTag(UpdateFirebaseTokenJobService.TAG)
                .setExtras(UpdateFirebaseTokenJobService.buildExtras(newToken))
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT) // Will persist until next device boot
                .setTrigger(Trigger.executionWindow(minSeconds, maxSeconds))
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(
                        // only run on a network
                        Constraint.ON_ANY_NETWORK
                )
                .build();
        try {
            // mustSchedule throws instead of returning a status; the failure is only logged, so in
            // that case this job never sends the token.
            dispatcher.mustSchedule(updateTokenJob);
        } catch (FirebaseJobDispatcher.ScheduleFailedException e) {
            Timber.e(e, e.getMessage());
        }

    }

    /**
     * Cancels by tag, so it removes whichever token job is pending, whatever token it carries.
     */
    public static void cancelUpdateFirebaseTokenJob(@NonNull Context context) {
        new FirebaseJobDispatcher(new GooglePlayDriver(context)).cancel(UpdateFirebaseTokenJobService.TAG);
    }

    /**
     * Cancels any pending check messages job.
     * @param context used to retrieve the FirebaseJobDispatcher
     */
    public static void cancelCheckMessageJob(@NonNull Context context) {
        new FirebaseJobDispatcher(new GooglePlayDriver(context)).cancel(CheckMessagesJobService.TAG);
    }
}
