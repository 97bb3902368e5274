/*
 * Turns broadcast intents into calls on abstract methods that a subclass implements, picking the
 * method by the intent's action. Actions that carry a message read a GarvidorMessage parcelable
 * under the extra key com.garvidor.library and skip the call when it is absent, so the message
 * parameters are never null. Network errors are split by their code into disconnections or
 * registration failures, and actions missing required extras are only logged.
 */
package com.garvidor.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.messages.GarvidorMessage;

import timber.log.Timber;

public abstract class GarvidorTwoWayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Timber.d("Executing ACTION: " + action);

        // This check stands apart from the else-if chain below, so an intent with this action is
        // still compared against the remaining actions.
        if (GarvidorIntents.CONNECTING.action.equals(action)) {
            onConnecting(context);
        }
        if (GarvidorIntents.CONNECTED.action.equals(action)) {
            onConnected(context);
        }
        else if (GarvidorIntents.DISCONNECTED.action.equals(action)) {
            // A missing disconnection_code extra is reported as 15.
            onDisconnected(intent.getIntExtra("disconnection_code", 15), context);
        }
        else if (GarvidorIntents.RECEIVER_GOT_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageReceived(message, context);
            }
        }
        else if (GarvidorIntents.RECEIVER_OPENED_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageOpened(message, context);
            }
        }
        else if (GarvidorIntents.NOTIFICATION_CLICKED.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onNotificationClicked(message, context);
            }
        }
        else if (GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action.equals(action)) {
            onReloginNotificationClicked(context);
        }
        else if (GarvidorIntents.INVALID_LIBRARY.action.equals(action)) {
            // Both extras must be present, or nothing is dispatched; the 0 default is never used
            // here, since hasExtra has already been checked.
            if (intent.hasExtra("error_code") && intent.hasExtra("error_msg")) {
                onRegistrationFailed(new GarvidorAuthenticationError(intent.getIntExtra("error_code", 0), intent.getStringExtra("error_msg")), context);
            } else {
                Timber.w("Received %s without required extras", action);
            }
        }
        else if (GarvidorIntents.NETWORK_ERROR.action.equals(action)) {
            // Without disconnection_code no callback runs; with it, the value picks one of the two
            // callbacks below.
            if (intent.hasExtra("disconnection_code")) {
                int disconnectionCode = intent.getIntExtra("disconnection_code", 0);
                Timber.i("Connection error, code: %d", disconnectionCode);
                // Code 11 is reported as a registration failure with
                // GarvidorAuthenticationError.Empty instead of a disconnection. Every other code
                // goes to onDisconnected.
                if (disconnectionCode == 11) {
                    onRegistrationFailed(GarvidorAuthenticationError.Empty, context);
                } else {
                    onDisconnected(disconnectionCode, context);
                }
            } else {
                Timber.w("Received %s without required extras", action);
            }
        }
        else if (GarvidorIntents.RECEIVER_SENT_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageSent(message, context);
            }
        }
        else if (GarvidorIntents.RECEIVER_SENT_CONFIRMED_MESSAGE.action.equals(action)) {
            GarvidorMessage message = intent.getParcelableExtra("com.garvidor.library");
            if (message != null) {
                onMessageSentConfirmed(message, context);
            }
        }
    }

    /**
     * Each callback receives the same Context that was passed to onReceive.
     */
    public abstract void onConnecting(Context context);
    public abstract void onConnected(Context context);
    /**
     * disconnectionCode is the raw extra value, or 15 when a DISCONNECTED intent arrives without
     * it.
     */
    public abstract void onDisconnected(int disconnectionCode, Context context);
    public abstract void onMessageReceived(@NonNull GarvidorMessage message, Context context);
    public abstract void onMessageOpened(@NonNull GarvidorMessage message, Context context);
    public abstract void onNotificationClicked(@NonNull GarvidorMessage message, Context context);
    public abstract void onReloginNotificationClicked(Context context);
    /**
     * Gets either an error built from the error_code and error_msg extras, or
     * GarvidorAuthenticationError.Empty for network error code 11.
     */
    public abstract void onRegistrationFailed(@NonNull GarvidorAuthenticationError garvidorAuthenticationError, Context context);
    public abstract void onMessageSent(@NonNull GarvidorMessage message, Context context);
    public abstract void onMessageSentConfirmed(@NonNull GarvidorMessage message, Context context);
}
