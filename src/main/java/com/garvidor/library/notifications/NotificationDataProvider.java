/*
 * Works out what a status bar notification shows, preferring values from the app's Notification
 * settings and falling back to the incoming message or to library resources. Blank checks use
 * Strings.isEmptyOrWhitespace, so null, empty and whitespace-only values all count as unset.
 */
package com.garvidor.library.notifications;

import android.support.annotation.NonNull;

import com.garvidor.library.R;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.util.ResourceProvider;
import com.google.android.gms.common.util.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationDataProvider {

    private ResourceProvider resourceProvider;

    @Inject
    public NotificationDataProvider(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    /**
     * Icon ids below 1, including the 0 left by a Builder whose iconId was never set, fall back to
     * the library's default drawable; any positive id is returned as given.
     */
    public int getIconId(@NonNull Notification notification) {
        int userIcon = notification.getIconId();
        if (userIcon < 1) {
            return R.drawable.ic_stat_notify_default;
        } else {
            return userIcon;
        }
    }

    /**
     * The title is chosen in this order: the configured title, then the message sender, then a
     * localized string from the ResourceProvider.
     */
    String getContentTitle(@NonNull Notification notification, @NonNull GarvidorMessage message) {
        if (!Strings.isEmptyOrWhitespace(notification.getTitle())) {
            return notification.getTitle();
        } else if (!Strings.isEmptyOrWhitespace(message.sender())) {
            return message.sender();
        } else {
            return resourceProvider.getString(R.string.garvidor_notification_new_message_available);
        }
    }

    String getBigText(@NonNull Notification notification, @NonNull GarvidorMessage message) {
        if (!Strings.isEmptyOrWhitespace(notification.getText())) {
            return notification.getText(); // from config
        } else { // from server payload
            return message.previewText();
        }
    }

    String getContentText(@NonNull Notification notification, @NonNull GarvidorMessage message) {
        if (!Strings.isEmptyOrWhitespace(notification.getText())) {
            // use message from configuration
            return notification.getText();
        } else {
            // use message from payload
            String body = message.previewText();
            // A payload body of up to 60 characters passes through unchanged. A 75-character body
            // becomes its first 60 characters, trimmed, plus "...", so the result is at most 63
            // characters.
            if (body.length()<=60){
                return body;
            }

            return body.substring(0,60).trim() + "...";
        }
    }

    public int getColor(Notification notification) {
        return notification.getCircleColor();
    }
}
