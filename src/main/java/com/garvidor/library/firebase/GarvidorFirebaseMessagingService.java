/*
 * Receives FCM events for the library. When the library is not already running, a push message
 * posts a low-priority checking-for-messages notification built from the notification
 * configuration, then asks the intent manager to start the messaging service from the background.
 * A new token is handed to the job dispatcher, which sends it to the server later. Dependencies
 * arrive by field injection in onCreate.
 */
package com.garvidor.library.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

import com.garvidor.library.Garvidor;
import com.garvidor.library.R;
import com.garvidor.library.di.ApplicationComponent;
import com.garvidor.library.jobs.JobDispatcherManager;
import com.garvidor.library.managers.IIntentManager;
import com.garvidor.library.notifications.GarvidorNotificationManager;
import com.garvidor.library.notifications.NotificationConfigManager;
import com.garvidor.library.notifications.NotificationDataProvider;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * When receives a FCM Message, shows a "checking for messages" system tray notification
 * and starts the MessagingService from background, unless Garvidor is already running.
 */
public class GarvidorFirebaseMessagingService extends FirebaseMessagingService {

    @Inject
    IIntentManager intentManager;
    @Inject
    NotificationManager notificationManager;
    @Inject
    NotificationConfigManager notificationConfigManager;
    @Inject
    NotificationDataProvider notificationDataProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Dagger must be initialised before inject; without it the @Inject fields stay null when a
        // message arrives.
        Garvidor.getInstance().initDagger(this);
        ((ApplicationComponent)Garvidor.getInstance().component).inject(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("GarvidorFirebaseMessagingService new push message from FCM.");
        // When the library reports it is running, the push produces neither a notification nor a
        // service start.
        if (Garvidor.getInstance().isRunning()) {
            return;
        }
        try {
            // The channel must exist before notify, because Android 8 and later drop notifications
            // posted to an unknown channel.
            GarvidorNotificationManager.createOrUpdateGarvidorSystemNotificationChannel(this);

            // blockingGet holds this thread until the configuration resolves; any error from it or
            // from the builder is caught below.
            Notification notification = notificationConfigManager.getNotification().map(configuration -> new NotificationCompat.Builder(this, GarvidorNotificationManager.CHANNEL_ID_STATUS)
                    .setContentTitle(getString(R.string.garvidor_notification_title_checking_for_messages))
                    .setSmallIcon(notificationDataProvider.getIconId(configuration))
                    .setColor(notificationDataProvider.getColor(configuration))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build()).blockingGet();
            // Posting under this fixed ID replaces an earlier notification with the same ID
            // instead of adding another.
            notificationManager.notify(GarvidorNotificationManager.NOTIFICATION_ID_FOREGROUND, notification);
        } catch (Exception e) {
            Timber.w(e, "GarvidorFirebaseMessagingService error: %s", e.getMessage());
        }

        // Runs even when the notification step failed, so the service start does not depend on the
        // notification.
        intentManager.startServiceFromBackground();
    }

    @Override
    public void onNewToken(String token) {
        Timber.d("GarvidorFirebaseMessagingService new token from FCM.");
        JobDispatcherManager.scheduleUpdateFirebaseTokenJob(this, token);
    }

}
