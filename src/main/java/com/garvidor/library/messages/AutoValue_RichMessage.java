/*
 * Makes RichMessage Parcelable by writing the stored message and the optional file as two nested
 * Parcelables. CREATOR reads them back in that order with the RichMessage class loader.
 */
package com.garvidor.library.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.garvidor.library.storage.models.GarvidorDbMessage;

final class AutoValue_RichMessage extends $AutoValue_RichMessage {


  public static final Parcelable.Creator<AutoValue_RichMessage> CREATOR = new Parcelable.Creator<AutoValue_RichMessage>() {
    @Override
    public AutoValue_RichMessage createFromParcel(Parcel in) {
      return new AutoValue_RichMessage(
          (com.garvidor.library.storage.models.GarvidorDbMessage) in.readParcelable(com.garvidor.library.messages.RichMessage.class.getClassLoader()),
          (com.garvidor.library.messages.GarvidorFile) in.readParcelable(com.garvidor.library.messages.RichMessage.class.getClassLoader()));
    }

    @Override
    public AutoValue_RichMessage[] newArray(int size) {
      return new AutoValue_RichMessage[size];
    }
  };

  AutoValue_RichMessage(
      final GarvidorDbMessage message, @Nullable final GarvidorFile file) {
    super(message, file);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match createFromParcel, which reads the message first and the file second. A
    // null file passes through writeParcelable and comes back as null from readParcelable.
    dest.writeParcelable(message(), flags);
    dest.writeParcelable(file(), flags);
  }
}
