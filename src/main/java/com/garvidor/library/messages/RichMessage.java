/*
 * Pairs a stored GarvidorDbMessage with its optional GarvidorFile as one Parcelable value. The
 * file stays null when the builder's file setter is skipped, as it is for messages without an
 * attachment.
 */
package com.garvidor.library.messages;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class RichMessage implements Parcelable {

  public static Builder builder() {
    return new AutoValue_RichMessage.Builder();
  }

  public abstract GarvidorDbMessage message();

  @Nullable
  public abstract GarvidorFile file();

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder message(GarvidorDbMessage message);

    public abstract Builder file(@Nullable GarvidorFile file);

    public abstract RichMessage build();
  }
}
