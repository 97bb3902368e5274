/*
 * Singleton facade that the host app drives in order: init, then setUser, then start, and later
 * stop. Init creates the notification channels, builds the Dagger graph that fills every @Inject
 * field, and sets isInitialized. Start checks the credentials and manifest requirements, then
 * hands them to intentManager to launch the messaging service. Most other methods delegate to the
 * injected managers. Storage and database work runs on the io scheduler, and results come back on
 * the main thread. The injected fields stay null until init has run, so any delegate called before
 * init fails on a null field.
 */
package com.garvidor.library;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garvidor.common.Preconditions;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.di.GarvidorComponent;
import com.garvidor.library.di.DaggerApplicationComponent;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.firebase.FirebaseMessagingManager;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.managers.UserManager;
import com.garvidor.library.manifest.ManifestManager;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.notifications.GarvidorNotificationManager;
import com.garvidor.library.notifications.ModalNotification;
import com.garvidor.library.notifications.Notification;
import com.garvidor.library.notifications.StatusBarNotification;
import com.garvidor.library.registration.Registration;
import com.garvidor.library.storage.IGarvidorDatabase;
import com.garvidor.library.storage.StorageManager;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.ui.UniversalImageLoaderSetup;
import com.garvidor.library.util.LoggerInitializer;
import com.garvidor.library.util.StethoInitializer;
import com.garvidor.library.util.SystemUtils;
import com.garvidor.library.xmpp.XmppConnectionManager;
import com.garvidor.library.xmpp.XmppSentMessageManager;
import com.google.android.gms.common.util.Strings;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.jivesoftware.smack.util.StringUtils;

import timber.log.Timber;

public final class Garvidor implements IGarvidor {

    /**
     * Created lazily by getInstance and never replaced, so every caller shares one set of
     * credentials, flags and injected managers.
     */
    private static Garvidor instance = null;
    /**
     * Set by setUser and read by checkStartPrerequisites and start. Nothing shown here clears
     * them, so stop followed by start reuses the same credentials.
     */
    private String externalIdentifier;
    private String password;
    /**
     * Set only at the end of init and never reset. checkInitialized gates start,
     * notifyMessageOpened and the settings writers on it.
     */
    private boolean isInitialized;
    /**
     * Set in start only after all prerequisite checks pass, and cleared first thing in stop. It
     * reflects the last request, not the state of the connection; isRunning reports that.
     */
    private boolean isStarted;

    @Inject GarvidorNotificationManager notificationManager;
    @Inject UserManager userManager;

    /**
     * Holds the application context, assigned once in initDagger, so the singleton never keeps an
     * activity alive.
     */
    private Context context;
    @Inject
    IGarvidorDatabase dbManager;
    @Inject
    ManifestManager manifestManager;
    @Inject
    StorageManager storageManager;
    @Inject
    XmppConnectionManager xmppConnectionManager;
    @Inject
    XmppSentMessageManager xmppSentMessageManager;
    @Inject
    SystemUtils systemUtils;
    @Inject
    IIntentManager intentManager;
    @Inject
    ModalNotification modalNotification;
    @Inject
    StatusBarNotification statusBarNotification;
    @Inject
    Registration registration;

    /**
     * Null until initDagger builds it, and built at most once per process.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public GarvidorComponent component;
    @Inject
    FirebaseMessagingManager fcmMessagingManager;

    // Custom channel id
    private String customChannelId = null;
    // Custom channel name
    private String customChannelName = null;
    /**
     * Stop disposes this subscription and nulls it, but only if it is present and not already
     * disposed.
     */
    private Disposable ntpSyncerSubscription;

    private Garvidor() {

    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized Garvidor getInstance() {
        if (instance == null) {
            instance = new Garvidor();
        }
        return instance;
    }

    @Override
    public void init(@NonNull final Context context,
                     @NonNull final String channelId,
                     @NonNull final String channelName,
                     @NonNull final Callback<Boolean> callback)  {
        // All four checks run before any side effect, so a null argument leaves the channels,
        // Dagger graph and flags untouched.
        Preconditions.checkNotNull(context, "Context cannot be null. Use this method in you Application class and use _this_ as Context");
        Preconditions.checkNotNull(callback, "Callback cannot be null");
        Preconditions.checkNotNull(channelId, "ChannelId cannot be null");
        Preconditions.checkNotNull(channelName, "ChannelName cannot be null");

        initNotificationChannels(context, channelId, channelName);
        // Must precede every use of an injected field. The callback then runs synchronously on the
        // caller's thread with true, because no step here reports failure.
        initDagger(context);
        LoggerInitializer.init();
        StethoInitializer.init(context);
        UniversalImageLoaderSetup.setup(context);
        isInitialized = true;
        callback.success(true);
    }

    @Override
    @Deprecated
    public Garvidor setAppKey(@NonNull String appKey) {
        // Always throws, so any chained call after setAppKey is never reached.
        Timber.e("Deprecated method, set the Garvidor AppKey inside the AndroidManifest instead.");
        throw new RuntimeException("Deprecated method");
    }

    @Override
    @Deprecated
    public Garvidor setSenderId(@NonNull String senderId) {
        Timber.e("Deprecated method, senderId is not needed anymore.");
        throw new RuntimeException("Deprecated method, senderId is not needed anymore.");
    }

    @Override
    public Garvidor setUser(@NonNull String customerId, @NonNull String password) {
        // Null, empty or whitespace-only values such as " " are rejected before either field is
        // overwritten.
        Preconditions.checkArgument(!Strings.isEmptyOrWhitespace(customerId));
        Preconditions.checkArgument(!Strings.isEmptyOrWhitespace(password));

        this.externalIdentifier = customerId;
        this.password = password;
        return this;
    }

    @Override
    public void start() {
        // Only LibraryConfigurationException is caught and logged. Exceptions thrown by the
        // Preconditions checks propagate to the caller, and in both cases isStarted stays false
        // and no service is started.
        try {
            checkStartPrerequisites();
            isStarted = true;
            intentManager.startService(externalIdentifier, password);
        } catch (LibraryConfigurationException e) {
            Timber.e(e, "Can't start Garvidor!");
        }
    }

    private void checkStartPrerequisites() throws LibraryConfigurationException {
        // Checks in this order: init done, customer ID present, password present and at least
        // three characters, FCM manifest entries, then the foreground-service permission.
        checkInitialized();

        Preconditions.checkArgument(!TextUtils.isEmpty(externalIdentifier), "Provide a valid customer ID");
        Preconditions.checkArgument(!TextUtils.isEmpty(password), "Provide a valid password: it cannot be empty");
        // The isEmpty check above guarantees password is non-null here. For example, "ab" (length
        // 2) fails and "abc" (length 3) passes.
        Preconditions.checkArgument(password.length() > 2, "Provide a valid password: it cannot be shorter than 3 chars");

        manifestManager.checkFcmRequirements();
        // API 28 and above require FOREGROUND_SERVICE to be declared for the service started by
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manifestManager.checkRequiredPermission(Manifest.permission.FOREGROUND_SERVICE);
        }
    }

    private void checkInitialized() {
        Preconditions.checkState(isInitialized, "Please, initialize Garvidor.");
    }

    /**
     * Create notification channels
     */
    private void initNotificationChannels(Context context, String customChannelId, String customChannelName) {
        // Kept so that getChannelId and getChannelName can return the values passed to init.
        this.customChannelId = customChannelId;
        this.customChannelName = customChannelName;
        // Both channel helpers are static and need no injection, which is why this can run before
        // initDagger.
        GarvidorNotificationManager.createOrUpdateNotificationChannel(context, customChannelId, customChannelName, null);
        GarvidorNotificationManager.createOrUpdateGarvidorSystemNotificationChannel(context);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void initDagger(Context context) {
        // Each null check makes its step one-shot. A later call with a different context neither
        // swaps the stored context nor rebuilds the component.
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        if (component == null) {
            component = DaggerApplicationComponent.builder()
                    .applicationContext(this.context)
                    .build();
            ((ApplicationComponent) component).inject(this);
        }
    }

    @Override
    public void stop(final Callback<Boolean> callback) {
        // Cleared immediately, before the asynchronous shutdown has actually finished.
        isStarted = false;
        if (ntpSyncerSubscription != null && !ntpSyncerSubscription.isDisposed()) {
            ntpSyncerSubscription.dispose();
            ntpSyncerSubscription = null;
        }
        // The shutdown runs off the main thread, and the callback receives its boolean on the main
        // thread. An exception thrown during shutdown reaches callback.failure.
        Single
                .fromCallable(this::launchShutdownSequence)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::success, callback::failure);
    }

    private boolean launchShutdownSequence() {
        Timber.d("Stopping Garvidor Service", this);
        intentManager.stopMessagingService();
        // Returns true when the connection manager reports not connected at the moment this is
        // checked, right after the stop request.
        return !isRunning();
    }

    @Override
    public void resumeNotifications() {
        notificationManager.resume();
    }

    @Override
    public void pauseNotifications() {
        notificationManager.pause();
    }

    @Override
    public boolean isNotificationsResumed() {
        return notificationManager.isResumed();
    }

    @Override
    public void enableNotifications() {
        notificationManager.enable();
    }

    @Override
    public void disableNotifications() {
        notificationManager.disable();
    }

    @Override
    public boolean isNotificationsEnabled() {
        return notificationManager.isEnabled();
    }

    @Override
    public void notifyMessageOpened(String uuid) {
        checkInitialized();
        // Zip emits only if both the user and the stored message exist; if either Maybe is empty,
        // nothing happens and nothing is logged. The result is true only when the message's
        // recipient equals the current user's identifier, and the filter drops false.
        Maybe.zip(userManager.getUser(), dbManager.get(uuid), (user, message) -> user != null && message != null && user.getIdentifier().equals(message.recipient()))
                .filter(aBoolean -> aBoolean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        aBoolean -> {
                            Timber.d("Notifying message with uuid " + uuid + " as opened");
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Cancels the notification whose id is uuid.hashCode() before the
                            // opened intent is sent.
                            manager.cancel(uuid.hashCode());
                            intentManager.sendMessageOpenedIntent(uuid);
                        },
                        e -> Timber.e(e, "Can't notify message opened.")
                );
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public boolean isRunning() {
        return xmppConnectionManager.isConnected();
    }

    @Override
    public boolean isConnecting() {
        // Reports true during registration as well as during the XMPP connection attempt.
        return registration.isRegistering() || xmppConnectionManager.isConnecting();
    }

    @Override
    public void enableSound() {
        setSoundEnabled(true);
    }

    @Override
    public void disableSound() {
        setSoundEnabled(false);
    }

    @Override
    public void setSoundEnabled(final boolean enabled) {
        checkInitialized();
        // Read-modify-write of the stored Notification settings: copy the stored value, change
        // only the sound flag, and put it back. If nothing is stored under Notification.KEY yet,
        // get completes empty and nothing is written; setPush must have stored a prototype first.
        storageManager.get(Notification.KEY, Notification.class)
                .map(push -> Notification.builder().fromPrototype(push).soundEnabled(enabled).build())
                .flatMap(push -> storageManager.put(Notification.KEY, push).toMaybe())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Timber.d("PUSH stored: " + result));
    }

    @Override
    public void enableVibration() {
        setVibrationEnabled(true);
    }

    @Override
    public void disableVibration() {
        setVibrationEnabled(false);
    }

    @Override
    public void setVibrationEnabled(final boolean enabled) {
        checkInitialized();
        // Same read-modify-write as setSoundEnabled, but it changes only the vibration flag.
        storageManager.get(Notification.KEY, Notification.class)
                .map(push -> Notification.builder().fromPrototype(push).vibrationEnabled(enabled).build())
                .flatMap(push -> storageManager.put(Notification.KEY, push).toMaybe())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Timber.d("PUSH stored: " + result));
    }

    @Override
    public Garvidor setPush(@NonNull Notification notification) {
        checkInitialized();
        // Replaces the whole stored Notification. The method returns before the write completes,
        // so an immediate setSoundEnabled may still read the old value.
        storageManager.put(Notification.KEY, notification)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> Timber.d("PUSH stored: " + result));
        return this;
    }

    @Override
    public void getMessagesAsList(@NonNull final Callback<List<GarvidorMessage>> callback) {
        Preconditions.checkNotNull(callback);

        // If no user is stored, the chain completes empty and the onComplete branch delivers an
        // empty list. A user with a blank identifier also gets an empty list, without a database
        // query.
        userManager.getUser()
                .flatMap(user -> {
                    if (Strings.isEmptyOrWhitespace(user.getIdentifier())) {
                        return Maybe.just(Collections.<GarvidorDbMessage>emptyList());
                    } else {
                        return dbManager.getAll(user.getIdentifier()).toMaybe();
                    }
                })
                .flatMap(messages -> Observable.fromIterable(messages)
                        .concatMap(message -> dbManager.getFileByMessageId(message.uuid())
                                .flatMap(file -> Maybe.just(GarvidorMessage.create(message).withFile(file)))
                                .switchIfEmpty(Maybe.just(GarvidorMessage.create(message)))
                                .toObservable())
                        .toList()
                        .toMaybe())
                .doOnError(e -> Timber.e(e, e.getMessage()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        messages -> callback.success(messages),
                        e -> callback.failure(e),
                        () -> callback.success(new ArrayList<>()));
    }

    @Override
    public void clean() {
        // Both flushes run independently and fire-and-forget, with no error handler and no init
        // check.
        dbManager.flush()
                .subscribeOn(Schedulers.io())
                .subscribe();

        storageManager.flush()
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    @Override
    public void enableModalNotification() {
        // Overlay permission exists only from API 23. Below that, modal notifications are enabled
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                notificationManager.enableModalNotification();
            } else {
                // The settings screen opens, but modal notifications stay disabled; the app must
                // call this method again after the user grants the permission.
                askForPermission();
            }
        } else {
            notificationManager.enableModalNotification();
        }
    }

    @Override
    public void disableModalNotification() {
        notificationManager.disableModalNotification();
    }

    @Override
    public boolean isModalNotificationEnabled() {
        return notificationManager.isModalNotificationEnabled();
    }

    void askForPermission() {
        // Open the overlay permission settings screen for this app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the stored context is the application context, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void enableStatusBarNotification() {
        notificationManager.enableStatusBarNotification();
    }

    @Override
    public void disableStatusBarNotification() {
        notificationManager.disableStatusBarNotification();
    }

    @Override
    public boolean isStatusBarNotificationEnabled() {
        return notificationManager.isStatusBarNotificationEnabled();
    }

    @Override
    public void sendFile(final String path, final String destinationExternalIdentifier, final Callback<Boolean> callback) {
        // If READ_EXTERNAL_STORAGE is not granted, the file is not sent, only a log is written,
        // and the callback is never invoked.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            xmppSentMessageManager.sendFile(context, path, destinationExternalIdentifier, callback);
        } else {
            Timber.e("Manifest.permission.READ_EXTERNAL_STORAGE not granted");
        }
    }

    @Override
    public void sendFile(Uri uri, String destinationExternalIdentifier, Callback<Boolean> callback) {
        // Unlike the path overload, this Uri overload performs no permission check before sending.
        xmppSentMessageManager.sendFile(context, uri, destinationExternalIdentifier, callback);
    }

    public String getChannelId() {
        // Returns an empty string rather than null when init has not supplied a channel ID.
        return StringUtils.isNullOrEmpty(customChannelId) ? "": customChannelId;
    }

    public String getChannelName() {
        // Returns an empty string rather than null when init has not supplied a channel name.
        return StringUtils.isNullOrEmpty(customChannelName) ? "": customChannelName;
    }

}
