/*
 * Runs the messaging connection as an Android service driven by command intents. onStartCommand
 * and onBind pass each intent through handleIntent into one shared relay, and separate
 * subscriptions, each filtering by action, handle stop, message-opened, start/background-check and
 * background-check notification commands. The start chain resolves the user, checks connectivity,
 * registers, refreshes the push token and only then connects XMPP. onCreate has to inject fields
 * before it builds the pipelines and sets up the XMPP helper managers. onDestroy tears all of this
 * down through cleanUp.
 */
package com.garvidor.library;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.connection.ConnectivityStatusManager;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.firebase.FirebaseMessagingManager;
import com.garvidor.library.jobs.JobDispatcherManager;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.messages.RichMessageFactory;
import com.garvidor.library.notifications.GarvidorNotificationManager;
import com.garvidor.library.notifications.NotificationConfigManager;
import com.garvidor.library.notifications.NotificationDataProvider;
import com.garvidor.library.registration.Registration;
import com.garvidor.library.service.MessagingServiceBinder;
import com.garvidor.library.service.ServiceResetRequestListener;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.StorageManager;
import com.garvidor.library.xmpp.SmackConfigManager;
import com.garvidor.library.xmpp.UnackedOpenMessageManager;
import com.garvidor.library.xmpp.XmppConnectionManager;
import com.garvidor.library.xmpp.XmppErrorManager;
import com.garvidor.library.xmpp.XmppOpenMessageManager;
import com.garvidor.library.xmpp.XmppReceivedMessageManager;
import com.garvidor.library.xmpp.XmppSentMessageManager;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import retrofit2.HttpException;

import timber.log.Timber;

public class MessagingService extends Service {
    /**
     * Told when a client binds and whenever the temporary foreground mode starts or stops.
     */
    private final MessagingServiceBinder binder = new MessagingServiceBinder();

    //Managers
    @Inject RichMessageFactory messageFactory;
    @Inject XmppConnectionManager xmppConnectionManager;
    @Inject XmppErrorManager xmppErrorManager;
    @Inject XmppOpenMessageManager openMessageManager;
    @Inject XmppReceivedMessageManager receivedMessageManager;
    @Inject XmppSentMessageManager sentMessageManager;
    @Inject UnackedOpenMessageManager unackedOpenMessageManager;
    @Inject SmackConfigManager smackConfigManager;
    @Inject IIntentManager intentManager;
    @Inject UserManager userManager;
    @Inject ConnectivityStatusManager connectivity;
    @Inject IGarvidorDatabase dbManager;
    @Inject StorageManager storageManager;
    @Inject GarvidorNotificationManager notificationManager;
    @Inject NotificationConfigManager notificationConfigManager;
    @Inject NotificationDataProvider notificationDataProvider;
    @Inject FirebaseMessagingManager fcmMessagingManager;
    @Inject Registration registration;

    //Disposables
    CompositeDisposable disposables;
    /**
     * Still active while a background-check foreground window is open;
     * startTemporaryForegroundMode checks it so that a second check does not stack another
     * timeout.
     */
    private Disposable onMessageReceivedTimeoutSubscription;

    //Relays
    private BehaviorRelay<Intent> onCommandReceived = BehaviorRelay.create();
    /**
     * Fed only by the broadcast receiver below; it holds no value, so only the foreground timeout
     * subscriber that is currently attached sees messages.
     */
    private PublishRelay<Intent> onMessageReceived = PublishRelay.create();
    private BroadcastReceiver onMessageReceivedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMessageReceived.accept(intent);
        }
    };

    //Subjects
    private PublishSubject<Intent> openMessage = PublishSubject.create();

    //Listeners
    private ServiceResetRequestListener serviceResetRequestListener = () -> stopSelf();

    @Override
    public void onCreate() {
        setupStrictMode();
        // Must come before every following line, because all @Inject fields are null until
        // injection runs.
        setupDagger();
        JobDispatcherManager.cancelCheckMessageJob(this);
        smackConfigManager.setupSmackExtensions();
        // Built before any command can arrive, since onStartCommand and onBind only run after
        // onCreate returns.
        setupOnStartObservers();
        xmppErrorManager.setServiceResetRequestListener(serviceResetRequestListener).setup();
        // BUFFER keeps every opened-message intent queued if the manager consumes them more slowly
        // than commands arrive.
        openMessageManager.setBroadcastedOpenMessage(openMessage.toFlowable(BackpressureStrategy.BUFFER)).setup();
        receivedMessageManager.setup();
        sentMessageManager.setup();
        unackedOpenMessageManager.setup();
        // This registration is paired with the unregisterReceiver call in cleanUp.
        // The received-message broadcast carries the package as category (IntentManager), so the
        // filter names it too.
        IntentFilter onMessageReceivedFilter = new IntentFilter(GarvidorIntents.RECEIVER_GOT_MESSAGE.action);
        onMessageReceivedFilter.addCategory(getPackageName());
        registerReceiver(onMessageReceivedBroadcast, onMessageReceivedFilter);
    }

    private void setupStrictMode() {
    }

    private void setupDagger() {
        Garvidor.getInstance().initDagger(this);
        ((ApplicationComponent) Garvidor.getInstance().component).inject(this);
    }

    private void setupOnStartObservers() {
        // Ensures the pipelines are built only once; cleanUp sets the field back to null.
        if (disposables != null) {
            return;
        }

        disposables = new CompositeDisposable();     // has internal synchronization, so it is thread safe

        /*
         * onStop command subscription
         */
        Disposable onStopSubscription = onCommandReceived
                                    .filter(intent -> "com.garvidor.library.action.STOP".equals(intent.getAction()))
                                    .debounce(1, TimeUnit.SECONDS, Schedulers.io())
                                    .retry()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(intent -> {
                                        // The one-second debounce collapses a burst of STOP
                                        // intents into a single stopSelf, issued one second after
                                        // the last of them.
                                        Timber.d("MessagingService have been requested to stop.");
                                        stopSelf();
                                    }, e -> {
                                        Timber.e(e, "MessagingService onStopSubscription error: %s", e.getMessage());
                                        stopSelf();
                                    });
        disposables.add(onStopSubscription);

        /*
         * onMessageOpened command subscription
         */
        Disposable onMessageOpenedSubscription = onCommandReceived
                                    .filter(intent -> "com.garvidor.library.action.MESSAGE_OPENED".equals(intent.getAction()))
                                    .retry()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(intent -> {
                                        // Hands the intent to openMessageManager through the
                                        // flowable given to it in onCreate.
                                        openMessage.onNext(intent);
                                    }, e -> {
                                        Timber.e(e, "MessagingService onMessageOpenedSubscription error: %s", e.getMessage());
                                    });
        disposables.add(onMessageOpenedSubscription);

        /*
         * onStart or onBackgroundCheck commands subscription
         */
        Disposable onStartSubscription = onCommandReceived
                .filter(intent -> {
                    // BACKGROUND_CHECK also runs this connect flow, next to its notification
                    // subscription. Because of the one-second debounce, a START followed by a
                    // BACKGROUND_CHECK within a second runs the flow only once, for the later
                    // intent.
                    String action = intent.getAction();
                    return "com.garvidor.library.action.START".equals(action) || "com.garvidor.library.action.BACKGROUND_CHECK".equals(action);
                })
                .debounce(1, TimeUnit.SECONDS, Schedulers.io())
                .map(StartParams::from)
                .concatMap(sp -> userManager.getUser().toSingle(new User(sp.identifier, sp.password))
                        .map(user -> {
                            // if identifier and/or password are defined and
                            // - the identifier is different from the current one
                            // - *or* the password is different from the current one
                            // then override the current user object
                            if (!TextUtils.isEmpty(sp.identifier) && !TextUtils.isEmpty(sp.password) && (!sp.identifier.equals(user.getIdentifier()) || !sp.password.equals(user.getPassword()))) {
                                // Example: the stored user is ("a","x") and the intent carries
                                // ("a","y"); the passwords differ, so ("a","y") replaces it and
                                // setUser then persists it. If getUser yields nothing, the
                                // intent's own credentials become the default user.
                                user = new User(sp.identifier, sp.password);
                            } else if (TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(user.getPassword())) {
                                // Reached when the intent lacks full credentials and the resolved
                                // user is also missing one of them; the error goes to retryWhen
                                // below.
                                throw new LibraryConfigurationException("Invalid user identifier or password");
                            }
                            return user;
                        }).flatMap(user -> userManager.setUser(user))
                .map(sp::addUser)
                .toObservable())
                .concatMap(sp -> this.checkConnectivity().map(sp::addConnectivity))
                .filter(sp -> sp.connectivity && !xmppConnectionManager.isConnecting() && !xmppConnectionManager.isConnected())
                .doOnNext(sp -> intentManager.sendConnecting())
                .concatMap(sp -> sp.user.isAccessTokenValid() ? Observable.just(sp): registration.start(sp.user.getIdentifier(), sp.user.getPassword()).map(sp::addUser).onErrorReturn(sp::addError).toObservable())
                // get firebase token, any error is stored in the params
                .concatMap(sp -> fcmMessagingManager.getToken().map(sp::addPushToken).onErrorReturn(sp::addError).toObservable())
                .concatMap(sp -> TextUtils.isEmpty(sp.pushToken) ? Observable.just(sp): registration.updatePushToken(sp.user, sp.pushToken).map(sp::addUser).onErrorReturn(sp::addError).toObservable())
                .concatMap(sp -> {
                    // By this point, emissions without connectivity or with an XMPP connection
                    // already in progress have been dropped. Registration, token and push-update
                    // failures were captured through onErrorReturn so that later stages still ran,
                    // and a later failure overwrites an earlier one. Here the captured error is
                    // finally raised.
                    if (sp.error == null) {
                        return Observable.just(sp);
                    } else if (sp.error instanceof HttpException && ((HttpException) sp.error).code() == 401) {
                        // if the http request is rejected for invalid authentication, reset the access token and emit the error
                        return userManager.removeAccessToken().toObservable().concatMap(u -> Observable.error(sp.error));
                    }
                    // Any other captured error, such as a network failure, is raised as it is and
                    // triggers a retry.
                    return Observable.error(sp.error);
                })
                .retryWhen(attempts -> attempts
                        .zipWith(Observable.range(0, 4), (n, i) -> i)
                        .flatMap(i -> {
                            // range(0,4) yields i = 0,1,2,3, so the retries wait 0, 1, 4 and 9
                            // seconds. A success does not restore them, so the subscription gets
                            // four retries in total. Once the range is used up, the stream
                            // completes instead of failing, and doOnComplete stops the service.
                            Timber.d("MessagingService onStartSubscription delay retry by " + i * i + " second(s)");
                            return Observable.timer(i * i, TimeUnit.SECONDS, Schedulers.io());
                        })
                )
                .doOnComplete(this::stopSelf)
                .subscribeOn(Schedulers.io())
                .subscribe(sp -> {
                    // Reached only when connectivity was true, no connection was running and no
                    // error was captured.
                    xmppConnectionManager.connect();
                    Timber.d("MessagingService onStartSubscription started successfully! StartParams: %s", sp);
                }, e -> {
                    Timber.e(e, "MessagingService onStartSubscription error: %s", e.getMessage());
                    stopSelf();
                });
        disposables.add(onStartSubscription);

        /*
         * onBackgroundCheck command subscription
         */
        Disposable onBackgroundCheckSubscription = onCommandReceived
                                    .filter(intent -> "com.garvidor.library.action.BACKGROUND_CHECK".equals(intent.getAction()))
                                    .concatMap(intent -> notificationConfigManager.getNotification().toObservable())
                                    .map(notification -> new NotificationCompat
                                            .Builder(this, GarvidorNotificationManager.CHANNEL_ID_STATUS)
                                            .setContentTitle(getString(R.string.garvidor_notification_title_checking_for_messages))
                                            .setSmallIcon(notificationDataProvider.getIconId(notification))
                                            .setColor(notificationDataProvider.getColor(notification))
                                            .setPriority(NotificationCompat.PRIORITY_MIN)
                                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                            .setOngoing(true)
                                            .build())
                                    .retry()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(notification -> {
                                        // Built from the stored notification configuration as a
                                        // minimum-priority ongoing status notification; retry()
                                        // resubscribes after an upstream failure.
                                        startTemporaryForegroundMode(notification);
                                    }, e -> {
                                        Timber.e(e, "MessagingService onBackgroundCheckSubscription error: %s", e.getMessage());
                                        stopSelf();
                                    });
        disposables.add(onBackgroundCheckSubscription);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleIntent(intent);
        // START_STICKY lets the system recreate the service with a null intent, which handleIntent
        // turns into a START command.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent is also treated as a command, so binding with a START action starts the
        // connect flow.
        binder.onBind(this);
        handleIntent(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        Timber.d("MessagingService is shutting down...");
        // Sent before the teardown, so listeners learn of the disconnect even though the
        // connection is closed afterwards in cleanUp.
        intentManager.sendDisconnected();
        cleanUp();
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {
        // A null intent only arrives on a sticky restart; treating it as START reconnects with the
        // stored user.
        if (intent == null) {
            intent = new Intent("com.garvidor.library.action.START");
        }
        String action = intent.getAction();
        if (action != null) {
            Timber.d("MessagingService received Intent with action = " + action);
            onCommandReceived.accept(intent);
        } else {
            // Intents without an action are dropped, since no subscription filter could match
            // them.
            Timber.e("MessagingService received Intent without action! Intent = " + intent);
        }
    }

    private Observable<Boolean> checkConnectivity() {
        // doOnEvent sees both success and failure; any result that is not true broadcasts
        // connection error 4 and stops the service. The error is then mapped to false, so the
        // start chain's filter drops the emission instead of failing.
        return connectivity.isAvailable()
                .doOnEvent((b, t) -> {
                    if (!Boolean.TRUE.equals(b)) {
                        intentManager.sendConnectionError(4);
                        if (t != null) {
                            Timber.w(t, "MessagingService checkConnectivity error: %s", t.getMessage());
                        }
                        stopSelf();
                    }
                })
                .onErrorReturnItem(false)
                .toObservable();
    }

    private void startTemporaryForegroundMode(Notification notification) {
        Timber.d("MessagingService starting as foreground for BACKGROUND_CHECK.");
        // The channel has to exist before startForeground is given a notification that uses it.
        GarvidorNotificationManager.createOrUpdateGarvidorSystemNotificationChannel(this);
        startForeground(GarvidorNotificationManager.NOTIFICATION_ID_FOREGROUND, notification);
        binder.foregroundStarted();
        if (onMessageReceivedTimeoutSubscription != null && !onMessageReceivedTimeoutSubscription.isDisposed()) {
            // An active window is not extended: a second BACKGROUND_CHECK within it leaves the
            // running timeout in place.
            return;
        }
        // timeout fails if 15 seconds pass before the first message or between two messages.
        // Example: messages at 5 s and 12 s keep foreground until 27 s. After it fails, the
        // subscription is disposed, so the next check can open a new window.
        onMessageReceivedTimeoutSubscription = onMessageReceived
                .timeout(15, TimeUnit.SECONDS, Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .subscribe(intent -> {
                    Timber.d("MessagingService received a message while being in foreground");
                }, e -> {
                    if (e instanceof TimeoutException) {
                        Timber.d("MessagingService removing foreground and system notification, background messages check isn't needed anymore.");
                    } else {
                        Timber.e(e, "MessagingService error while waiting for new messages timeout: %s", e.getMessage());
                    }
                    // Foreground ends on any termination, whether by timeout or by another error;
                    // true also removes the notification.
                    stopForeground(true);
                    binder.foregroundStopped();
                });
    }

    private void cleanUp() {
        // Unregistered first, so that no broadcast pushes into the relay while its subscribers are
        // being disposed.
        unregisterReceiver(onMessageReceivedBroadcast);
        if (onMessageReceivedTimeoutSubscription != null) {
            onMessageReceivedTimeoutSubscription.dispose();
        }
        disposables.dispose();
        // Cleared so that setupOnStartObservers' null guard would build the pipelines again.
        disposables = null;
        xmppErrorManager.dispose();
        openMessageManager.dispose();
        receivedMessageManager.dispose();
        sentMessageManager.dispose();
        unackedOpenMessageManager.dispose();
        // The connection is closed before its manager is disposed.
        xmppConnectionManager.disconnect();
        xmppConnectionManager.dispose();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.w("MessagingService task has been removed.");
        // Only disconnects: the service, its subscriptions and the registered receiver stay alive.
        if (xmppConnectionManager != null) {
            xmppConnectionManager.disconnect();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A mutable accumulator for one start command: each add method sets a field and returns the
     * same instance, so every stage of the chain reads and extends one object. A retry makes a
     * fresh one from the replayed intent.
     */
    private static class StartParams {
        private String identifier, password, pushToken;
        private User user;
        /**
         * Boxed and null until checkConnectivity runs; that call always supplies true or false, so
         * the filter's unboxing is safe at that point.
         */
        private Boolean connectivity;
        private Throwable error;
        private StartParams() {}
        /**
         * Missing extras give null, which the start chain's TextUtils.isEmpty checks treat as
         * empty.
         */
        private static StartParams from(Intent intent) {
            StartParams sp = new StartParams();
            sp.identifier = intent.getStringExtra("externalIdentifier");
            sp.password = intent.getStringExtra("password");
            return sp;
        }
        private StartParams addUser(User user) {
            this.user = user;
            return this;
        }
        private StartParams addConnectivity(Boolean connectivity) {
            this.connectivity = connectivity;
            return this ;
        }
        private StartParams addPushToken(String pushToken) {
            this.pushToken = pushToken;
            return this;
        }
        private StartParams addError(Throwable error) {
            this.error = error;
            return this;
        }
        @Override
        public String toString() {
            // the password is masked because this text ends up in the logs
            return String.format(Locale.ROOT, "MessagingService.StartParams(identifier=%s, password=%s, pushToken=%s, user=%s, connectivity=%s, error=%s)", identifier, password == null ? null : "***", pushToken, user, connectivity, error);
        }
    }

}
