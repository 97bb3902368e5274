/*
 * Describes a message row as an immutable, Parcelable value whose accessors correspond to database
 * columns, with @ColumnName supplying the column name where it differs from the accessor name.
 * Values are assembled through the Builder, which builder() presets with a random id and type
 * PLAIN. Three factory paths fill it: from a database Cursor, from an incoming Smack Message
 * stanza marked RECEIVED, and from an OutgoingMessage marked SENT. Two private helpers take the
 * server time and preview text from stanza extensions, falling back to the current time and an
 * empty string.
 */
package com.garvidor.library.storage.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.common.smack.extensions.PreviewText;
import com.garvidor.common.smack.extensions.Timestamp;
import com.garvidor.library.util.TimestampUtils;
import com.garvidor.library.xmpp.models.OutgoingMessage;
import com.gabrielittner.auto.value.cursor.ColumnName;
import com.google.auto.value.AutoValue;

import io.reactivex.functions.Function;

import java.util.Date;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;

/**
 *
 * Class that maps each DB column to a method.
 * - look here if you have a string you want to store into the db
 * - look here if you want a method to extract a string from the db
 *
 *
 * see {@link ContentValues}
 */
@AutoValue
public abstract class GarvidorDbMessage implements Parcelable {
    @ColumnName("_id")
    public abstract String id();
    public abstract String uuid();
    public abstract String type();
    @Nullable public abstract String sender();
    public abstract String body();
    @Nullable public abstract String received();
    @ColumnName("received_ack")
    @Nullable public abstract String receivedAck();
    @Nullable public abstract String read();
    @ColumnName("read_id")
    @Nullable public abstract String readId();
    @ColumnName("read_ack")
    @Nullable public abstract String readAck();
    @ColumnName("server_sent_time")
    @NonNull public abstract String serverSentTime();
    public abstract String recipient();
    public abstract String state();
    @Nullable public abstract String subject();
    @ColumnName("preview_text")
    public abstract String previewText();

    /**
     * Starts a builder with id set to a fresh random UUID string and type set to PLAIN. Later
     * setter calls can overwrite both, but uuid, body, serverSentTime, recipient, state and
     * previewText must still be set or build() throws IllegalStateException.
     */
    @NonNull
    public static Builder builder() {
        return new $$$$AutoValue_GarvidorDbMessage.Builder()
                .id(UUID.randomUUID().toString())
                .type("PLAIN");
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);
        public abstract Builder uuid(String uuid);

        public abstract Builder type(String type);

        public abstract Builder sender(String sender);

        public abstract Builder body(String body);

        public abstract Builder received(String received);

        public abstract Builder receivedAck(String receivedAck);

        public abstract Builder read(String read);

        public abstract Builder readId(String readId);

        public abstract Builder readAck(String readAck);

        public abstract Builder serverSentTime(String serverSentTime);

        public abstract Builder recipient(String recipient);

        public abstract Builder state(String state);

        public abstract Builder subject(String subject);

        public abstract Builder previewText(String previewText);

        public abstract GarvidorDbMessage build();
    }

    public abstract ContentValues toContentValues();
    public abstract GarvidorDbMessage withReceived(final String received);
    public abstract GarvidorDbMessage withReceivedAck(final String receivedAck);
    public abstract GarvidorDbMessage withRead(final String read);
    public abstract GarvidorDbMessage withReadId(final String readId);
    public abstract GarvidorDbMessage withReadAck(final String readAck);
    public abstract GarvidorDbMessage withState(final String state);
    public static GarvidorDbMessage create(Cursor cursor) {
        return AutoValue_GarvidorDbMessage.createFromCursor(cursor);
    }
    public static Function<Cursor, GarvidorDbMessage> mapper() {
        return AutoValue_GarvidorDbMessage.MAPPER_FUNCTION;
    }
    /**
     * received is taken as epoch milliseconds and turned into an ISO 8601 string. recipient keeps
     * only the URI-decoded part of the to address before the first @, so "a%20b@host" becomes "a
     * b", and an address without @ is kept whole. A null stanza id or body makes the builder throw
     * NullPointerException, and a null received fails when it is unboxed.
     */
    public static GarvidorDbMessage create(Message stanza, Long  received) {
        return GarvidorDbMessage
                .builder()
                .uuid(stanza.getStanzaId())
                .body(stanza.getBody())
                .sender(stanza.getFrom().toString())
                .recipient(Uri.decode(stanza.getTo().toString().split("@")[0]))
                .subject(stanza.getSubject())
                .received(TimestampUtils.getISO8601StringFromDate(new Date(received)))
                .state("RECEIVED")
                .serverSentTime(TimestampUtils.getISO8601StringFromDate(getServerTime(stanza)))
                .previewText(getPreviewText(stanza))
                .build();
    }
    /**
     * recipient is always OutgoingMessage.GARVIDOR, and previewText is the body. serverSentTime
     * and read come from two separate calls to now(), so they can differ slightly.
     */
    public static GarvidorDbMessage create(OutgoingMessage message) {
        // received and subject are left unset, so both are null on the result.
        return GarvidorDbMessage
                .builder()
                .uuid(message.get().getStanzaId())
                .body(message.get().getBody())
                .recipient(OutgoingMessage.GARVIDOR.toString())
                .serverSentTime(TimestampUtils.now())
                .read(TimestampUtils.now())
                .state("SENT")
                .type("PLAIN")
                .sender(message.get().getFrom().toString())
                .previewText(message.get().getBody())
                .build();
    }

    /**
     * Uses the Timestamp extension's date when the stanza carries one, otherwise the current time,
     * so a stanza without the extension still gets a server time.
     */
    private static Date getServerTime(@NonNull Message stanza) {
        Timestamp timestamp = Timestamp.fromStanza(stanza);
        if (timestamp != null) {
            return timestamp.get();
        } else return new Date();
    }

    /**
     * Returns an empty string when the stanza has no PreviewText extension, because previewText is
     * required and a null would make the builder throw.
     */
    @NonNull
    private static String getPreviewText(@NonNull Message stanza) {
        PreviewText pt = PreviewText.from(stanza);
        if (pt != null) {
            return pt.getPreviewText();
        } else return "";
    }
}
