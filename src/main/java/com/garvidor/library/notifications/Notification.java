package com.garvidor.library.notifications;

import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.garvidor.library.Garvidor;

import java.util.Arrays;

@Keep
public class Notification {

    public static final String KEY = "PUSH";

    /**
     * These initializers never reach a built object. The only constructor overwrites every field
     * from the Builder, so the Builder's defaults are the ones that apply.
     */
    private String text = "";
    private String title = "";

    private boolean soundEnabled = true;
    /**
     * Zero means no custom sound. Only values above zero override soundResourceUri when the
     * notification is shown.
     */
    private int soundResourceId;
    /**
     * This is the system default notification tone. It plays when sound is enabled and no positive
     * soundResourceId is set.
     */
    private Uri soundResourceUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    private boolean vibrationEnabled = false;
    // From Android Docs: See Vibrator.vibrate(long[], int) for a description of the pattern format.
    private long[] vibrationPattern = new long[] {100, 200, 100, 300};
    private boolean ledEnabled = false;
    /**
     * ARGB, so 0xFF0000FF is fully opaque blue.
     */
    private int ledColor = 0xFF0000FF;
    private int ledOnMS = 300;
    private int ledOffMS = 300;
    /**
     * Zero means unset. Values below 1 fall back to the library's default status bar drawable.
     */
    private int iconId;
    private int circleColor;
    private boolean swipeToDismissEnabled = false;

    /**
     * Copies field by field. The vibration array and the Uri are shared with the Builder by
     * reference, not duplicated.
     */
    private Notification(Builder builder) {
        this.text = builder.text;
        this.title = builder.title;
        this.soundEnabled = builder.soundEnabled;
        this.soundResourceId = builder.soundResourceId;
        this.soundResourceUri = builder.soundResourceUri;
        this.vibrationEnabled = builder.vibrationEnabled;
        this.vibrationPattern = builder.vibrationPattern;
        this.ledEnabled = builder.ledEnabled;
        this.ledColor = builder.ledColor;
        this.ledOnMS = builder.ledOnMS;
        this.ledOffMS = builder.ledOffMS;
        this.iconId = builder.iconId;
        this.circleColor = builder.circleColor;
        this.swipeToDismissEnabled = builder.swipeToDismissEnabled;
    }

    /**
     * Returns the body of the {@link Notification}.
     *
     * @return {@link Notification} body.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the title of the {@link Notification}.
     *
     * @return {@link Notification} title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * {@code True} if the default sound for notifications is enabled, {@code false} otherwise.
     *
     * @return if default sound is enabled.
     */
    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    /**
     * Returns default sound resource id for {@link Notification}.
     *
     * @return sound resource id.
     */
    public int getSoundResourceId() {
        return soundResourceId;
    }

    /**
     * Returns default sound resource Uri for {@link Notification}.
     *
     * @return sound resource Uri.
     */
    public Uri getSoundResourceUri() {
        return soundResourceUri;
    }

    /**
     * {@code True} if the default vibration for notifications is enabled, {@code false} otherwise.
     *
     * @return if default vibration is enabled.
     */
    public boolean isVibrationEnabled() {
        return this.vibrationEnabled;
    }

    /**
     *
     * @return vibration pattern for {@link Notification}
     */
    public long[] getVibrationPattern() {
        // Returns the array instance this object holds. Changing its elements changes this
        // configuration and every Builder or Notification that shares it.
        return this.vibrationPattern;
    }

    /**
     * {@code True} if the default led for notifications is enabled, {@code false} otherwise.
     *
     * @return if default led is enabled.
     */
    public boolean isLedEnabled() {
        return this.ledEnabled;
    }

    /**
     * Returns the current color for led notifications.
     *
     * @return led color.
     */
    public int getLedColor() {
        return this.ledColor;
    }

    /**
     * Returns the time in millisecond to turn on the led.
     *
     * @return led on time.
     */
    public int getLedOnMS() {
        return this.ledOnMS;
    }

    /**
     * Returns the time in millisecond to turn off the led.
     *
     * @return led off time.
     */
    public int getLedOffMS() {
        return this.ledOffMS;
    }

    /**
     * Returns the id of the resource for status bar icon.
     *
     * @return id of the resource for status bar icon.
     */
    public int getIconId() {
        return this.iconId;
    }

    /**
     * Returns the color of the background notification icon.
     *
     * @return Returns the color of the background notification icon.
     */
    public int getCircleColor() {
        return circleColor;
    }

    /**
     *
     * Returns the channel used by Android to configure how the notifications are supposed to behave.
     *
     * @return the channel Id used by Android to configure the notification
     */
    public String getChannelId() {
        // This value is not stored here and the Builder cannot set it. It is read from the
        // Garvidor singleton on every call, so it reflects library state at call time, not at
        // build time.
        return Garvidor.getInstance().getChannelId();
    }

    /**
     * {@code True} if the notification can be swiped to dismiss, {@code false} otherwise.
     *
     * @return notification swipe to dismiss enabled status.
     */
    public boolean isSwipeToDismissEnabled() {
        // When false, shown notifications are set ongoing and cannot be swiped away.
        return swipeToDismissEnabled;
    }

    /**
     * Returns one of the fluent {@link Builder}s for {@link Notification}.
     *
     * @return fluent {@link Builder}.
     */
    public static Builder builder() {
        // Each call returns a fresh Builder holding the defaults declared below.
        return new Builder();
    }

    @Override
    public String toString() {
        // The visualizers log this on every show, so title and text appear in the debug log.
        return "Notification{" +
                "iconId=" + iconId +
                ", text='" + text + '\'' +
                ", title='" + title + '\'' +
                ", soundEnabled=" + soundEnabled +
                ", soundResourceId=" + soundResourceId +
                ", soundResourceUri=" + soundResourceUri +
                ", vibrationEnabled=" + vibrationEnabled +
                ", mVibrationPattern=" + Arrays.toString(vibrationPattern) +
                ", ledEnabled=" + ledEnabled +
                ", ledColor=" + ledColor +
                ", ledOnMS=" + ledOnMS +
                ", ledOffMS=" + ledOffMS +
                ", swipeToDismissEnabled=" + swipeToDismissEnabled +
                '}';
    }

    /**
     * Mutable fluent builder. build() can be called repeatedly, and each call copies the current
     * values into a new Notification.
     */
    public static class Builder {
        /**
         * Empty or whitespace-only text and title count as unset. The title then comes from the
         * message sender, and the text from the message preview.
         */
        private String text = "";
        private String title = "";

        private boolean soundEnabled = true;
        private int soundResourceId;
        private Uri soundResourceUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        /**
         * Vibration and LED start enabled here, unlike the Notification field initializers. These
         * are the values that end up in built objects.
         */
        private boolean vibrationEnabled = true;
        /**
         * Vibrator pattern format: the first value is the delay before starting, then on and off
         * durations alternate. So this waits 100 ms, vibrates 200 ms, pauses 100 ms, then vibrates
         * 300 ms.
         */
        private long[] vibrationPattern = new long[] {100, 200, 100, 300};
        private boolean ledEnabled = true;
        private int ledColor = 0xFF0000FF;
        /**
         * With 300 ms on and 300 ms off, the LED blinks once every 600 ms.
         */
        private int ledOnMS = 300;
        private int ledOffMS = 300;
        private int iconId;
        private boolean swipeToDismissEnabled = false;
        /**
         * NotificationDataProvider.getColor passes this to the shown notification as its color.
         */
        public int circleColor = 0xFF0000FF;

        /**
         *
         * Sets the text of the notification to be used as a payload by default.
         *
         * @param text the text of the notification
         * @return the builder to continue building the configuration
         */
        public Builder text(final String text) {
            // Null or whitespace-only values count as unset, so the message preview is shown
            // instead.
            this.text = text;
            return this;
        }

        /**
         *
         * Sets the title of the notification to be used to display the Garvidor message's subject by default.
         *
         * @param title the title of the notification
         * @return the builder to continue building the configuration
         */
        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        /**
         *
         * @deprecated in favour of {@link #title(String)}.
         * Sets the title of the notification to be used to display the Garvidor message's subject by default.
         *
         * @param title the title of the notification
         * @return the builder to continue building the configuration
         */
        @Deprecated
        public Builder contentTitle(final String title) {
            this.title = title;
            return this;
        }

        /**
         * Enables or Disables the default sound for notifications.
         *
         * If not specified, sound will be enabled.
         *
         * @param soundEnabled sound enabled.
         * @return the builder to continue building the configuration.
         */
        public Builder soundEnabled(boolean soundEnabled) {
            this.soundEnabled = soundEnabled;
            return this;
        }

        /**
         *
         * @deprecated in favour of {@link #soundEnabled(boolean)}.
         *
         * Enables or Disables the default sound for notifications.
         *
         * If not specified, sound will be enabled.
         *
         * @param soundEnabled sound enabled.
         * @return the builder to continue building the configuration.
         */
        @Deprecated
        public Builder isSoundEnabled(boolean soundEnabled) {
            this.soundEnabled = soundEnabled;
            return this;
        }

        /**
         * Sets a custom sound for notifications.
         * The sound with the given resource id will be played at reception of messages, if
         * {@code Notification.Builder.isSoundEnabled(boolean)} is set to {@code true}.
         * If not specified, the default sound will be used.
         * If the default sound is not enabled, no sound will be played.
         *
         * @param soundResourceId the desired custom sound resource id.
         * @return  the builder to continue building the configuration.
         */
        public Builder soundResourceId(int soundResourceId) {
            // When above zero, this takes precedence over soundResourceUri. It plays only if sound
            // is enabled.
            this.soundResourceId = soundResourceId;
            return this;
        }

        /**
         * Sets a custom sound for notifications.
         * The sound with the given resource id will be played at reception of messages, if
         * {@code Notification.Builder.isSoundEnabled(boolean)} is set to {@code true}.
         * If not specified, the default sound will be used.
         * If the default sound is not enabled, no sound will be played.
         *
         * @param soundResourceUri the desired custom sound resource Uri.
         * @return  the builder to continue building the configuration.
         */
        public Builder soundResourceUri(Uri soundResourceUri) {
            // Used only when soundResourceId is zero or negative.
            this.soundResourceUri = soundResourceUri;
            return this;
        }

        /**
         * Enables or Disables the default vibration for notifications.
         *
         * If not specified, the vibration will be enabled. If it is Enabled the vibration will be
         * used only if vibration permission is present.
         *
         * @param vibrationEnabled vibration enabled.
         * @return  the builder to continue building the configuration.
         */
        public Builder vibrationEnabled(boolean vibrationEnabled) {
            this.vibrationEnabled = vibrationEnabled;
            return this;
        }

        /**
         * @deprecated in favour of {@link #vibrationEnabled(boolean)}.
         * Enables or Disables the default vibration for notifications.
         *
         * If not specified, the vibration will be enabled. If it is Enabled the vibration will be
         * used only if vibration permission is present.
         *
         * @param vibrationEnabled vibration enabled.
         * @return  the builder to continue building the configuration.
         */
        @Deprecated
        public Builder isVibrationEnabled(boolean vibrationEnabled) {
            this.vibrationEnabled = vibrationEnabled;
            return this;
        }

        /**
         * Sets a custom pattern for vibration:
         * the vibration will be used just if vibration is enabled and vibration permission is present.
         * The default pattern is 100ms,200ms,100ms,300ms
         *
         * @param vibrationPattern pattern for vibration.
         * @return  the builder to continue building the configuration.
         */
        public Builder vibrationPattern(long[] vibrationPattern) {
            // Stored as given, not copied. Later changes to the array show up in this builder and
            // in every Notification built from it. Null is not rejected here.
            this.vibrationPattern = vibrationPattern;
            return this;
        }

        /**
         * Enables or Disables the default led for notifications.
         *
         * If not specified, the led will be enabled.
         *
         * @param ledEnabled led enabled.
         * @return  the builder to continue building the configuration.
         */
        @Deprecated
        public Builder isLedEnabled(boolean ledEnabled) {
            this.ledEnabled = ledEnabled;
            return this;
        }

        /**
         * Enables or Disables the default led for notifications.
         *
         * If not specified, the led will be enabled.
         *
         * @param ledEnabled led enabled.
         * @return  the builder to continue building the configuration.
         */
        public Builder ledEnabled(boolean ledEnabled) {
            this.ledEnabled = ledEnabled;
            return this;
        }

        /**
         * Sets a custom color for led notification: led color will be used just if led
         * is enabled. The default color is blue(0xFF0000FF).
         *
         * @param ledColor led color.
         * @return  the builder to continue building the configuration.
         */
        public Builder ledColor(int ledColor) {
            this.ledColor = ledColor;
            return this;
        }

        /**
         * Sets a custom time in millisecond for led to be turned on. The default time is 300ms.
         *
         * @param ledOnMS time in millisecond for led to be turned on.
         * @return  the builder to continue building the configuration.
         */
        public Builder ledOnMS(int ledOnMS) {
            this.ledOnMS = ledOnMS;
            return this;
        }

        /**
         * Sets a custom time in millisecond for led to be turned off. The default time is 300ms.
         *
         * @param ledOffMS time in millisecond for led to be turned off.
         * @return  the builder to continue building the configuration.
         */
        public Builder ledOffMS(int ledOffMS) {
            this.ledOffMS = ledOffMS;
            return this;
        }

        /**
         * Sets the id of the drawable to be used in the status bar for notifications.
         *
         * @param iconId id of the drawable used as icon in the status bar
         * @return the builder to continue building the configuration.
         */
        public Builder iconId(int iconId) {
            // Values below 1 are replaced with the library's default icon when shown.
            this.iconId = iconId;
            return this;
        }

        /**
         * Enables or Disables notification swipe to dismiss feature.
         *
         * When disabled, the notification is un-swipeable.
         *
         * Defaults to {@code false}
         *
         * @param swipeToDismissEnabled swipe to dismiss enabled
         * @return the builder to continue building the configuration.
         */
        public Builder swipeToDismissEnabled(boolean swipeToDismissEnabled) {
            this.swipeToDismissEnabled = swipeToDismissEnabled;
            return this;
        }

        /**
         * @deprecated in favour of {@link #swipeToDismissEnabled(boolean)}.
         *
         * Enables or Disables notification swipe to dismiss feature.
         *
         * When disabled, the notification is un-swipeable.
         *
         * Defaults to {@code false}
         *
         * @param swipeToDismissEnabled swipe to dismiss enabled
         * @return the builder to continue building the configuration.
         */
        @Deprecated
        public Builder isSwipeToDismissEnabled(boolean swipeToDismissEnabled) {
            this.swipeToDismissEnabled = swipeToDismissEnabled;
            return this;
        }

        /**
         * Sets the color of the circle that contains the app icon.
         *
         * @param circleColor the color of the circle
         * @return the builder to continue building the configuration.
         */
        public Builder circleColor(int circleColor) {
            this.circleColor = circleColor;
            return this;
        }

        /**
         * Builds a new Builder instance from an existing NotificationConfig.
         * @param notificationConfig the notification config to build from.
         * @return the builder to continue building the configuration.
         */
        public Builder fromPrototype(@NonNull Notification notificationConfig) {
            // A null prototype returns a brand-new default Builder, not this one. Settings already
            // made on this builder are then absent from the returned object.
            if (notificationConfig == null) return new Builder();

            this.text = notificationConfig.text;
            this.title = notificationConfig.title;
            this.soundEnabled = notificationConfig.soundEnabled;
            this.soundResourceId = notificationConfig.soundResourceId;
            this.soundResourceUri = notificationConfig.soundResourceUri;
            this.vibrationEnabled = notificationConfig.vibrationEnabled;
            // Shares the prototype's array instead of copying it.
            this.vibrationPattern = notificationConfig.vibrationPattern;
            this.ledEnabled = notificationConfig.ledEnabled;
            this.ledColor = notificationConfig.ledColor;
            this.ledOnMS = notificationConfig.ledOnMS;
            this.ledOffMS = notificationConfig.ledOffMS;
            this.iconId = notificationConfig.iconId;
            this.swipeToDismissEnabled = notificationConfig.swipeToDismissEnabled;
            this.circleColor = notificationConfig.circleColor;
            return this;
        }

        public Notification build() {
            // Each call makes a separate Notification and leaves the builder usable. Later setter
            // calls do not affect objects already built, except through the shared vibration
            // array.
            return new Notification(this);
        }
    }
}
