package com.garvidor.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.messages.GarvidorMessage;

import timber.log.Timber;

/**
 * Extend this class to receive updates on Garvidor library events.
 *
 * <p>Each callback is invoked on the main thread (UI thread).
 */
public abstract class GarvidorReceiver extends BroadcastReceiver {

    /**
     * Each action is checked with its own if, and each one leads to a single callback. Message
     * actions read the parcelable stored under the extra key "com.garvidor.library". If that extra
     * is absent, the intent is ignored without a log.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Timber.d("Executing ACTION: " + action);
        if (GarvidorIntents.CONNECTING.action.equals(action)) {
            onConnecting(context);
        }

        if (GarvidorIntents.CONNECTED.action.equals(action)) {
            onConnected(context);
        }

        if (GarvidorIntents.DISCONNECTED.action.equals(action)) {
            // If the intent has no disconnection_code, 15 is reported.
            onDisconnected(intent.getIntExtra("disconnection_code", 15), context);
        }

        if (GarvidorIntents.RECEIVER_GOT_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageReceived(message, context);
            }
        }

        if (GarvidorIntents.RECEIVER_OPENED_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageOpened(message, context);
            }
        }

        if (GarvidorIntents.NOTIFICATION_CLICKED.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onNotificationClicked(message, context);
            }
        }

        if (GarvidorIntents.INVALID_LIBRARY.action.equals(action)) {
            // Both extras must be present. An error intent missing either is only logged as a
            // warning, and onRegistrationFailed is not called.
            if (intent.hasExtra("error_code") && intent.hasExtra("error_msg")) {
                onRegistrationFailed(
                        new GarvidorAuthenticationError(
                                intent.getIntExtra("error_code", 0),
                                intent.getStringExtra("error_msg")
                        ), context);
            } else {
                Timber.w("Received %s without required extras", action);
            }
        }

        if (GarvidorIntents.NETWORK_ERROR.action.equals(action)) {
            // The default of 0 below is never used, because the extra has already been checked
            // for. Every code other than 11 is forwarded to onDisconnected.
            if (intent.hasExtra("disconnection_code")) {
                int errorCode = intent.getIntExtra("disconnection_code", 0);
                Timber.i("Connection error, code: %d", errorCode);
                // Code 11 is reported as a registration failure
                if (errorCode == 11) {
                    onRegistrationFailed(GarvidorAuthenticationError.Empty, context);
                } else {
                    onDisconnected(errorCode, context);
                }
            } else {
                Timber.w("Received %s without required extras", action);
            }
        }
    }

    /**
     * Override this method to handle new incoming messages notifications sent by Garvidor.
     * <p>
     * Method is invoked on main thread (UI Thread).
     *
     * @param message The message
     */
    public abstract void onMessageReceived(@NonNull GarvidorMessage message, Context context);

    /**
     * Override this method to handle messages that visually appeared on device.
     * <p>
     * Method is invoked on main thread (UI Thread).
     *
     * @param message The message that appeared
     */
    public abstract void onMessageOpened(@NonNull GarvidorMessage message, Context context);

    /**
     * Override this method to handle messages that are clicked by the user.
     * <p>
     * Method is invoked on main thread (UI Thread).
     *
     * @param message The clicked message
     */
    public abstract void onNotificationClicked(@NonNull GarvidorMessage message, Context context);

    /**
     * Override this method to know when the Xmpp library is connecting.
     * <p>
     * Method is invoked on main thread (UI Thread).
     */
    public abstract void onConnecting(Context context);

    /**
     * Override this method to know when the Xmpp library is disconnected.
     * <p>
     * Method is invoked on main thread (UI Thread).
     *
     * @param code Identifier of the disconnection reason
     */
    public abstract void onDisconnected(int code, Context context);

    /**
     * Override this method to know when the Xmpp library is connected and ready to receive incoming messages.
     * <p>
     * Method is invoked on main thread (UI Thread).
     */
    public abstract void onConnected(Context context);

    /**
     * Override this method to handle registration failures due to different causes.
     * <p>
     * Method is invoked on main thread (UI Thread).
     *
     * @param garvidorAuthenticationError The garvidorAuthenticationError
     */
    public abstract void onRegistrationFailed(@NonNull GarvidorAuthenticationError garvidorAuthenticationError, Context context);
}
