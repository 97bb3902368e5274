/*
 * Job that sends a new FCM token to the server for the stored user. The token arrives in the
 * extras built by buildExtras. executeUpdate runs on its own thread: it validates the token,
 * injects dependencies, re-registers the user when needed, then calls updatePushToken. Every
 * outcome ends with jobFinished, and only an IOException reschedules.
 */
package com.garvidor.library.jobs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garvidor.library.Garvidor;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.registration.Registration;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.common.util.Strings;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.inject.Inject;

import timber.log.Timber;

public class UpdateFirebaseTokenJobService extends JobService {

    private static final String EXTRA_PUSH_TOKEN_NEW = "n_pt";
    /**
     * Shared with JobDispatcherManager, which schedules, replaces and cancels by this tag.
     */
    static final String TAG = "UpdateFirebaseToken";

    Disposable subscription;
    @Inject UserManager userManager;
    @Inject Registration registration;

    static Bundle buildExtras(@NonNull String newToken) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PUSH_TOKEN_NEW, newToken);
        return bundle;
    }

    @Inject public UpdateFirebaseTokenJobService() {}

    @Override
    public boolean onStartJob(@NonNull final JobParameters job) {
        // onStartJob is called on the main thread, so the work moves to a new thread; returning
        // true keeps the job open until jobFinished is called.
        new Thread(() -> executeUpdate(job)).start();
        return true;
    }

    @Override
    public boolean onStopJob(@NonNull JobParameters job) {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // Returning true asks the dispatcher to retry a job that was stopped before it finished.
        return true;
    }

    @Override
    public void onDestroy() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onDestroy();
    }

    private void executeUpdate(JobParameters job) {
        Bundle bundle = job.getExtras();
        // A missing or blank token ends the job without retry, since a retry would carry the same
        // extras.
        if (bundle == null || !bundle.containsKey(EXTRA_PUSH_TOKEN_NEW)) {
            Timber.d("UpdateFirebaseTokenJob can't start: missing required parameters, won't reschedule.");
            jobFinished(job, false);
            return;
        }
        String newToken = bundle.getString(EXTRA_PUSH_TOKEN_NEW);
        if (Strings.isEmptyOrWhitespace(newToken)) {
            Timber.d("UpdateFirebaseTokenJob can't start: invalid required parameters, won't reschedule.");
            jobFinished(job, false);
            return;
        }

        // Dagger is initialised only when no component exists yet; injection follows in either
        // case.
        if (Garvidor.getInstance().component == null) {
            Garvidor.getInstance().initDagger(this);
        }
        ((ApplicationComponent)Garvidor.getInstance().component).inject(this);

        // If getUser completes empty, toSingle signals NoSuchElementException, which the error
        // handler below treats as no stored user.
        subscription = userManager.getUser()
                .toSingle()
                .flatMap(user -> {
                    if (user.isAccessTokenValid()) {
                        return Single.defer(() -> Single.just(user));
                    } else {
                        // A user whose access token is invalid is registered again with its stored
                        // identifier and password before the token update.
                        return registration.start(user.getIdentifier(), user.getPassword());
                    }
                })
                .flatMap(user -> registration.updatePushToken(user, newToken))
                .subscribeOn(Schedulers.io())
            .subscribe(user -> {
                Timber.d("UpdateFirebaseTokenJob successful. Result: %s", user.toString());
                jobFinished(job, false);
            }, e -> {
                // Only an IOException reschedules; a missing user or any other error finishes the
                // job for good.
                if (e instanceof NoSuchElementException){
                    Timber.w("Can't get User. UpdateFirebaseTokenJob failed, won't reschedule.");
                    jobFinished(job, false);
                } else if (e instanceof IOException) {
                    Timber.d(e,"Network error. UpdateFirebaseTokenJob failed, rescheduling...");
                    jobFinished(job, true);
                } else {
                    Timber.e(e,"Unexpected error. UpdateFirebaseTokenJob failed, won't reschedule.");
                    jobFinished(job, false);
                }
            });
    }
}
