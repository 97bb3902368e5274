/*
 * Provides the current time from an NTP server and falls back to the device clock. The
 * constructor, on an IO thread, builds a TrueTime instance with a shared-preferences cache and
 * subscribes to the mInitStatus relay. Each time the relay moves to NONE, one NTP initialization
 * runs against the current host, and on success the relay becomes INITED. now() waits on the same
 * relay for INITED and can push it back to NONE to force a new initialization; dispose() ends both
 * background subscriptions.
 */
package com.garvidor.library.time;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.garvidor.common.interfaces.IDisposable;
import com.instacart.library.truetime.InvalidNtpServerResponseException;
import com.instacart.library.truetime.TrueTime;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Uses an NTP service to provide accurate time. If it fails falls back to the
 * system's time.
 */
@Singleton
public class AccurateTimeProvider implements ITimeProvider, IDisposable {

    /**
     * NONE starts an attempt, INITIALIZING holds while one runs, and INITED lets now() read
     * TrueTime.
     */
    enum State {
        NONE,
        INITIALIZING,
        INITED
    }

    private static final String[] NTP_POOLS = {"pool.ntp.org", "time.google.com", "time.apple.com"};

    /**
     * Index into NTP_POOLS for the next attempt; only unknown hosts, timeouts and root-delay
     * rejections advance it, wrapping from the last host to the first, e.g. (2 + 1) % 3 = 0.
     */
    private int poolIndex = 0;

    private TrueTime mTrueTime;

    private Disposable mStartSubscription;
    private Disposable mInitStatusSubscription;

    /**
     * As a BehaviorRelay it replays its latest value to each new subscriber, so both the retry
     * resubscription and now() see the current state at once.
     */
    @VisibleForTesting
    BehaviorRelay<State> mInitStatus = BehaviorRelay.createDefault(State.NONE);

    @Inject
    public AccurateTimeProvider(Context context) {

        // The setup runs on an IO thread, so mInitStatusSubscription is assigned some time after
        // the constructor returns.
        mStartSubscription = Completable.fromAction(() -> {
            mTrueTime = TrueTime.build().withSharedPreferencesCache(context).withLoggingEnabled(false);

            mInitStatusSubscription = mInitStatus
                    .distinctUntilChanged()
                    /* please make sure that every work starts only once */
                    .filter(State.NONE::equals)
                    .doOnNext(state -> mInitStatus.accept(State.INITIALIZING))
                    .concatMapSingle(state -> Single.create(emitter -> {
                        try {
                            // initialize() performs a blocking network exchange with the chosen
                            // host; a caught IOException becomes the Single's error and flows into
                            // doOnError and then retryWhen.
                            mTrueTime.withNtpHost(NTP_POOLS[poolIndex]).initialize();
                            emitter.onSuccess(TrueTime.now());
                        } catch (IOException e) {
                            emitter.onError(e);
                        }
                    }))
                    .doOnError(e -> {
                        if (e instanceof UnknownHostException) {
                            Timber.w(e, "AccurateTimeProvider NTP failed: %s", e.getMessage());
                            poolIndex = (poolIndex + 1) % NTP_POOLS.length;
                        } else if (e instanceof SocketTimeoutException) {
                            Timber.w(e, "AccurateTimeProvider NTP failed: %s", e.getMessage());
                            poolIndex = (poolIndex + 1) % NTP_POOLS.length;
                        } else if (e instanceof InvalidNtpServerResponseException && e.getMessage().contains("root_delay violation")) {
                            Timber.i(e, "AccurateTimeProvider NTP failed: %s", e.getMessage());
                            poolIndex = (poolIndex + 1) % NTP_POOLS.length;
                        } else if (isPermError(e)) {
                            Timber.w("AccurateTimeProvider NTP failed: %s", e.getMessage());
                        } else {
                            Timber.e(e, "AccurateTimeProvider NTP failed: %s", e.getMessage());
                        }
                        // Resetting to NONE lets the resubscription made by retryWhen pass the
                        // NONE filter and start a new attempt with the possibly advanced
                        // poolIndex.
                        mInitStatus.accept(State.NONE);
                    })
                    .retryWhen(observable -> observable
                            .flatMap(throwable -> {
                                // Unknown hosts and root-delay rejections retry after 5 seconds
                                // and every other error after 10; the handler never completes, so
                                // retries go on until a host answers or dispose() is called.
                                if ((throwable instanceof InvalidNtpServerResponseException && throwable.getMessage().contains("root_delay violation")) || throwable instanceof UnknownHostException)
                                    return Observable.timer(5, TimeUnit.SECONDS);
                                else
                                    return Observable.timer(10, TimeUnit.SECONDS);
                            }))
                    .subscribeOn(Schedulers.io())
                    .subscribe(date -> {
                                // INITED releases every now() call waiting on the relay.
                                mInitStatus.accept(State.INITED);
                                Timber.d("AccurateTimeProvider we have time: %s", date.toString());
                            }, e -> Timber.e(e, "AccurateTimeProvider failed: %s", e.getMessage())
                    );
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Get current time from NTP once it's ready, or from the system if that keeps failing.
     *
     * @return A single emitting the current time.
     */
    @Override
    public Single<Date> now() {
        // Waits up to 5 seconds for the state to reach INITED. A timeout or any later error is
        // retried three times, 5 seconds apart, before the device clock is used.
        return mInitStatus
                .distinctUntilChanged()
                .filter(State.INITED::equals)
                .firstOrError()
                .timeout(5, TimeUnit.SECONDS)
                .flatMap(initialized -> {
                    try {
                        return Single.defer(() -> Single.just(TrueTime.now()));
                    } catch (IllegalStateException e) {
                        Timber.w("AccurateTimeProvider TrueTime should have been initialized but it's not!");
                        mInitStatus.accept(State.NONE);
                        throw e;
                    }
                })
                .retryWhen(flowable -> {
                    // retry up to 3 times, 5 seconds apart
                    AtomicInteger attempts = new AtomicInteger();
                    return flowable
                            .takeWhile(e -> attempts.getAndIncrement() != 3)
                            .flatMap(e -> Flowable.timer(5, TimeUnit.SECONDS));
                })
                .onErrorResumeNext(Single.fromCallable(() -> {
                    Timber.w("AccurateTimeProvider falling back to system time!");
                    return Calendar.getInstance().getTime();
                }));
    }

    @Override
    public void dispose() {
        // mInitStatusSubscription is assigned on the IO thread, so it can still be null if
        // dispose() runs right after construction.
        if (mStartSubscription != null && !mStartSubscription.isDisposed())
            mStartSubscription.dispose();
        if (mInitStatusSubscription != null && !mInitStatusSubscription.isDisposed())
            mInitStatusSubscription.dispose();
    }

    /**
     * Treats an error as a permission failure when its message contains "EPERM"; for a
     * CompositeException every inner message must contain it, and one null or non-matching message
     * makes the result false. Such failures are logged as warnings and leave poolIndex unchanged.
     */
    private boolean isPermError(Throwable e) {
        if (e instanceof CompositeException) {
            CompositeException exception = ((CompositeException) e);
            for (Throwable ee : exception.getExceptions()) {
                if (ee.getMessage() == null || !ee.getMessage().contains("EPERM"))
                    return false;
            }
            return true;
        }
        return !(e.getMessage() == null || !e.getMessage().contains("EPERM"));
    }
}
