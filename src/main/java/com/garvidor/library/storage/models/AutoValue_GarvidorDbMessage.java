/*
 * Adds Android Parcel support to the message value. writeToParcel flattens the fifteen fields into
 * a Parcel, and CREATOR rebuilds an instance by reading them back in the same order. Each nullable
 * field is preceded by an int marker that tells the reader whether a string follows. The
 * constructor only forwards all fields to its superclass.
 */
package com.garvidor.library.storage.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

final class AutoValue_GarvidorDbMessage extends $AutoValue_GarvidorDbMessage {

    AutoValue_GarvidorDbMessage(String id, String uuid, String type, @Nullable String sender, String body, @Nullable String received, @Nullable String receivedAck, @Nullable String read, @Nullable String readId, @Nullable String readAck, String serverSentTime, String recipient, String state, @Nullable String subject, String previewText) {
        super(id, uuid, type, sender, body, received, receivedAck, read, readId, readAck, serverSentTime, recipient, state, subject, previewText);
    }

    /**
     * 0 tells Android the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is positional. Required fields are written as bare strings, while each nullable
     * field is written as int 1 when null, or int 0 followed by the string. For example, a null
     * sender adds just 1, and a sender of "a" adds 0 then "a". Any change in order or in the
     * marker values must be mirrored in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id());
        dest.writeString(this.uuid());
        dest.writeString(this.type());
        if (this.sender() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.sender());
        }
        dest.writeString(this.body());
        if (this.received() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.received());
        }
        if (this.receivedAck() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.receivedAck());
        }
        if (this.read() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.read());
        }
        if (this.readId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.readId());
        }
        if (this.readAck() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.readAck());
        }
        dest.writeString(this.serverSentTime());
        dest.writeString(this.recipient());
        dest.writeString(this.state());
        if (this.subject() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(this.subject());
        }
        dest.writeString(this.previewText());
    }

    public static final Parcelable.Creator<AutoValue_GarvidorDbMessage> CREATOR = new Parcelable.Creator<AutoValue_GarvidorDbMessage>() {
        @Override
        public AutoValue_GarvidorDbMessage createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads run in exactly the
            // write order. Each nullable slot first reads the marker and reads a string only when
            // it is 0, otherwise passing null.
            return new AutoValue_GarvidorDbMessage(
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readString()
            );
        }
        @Override
        public AutoValue_GarvidorDbMessage[] newArray(int size) {
            return new AutoValue_GarvidorDbMessage[size];
        }
    };

}
