/*
 * Builds and posts one status bar notification per RichMessage, combining the app's Notification
 * settings with the text chosen by NotificationDataProvider. setMessage must be called before
 * show, because show and build dereference the message. show waits for NotificationConfigManager
 * to emit settings, builds the base notification, adds sound, vibration and lights, and posts it
 * under an id taken from the message uuid. Tapping it broadcasts NOTIFICATION_CLICKED to
 * InternalReceiver with the message attached.
 */
package com.garvidor.library.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.garvidor.library.GarvidorIntents;
import com.garvidor.library.InternalReceiver;
import com.garvidor.library.manifest.ManifestManager;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;

import java.util.Date;

import javax.inject.Inject;

import timber.log.Timber;

public class StatusBarNotification implements INotificationVisualizer {

    private Context context;
    private NotificationConfigManager notificationConfigManager;
    private NotificationDataProvider notificationDataProvider;
    private NotificationManager notificationManager;
    private ManifestManager manifestManager;
    /**
     * show's subscriber reads this field when the settings are emitted, not when show is called. A
     * setMessage call made before that emission therefore changes which message is shown.
     */
    RichMessage message;

    @Override
    public StatusBarNotification setMessage(RichMessage message) {
        this.message = message;
        return this;
    }

    @Inject
    public StatusBarNotification(Context context,
                                 NotificationConfigManager notificationConfigManager,
                                 NotificationManager notificationManager,
                                 ManifestManager manifestManager,
                                 NotificationDataProvider notificationDataProvider) {
        this.context = context;
        this.notificationConfigManager = notificationConfigManager;
        this.notificationManager = notificationManager;
        this.manifestManager = manifestManager;
        this.notificationDataProvider = notificationDataProvider;
    }

    @Override
    public void show() {
        notificationConfigManager.getNotification().subscribe(notification -> {
            Timber.d(notification.toString());

            NotificationCompat.Builder builder = build(notification, message, context);
            // Sets the channel again from the same source; getChannelId reads the library instance
            // on each call.
            builder.setChannelId(notification.getChannelId());

            setSound(notification, builder, context);
            setVibration(notification, builder);
            setLed(notification, builder);

            // With zero default flags, the explicit sound, vibration and lights chosen above are
            // the ones applied.
            builder.setDefaults(0); // Remove defaults

            builder.setOngoing(!notification.isSwipeToDismissEnabled());

            Timber.d("Showing a notification for message: " + message.message().uuid());
            android.app.Notification androidNotification = builder.build();

            // Messages with equal uuids share an id, so posting the same message again replaces
            // its notification instead of adding another.
            notificationManager.notify(message.message().uuid().hashCode(), androidNotification);
        }, error -> {
            Timber.e(error, error.getMessage());
        });
    }

    private NotificationCompat.Builder setSound(Notification notification, NotificationCompat.Builder builder, Context context) {
        if (notification.isSoundEnabled()) {
            Timber.d("Sound notification is enabled: DIN!");
            builder.setSound(notification.getSoundResourceUri());

            int userSound = notification.getSoundResourceId();
            if (userSound > 0) {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + userSound));
            }

        } else {
            Timber.d("Sound notification is disabled: shhhh!");
        }
        return builder;
    }

    private void setVibration(Notification notification, NotificationCompat.Builder builder) {
        // Both the flag and a granted VIBRATE permission are required; otherwise no pattern is set
        // and an error is logged.
        if (notification.isVibrationEnabled() && manifestManager.isPermissionGranted("android.permission.VIBRATE")) {
            Timber.d("Vibration is enabled: bzzzz bzzz!");
            builder.setVibrate(notification.getVibrationPattern());
        } else {
            Timber.e("Please, check that vibration permission is present in your AndroidManifest.");
        }
    }

    private void setLed(Notification notification, NotificationCompat.Builder builder) {
        // With the Builder defaults this sets the light to 0xFF0000FF, on for 300 ms and off for
        // 300 ms.
        if (notification.isLedEnabled()) {

            builder.setLights(notification.getLedColor(),
                    notification.getLedOnMS(),
                    notification.getLedOffMS());
        }
    }

    private NotificationCompat.Builder build(@NonNull Notification notification,
                                             @NonNull RichMessage message,
                                             @NonNull Context context) {

        Intent contentIntent = new Intent(GarvidorIntents.NOTIFICATION_CLICKED.action);
        contentIntent.setClass(context, InternalReceiver.class);
        GarvidorMessage garvidorMessage = GarvidorMessage.create(message);
        // InternalReceiver receives the message under this extra key when the notification is
        // tapped. The request code is the notification id, so each message keeps its own intent.
        contentIntent.putExtra("com.garvidor.library", garvidorMessage);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // message that is posted again carries its latest payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, message.message().uuid().hashCode(),
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = notificationDataProvider.getContentTitle(notification, garvidorMessage);
        // The collapsed line is the configured text or a payload preview cut to 60 characters. The
        // expanded BigTextStyle shows the configured text or the whole preview.
        final String contentText = notificationDataProvider.getContentText(notification, garvidorMessage);
        final String bigText = notificationDataProvider.getBigText(notification, garvidorMessage);
        final int userIcon = notificationDataProvider.getIconId(notification);
        final int userColor = notificationDataProvider.getColor(notification);
        final long when = new Date().getTime();

        return new NotificationCompat.Builder(context, notification.getChannelId())
                .setSmallIcon(userIcon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setColor(userColor)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setAutoCancel(true)
                .setPriority(android.app.Notification.PRIORITY_HIGH)
                .setWhen(when)
                .setContentIntent(pendingIntent);
    }
}
