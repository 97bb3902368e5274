/*
 * Makes GarvidorMessage values Parcelable. writeToParcel writes the nine fields in a fixed order,
 * and CREATOR reads them back in the same order and passes them to the package-private
 * constructor. The two nullable time fields each carry a leading int marker, and the file is
 * written as a nested Parcelable.
 */
package com.garvidor.library.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

final class AutoValue_GarvidorMessage extends $AutoValue_GarvidorMessage {


  public static final Parcelable.Creator<AutoValue_GarvidorMessage> CREATOR = new Parcelable.Creator<AutoValue_GarvidorMessage>() {
    @Override
    public AutoValue_GarvidorMessage createFromParcel(Parcel in) {
      // The two marker reads belong to receivedTime and then readTime. A marker of 0 means a
      // string follows; any other value yields null without reading a string. Each read must keep
      // the same position as its write in writeToParcel.
      return new AutoValue_GarvidorMessage(
          in.readString(),
          in.readString(),
          in.readString(),
          in.readInt() == 0 ? in.readString() : null,
          in.readInt() == 0 ? in.readString() : null,
          in.readString(),
          in.readString(),
          in.readString(),
          (com.garvidor.library.messages.GarvidorFile) in.readParcelable(com.garvidor.library.messages.GarvidorMessage.class.getClassLoader()));
    }

    @Override
    public AutoValue_GarvidorMessage[] newArray(int size) {
      return new AutoValue_GarvidorMessage[size];
    }
  };

  AutoValue_GarvidorMessage(
      final String id, final String body, final String sender, 
      @Nullable final String receivedTime, @Nullable final String readTime, final String sentTime,
      final String state, final String previewText, @Nullable final GarvidorFile file) {
    super(id, body, sender, receivedTime, readTime, sentTime, state, previewText, file);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id());
    dest.writeString(body());
    dest.writeString(sender());
    if (receivedTime() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(receivedTime());
    }
    // For example, a message that was never read writes 1 for readTime and no string. The reader
    // sees 1, returns null and moves straight on to sentTime.
    if (readTime() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(readTime());
    }
    dest.writeString(sentTime());
    dest.writeString(state());
    dest.writeString(previewText());
    dest.writeParcelable(file(), flags);
  }
}
