/*
 * Immutable value implementation of OutgoingAttachmentMessage, holding a required stored message
 * and its file. Equality and hashing are based on those two values. The nested builder rejects
 * null values in its setters, and build() reports any property left unset.
 */
package com.garvidor.library.xmpp.models;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.storage.models.GarvidorDbMessage;

final class AutoValue_OutgoingAttachmentMessage extends OutgoingAttachmentMessage {

    private final GarvidorDbMessage message;
    private final GarvidorFile attachment;

    private AutoValue_OutgoingAttachmentMessage(
            GarvidorDbMessage message,
            GarvidorFile attachment) {
        this.message = message;
        this.attachment = attachment;
    }

    @Override
    public GarvidorDbMessage message() {
        return message;
    }

    @Override
    public GarvidorFile attachment() {
        return attachment;
    }

    @Override
    public String toString() {
        return "OutgoingAttachmentMessage{"
                + "message=" + message + ", "
                + "attachment=" + attachment
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof OutgoingAttachmentMessage) {
            OutgoingAttachmentMessage that = (OutgoingAttachmentMessage) o;
            // Any OutgoingAttachmentMessage implementation can compare equal, because the other
            // side is read through its accessors.
            return this.message.equals(that.message())
                    && this.attachment.equals(that.attachment());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by 1000003 and XORs in each field hash in turn, so field order affects the
        // result. It uses the same two fields as equals, which keeps equal values hashing equally.
        int h = 1;
        h *= 1000003;
        h ^= message.hashCode();
        h *= 1000003;
        h ^= attachment.hashCode();
        return h;
    }

    static final class Builder extends OutgoingAttachmentMessage.Builder {
        private GarvidorDbMessage message;
        private GarvidorFile attachment;

        @Override
        public OutgoingAttachmentMessage.Builder message(GarvidorDbMessage message) {
            // Null is rejected here at once, so the only way build() sees a null is a property
            // that was never set.
            if (message == null) {
                throw new NullPointerException("Null message");
            }
            this.message = message;
            return this;
        }

        @Override
        public OutgoingAttachmentMessage.Builder attachment(GarvidorFile attachment) {
            if (attachment == null) {
                throw new NullPointerException("Null attachment");
            }
            this.attachment = attachment;
            return this;
        }

        @Override
        public OutgoingAttachmentMessage build() {
            // Names every unset property. With neither one set, the message reads "Missing
            // required properties: message attachment".
            String missing = "";
            if (this.message == null) {
                missing += " message";
            }
            if (this.attachment == null) {
                missing += " attachment";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_OutgoingAttachmentMessage(
                    this.message,
                    this.attachment);
        }
    }

}
