/*
 * Posts a fixed re-login notification; tapping it broadcasts RELOGIN_NOTIFICATION_CLICKED to
 * InternalReceiver. Only the icon, channel and swipe behaviour come from the settings that
 * NotificationConfigManager emits. The title and text are hard-coded, and setMessage ignores its
 * argument.
 */
package com.garvidor.library.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garvidor.library.GarvidorIntents;
import com.garvidor.library.InternalReceiver;
import com.garvidor.library.messages.RichMessage;

import java.util.Date;

import javax.inject.Inject;

import timber.log.Timber;

public class ReloginNotification implements INotificationVisualizer {

    private Context context;
    private NotificationConfigManager notificationConfigManager;
    private NotificationDataProvider notificationDataProvider;
    private NotificationManager notificationManager;

    @Override
    public INotificationVisualizer setMessage(RichMessage message) {
        return this;
    }

    @Inject
    public ReloginNotification(Context context,
                               NotificationConfigManager notificationConfigManager,
                               NotificationDataProvider notificationDataProvider,
                               NotificationManager notificationManager) {
        this.context = context;
        this.notificationConfigManager = notificationConfigManager;
        this.notificationDataProvider = notificationDataProvider;
        this.notificationManager = notificationManager;
    }

    @Override
    public void show() {
        // Nothing is posted until the settings are emitted, and an error from that source is only
        // logged.
        notificationConfigManager.getNotification().subscribe(notification -> {
            Timber.d(notification.toString());

            Intent contentIntent = new Intent(GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action);
            contentIntent.setClass(context, InternalReceiver.class);
            // Request code 0 with no flags means every call asks for the same broadcast
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, contentIntent, 0);

            int userIcon = notificationDataProvider.getIconId(notification);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification.getChannelId())
                    .setSmallIcon(userIcon)
                    .setContentTitle("Authentication lost")
                    .setContentText("Relogin, please")
                    .setAutoCancel(true)
                    .setPriority(android.app.Notification.PRIORITY_HIGH)
                    .setWhen(new Date().getTime())
                    .setDefaults(android.app.Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent);

            // Clears the DEFAULT_ALL set in the chain above, so no default sound, vibration or
            // lights are applied.
            builder.setDefaults(0); // remove defaults

            // Swipe-to-dismiss is off by default in the Builder, which makes the notification
            // ongoing. The user then cannot swipe it away, but tapping it still removes it through
            // auto-cancel.
            builder.setOngoing(!notification.isSwipeToDismissEnabled());

            android.app.Notification androidNotification = builder.build();

            // The id is constant, so each later call replaces the notification already shown
            // instead of adding another.
            notificationManager.notify(666, androidNotification);

        }, error -> {
            Timber.e(error, error.getMessage());
        });
    }
}
