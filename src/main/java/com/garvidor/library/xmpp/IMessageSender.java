package com.garvidor.library.xmpp;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.xmpp.models.OutgoingMessage;

/**
 * Sends the user's messages; send() returns the stanza id, or "-1" when nothing was sent.
 */
public interface IMessageSender {
    String send(String body);

    String send(OutgoingMessage message);

    void sendFile(Context context, String filePath, String body, Callback<Boolean> callback);

    void sendFile(Context context, Uri uri, String body, Callback<Boolean> callback);
}
