/*
 * Builds and sends the library's intents through the context it is given. State and message events
 * go out through SystemUtils.sendImplicitBroadcast, most of them with the app's package name as
 * category. Service commands are explicit intents to MessagingService, told apart by their action
 * strings. On Android 8 and later, starting a service from the background throws
 * IllegalStateException, so the start paths catch it and log it at debug level; other failures are
 * logged as errors.
 */
package com.garvidor.library.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.library.GarvidorIntents;
import com.garvidor.library.MessagingService;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;
import com.garvidor.library.service.MessagingServiceBindHandler;
import com.garvidor.library.util.SystemUtils;

import timber.log.Timber;

public class IntentManager implements IIntentManager {

    /**
     * Used for every broadcast and service call; its package name also becomes the category on the
     * state and message broadcasts.
     */
    private final Context context;

    public IntentManager(Context context) {
        this.context = context;
    }

    @Override
    public void sendConnected() {
        Intent intent = new Intent(GarvidorIntents.CONNECTED.action);
        // With the package name added as a category, a receiver filter must list that category to
        // match.
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendDisconnected() {
        Intent intent = new Intent(GarvidorIntents.DISCONNECTED.action);
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendConnecting() {
        Intent intent = new Intent(GarvidorIntents.CONNECTING.action);
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    /**
     * Starts the {@link com.garvidor.library.MessagingService} with the START action.
     */
    @Override
    public void startService(@Nullable String externalIdentifier, @Nullable String password) {
        // Both extras may be null; the service receives them under these keys together with the
        // START action.
        Intent intent = new Intent(context, MessagingService.class);
        intent.putExtra("externalIdentifier", externalIdentifier);
        intent.putExtra("password", password);
        intent.setAction("com.garvidor.library.action.START");
        try {
            context.startService(intent);
        } catch(Exception e) {
            // Background-start refusals are logged at debug level; any other exception is logged
            // as an error.
            if(e instanceof IllegalStateException && e.getMessage().contains("background")) {
                Timber.d(e,"IntentManager can't start MessagingService with START action, app is in background.");
            } else {
                Timber.e(e,"IntentManager can't send start Intent.");
            }
        }
    }

    /**
     * Used by Garvidor {@link com.garvidor.library.firebase.GarvidorFirebaseMessagingService}
     * to manage background connection.
     */
    @Override
    public void startServiceFromBackground() {
        Intent intent = new Intent(context, MessagingService.class);
        // Below Android 8 a plain start is allowed from the background; this branch has no catch,
        // so a failure reaches the caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.setAction("com.garvidor.library.action.START");
            context.startService(intent);
        } else {
            // From Android 8 API 26 (O) binds to the MessagingService and starts it in foreground
            intent.setAction("com.garvidor.library.action.BACKGROUND_CHECK");
            try {
                // Binding and starting are tried separately, so a failed bind still lets
                // startForegroundService run.
                context.bindService(intent, new MessagingServiceBindHandler(context), Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Timber.e(e, "IntentManager can't bind with register Intent.");
            }
            try {
                // The platform requires a service started this way to call startForeground within
                // a few seconds.
                context.startForegroundService(intent);
            } catch(Exception e) {
                if(e instanceof IllegalStateException && e.getMessage().contains("background")) {
                    Timber.d(e,"IntentManager can't start MessagingService with BACKGROUND_CHECK action, app is in background.");
                } else {
                    Timber.e(e,"IntentManager can't send register Intent.");
                }
            }
        }
    }

    /**
     * Notifies the {@link com.garvidor.library.MessagingService}
     * that the message with the given uuid has been opened.
     */
    @Override
    public void sendMessageOpenedIntent(String uuid) {
        Intent intent = new Intent(context, MessagingService.class);
        intent.setAction("com.garvidor.library.action.MESSAGE_OPENED");
        intent.putExtra("uuid", uuid);
        try {
            context.startService(intent);
        } catch(Exception e) {
            if(e instanceof IllegalStateException && e.getMessage().contains("background")) {
                Timber.d(e,"IntentManager can't start MessagingService with MESSAGE_OPENED action, app is in background.");
            } else {
                Timber.e(e,"IntentManager can't send register Intent.");
            }
        }
    }

    /**
     * Stops the {@link com.garvidor.library.MessagingService}.
     */
    @Override
    public void stopMessagingService() {
        Intent intent = new Intent(context, MessagingService.class);
        intent.setAction("com.garvidor.library.action.STOP");
        // stopService finds the service by its component class; the action does not reach
        // onStartCommand.
        context.stopService(intent);
    }


    /*
     * GarvidorMessage Broadcasts
     */

    @Override
    public void broadcastSentMessage(GarvidorMessage garvidorMessage) {
        Intent intent;
        // Only the states SENT and SENT_CONFIRMED map to a broadcast; any other state is logged
        // and nothing is sent.
        switch (garvidorMessage.state()) {
            case "SENT":
                intent = new Intent(GarvidorIntents.RECEIVER_SENT_MESSAGE.action);
                break;
            case "SENT_CONFIRMED":
                intent = new Intent(GarvidorIntents.RECEIVER_SENT_CONFIRMED_MESSAGE.action);
                break;
            default:
                Timber.e("Unexpected sent message state");
                return;

        }
        // The whole message goes under the key com.garvidor.library, the same key used for
        // received messages.
        intent.putExtra("com.garvidor.library", garvidorMessage);
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendReceivedMessage(RichMessage richMessage) {
        // The RichMessage is converted, so receivers get the same GarvidorMessage type as in
        // sent-message broadcasts.
        GarvidorMessage garvidorMessage = GarvidorMessage.create(richMessage);
        Intent intent;
        intent = new Intent(GarvidorIntents.RECEIVER_GOT_MESSAGE.action);
        intent.addCategory(context.getPackageName());
        intent.putExtra("com.garvidor.library", garvidorMessage);
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendOpenedMessage(Bundle bundle) {
        Intent intent = new Intent(GarvidorIntents.RECEIVER_OPENED_MESSAGE.action);
        intent.addCategory(context.getPackageName());
        // All extras of the given bundle are copied onto the broadcast.
        intent.putExtras(bundle);
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendReloginNotificationClicked(Bundle bundle) {
        Intent intent = new Intent(GarvidorIntents.RELOGIN_NOTIFICATION_CLICKED.action);
        intent.addCategory(context.getPackageName());
        // A null bundle is allowed and sends the broadcast without extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        SystemUtils.sendImplicitBroadcast(context, intent);
    }


    /*
     * Errors
     */

    @Override
    public void sendAuthenticationError(int errorCode, @NonNull String errorMsg) {
        Timber.w("Http authentication failed: %d %s", errorCode, errorMsg);
        // Unlike the state and message broadcasts, this one carries no package category; the code
        // and message go in error_code and error_msg.
        Intent invalidLibraryIntent = new Intent(GarvidorIntents.INVALID_LIBRARY.action);
        invalidLibraryIntent.putExtra("error_code", errorCode);
        invalidLibraryIntent.putExtra("error_msg", errorMsg);
        SystemUtils.sendImplicitBroadcast(context, invalidLibraryIntent);
    }


    @Override
    public void sendConnectionError(int disconnectionCode) {
        Intent errorIntent = new Intent(GarvidorIntents.NETWORK_ERROR.action);
        // The code goes in the extra disconnection_code; this broadcast also has no category.
        errorIntent.putExtra("disconnection_code", disconnectionCode);
        Timber.d("Broadcasting connection error: %s", errorIntent.toString());
        SystemUtils.sendImplicitBroadcast(context, errorIntent);
    }

    @Override
    public void sendIntent(Intent intent) {
        // The intent goes out unchanged, with no category or extras added here.
        SystemUtils.sendImplicitBroadcast(context, intent);
    }
}
