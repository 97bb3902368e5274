/*
 * Contract for the intents the library sends: connection-state, message and error broadcasts, and
 * commands that start, notify or stop the messaging service.
 */
package com.garvidor.library.managers;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.RichMessage;

public interface IIntentManager {

    void sendConnecting();
    void sendConnected();
    void sendDisconnected();

    void startService(@Nullable String externalIdentifier, @Nullable String password);

    /**
     * Called by GarvidorFirebaseMessagingService after a push when the library is not running.
     */
    void startServiceFromBackground();

    void sendMessageOpenedIntent(String uuid);

    void stopMessagingService();

    void broadcastSentMessage(GarvidorMessage garvidorMessage);

    void sendReceivedMessage(RichMessage richMessage);

    void sendOpenedMessage(Bundle bundle);

    void sendReloginNotificationClicked(Bundle bundle);

    void sendAuthenticationError(int errorCode, @NonNull String errorMessage);

    void sendConnectionError(int disconnectionCode);

    /**
     * Sends an intent that the caller has built.
     */
    void sendIntent(Intent intent);
}
