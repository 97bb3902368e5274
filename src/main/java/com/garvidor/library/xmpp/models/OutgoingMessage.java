/*
 * Holds a sender JID and a body, and builds a Smack Message addressed to GARVIDOR that requests a
 * delivery receipt. The message is built on the first get() call and cached. Later calls return
 * the same object and therefore the same stanza id, which lets callers map the id before sending.
 */
package com.garvidor.library.xmpp.models;

import android.support.annotation.NonNull;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

public class OutgoingMessage {

    /**
     * Public and mutable. XmppSentMessageManager also uses it as the recipient of attachment
     * stanzas.
     */
    public static Jid GARVIDOR;

    static {
        try {
            // fullFrom needs a resource part. On a parse failure GARVIDOR stays null and is only
            // logged.
            GARVIDOR = JidCreate.fullFrom("incoming@xmpp.messaging.example/Server");
        } catch (XmppStringprepException e) {
            Timber.e(e.getMessage());
        }
    }

    private Jid sender;
    private String body;
    private Message message;

    public OutgoingMessage(@NonNull Jid sender, @NonNull String body) {
        this.sender = sender;
        this.body = body;
    }

    @NonNull
    public Message get() {
        // Built only once, so later changes to sender or body would not reach the cached stanza.
        if (message == null) {
            message = new Message();
            message.setFrom(sender);
            message.setTo(GARVIDOR);
            message.setBody(body);
            DeliveryReceiptRequest.addTo(message);
        }
        return message;
    }
}
