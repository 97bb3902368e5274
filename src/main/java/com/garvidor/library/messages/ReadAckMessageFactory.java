/*
 * Builds an XMPP read acknowledgement: a normal message to the recipient whose stanza id equals
 * the acknowledged message's UUID. It carries a ReadNotification for that UUID and a delivery
 * receipt request.
 */
package com.garvidor.library.messages;

import android.support.annotation.NonNull;

import com.garvidor.common.smack.extensions.ReadNotification;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;

public class ReadAckMessageFactory {

  @NonNull
  public static Message create(final String messageUuid, Jid recipient) {
    Message message = new Message(recipient, Message.Type.normal);
    message.setStanzaId(messageUuid);

    ReadNotification readNotification = new ReadNotification(messageUuid);
    message.addExtension(readNotification);

    DeliveryReceiptRequest deliveryReceiptRequest = new DeliveryReceiptRequest();
    message.addExtension(deliveryReceiptRequest);
    return message;
  }

}
