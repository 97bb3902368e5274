/*
 * Pairs a stored message with its file and builds the XMPP stanza that announces the file.
 * Instances are created only through builder(), which returns the generated value implementation.
 */
package com.garvidor.library.xmpp.models;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.google.auto.value.AutoValue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

@AutoValue
public abstract class OutgoingAttachmentMessage {
    /**
     * Recipient JID for every stanza built here, parsed once when the class loads.
     */
    private static Jid GARVIDOR;

    static {
        // If parsing fails, GARVIDOR stays null and the error is only logged.
        try {
            GARVIDOR = JidCreate.from("incoming@xmpp.messaging.example/Server");
        } catch (XmppStringprepException e) {
            Timber.e(e, e.getMessage());
        }
    }

    public static Builder builder() {
        return new AutoValue_OutgoingAttachmentMessage.Builder();
    }

    public abstract GarvidorDbMessage message();

    public abstract GarvidorFile attachment();

    public Message xmppMessage() {
        // A new stanza is built on each call. Its body is the attachment's remote URI as stored on
        // the GarvidorFile, and it requests a delivery receipt.
        final Message xmppMessage = new Message();
        xmppMessage.setTo(GARVIDOR);
        xmppMessage.setBody(attachment().remoteUri());
        DeliveryReceiptRequest.addTo(xmppMessage);
        return xmppMessage;
    }

    @AutoValue.Builder
    public static abstract class Builder {
        public abstract OutgoingAttachmentMessage.Builder message(GarvidorDbMessage val);

        public abstract OutgoingAttachmentMessage.Builder attachment(GarvidorFile val);

        public abstract OutgoingAttachmentMessage build();
    }
}
