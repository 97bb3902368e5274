/*
 * Describes a file attached to a message as an immutable value. It can be built from an incoming
 * Attachment, read from a database Cursor, written back as ContentValues and passed between
 * components as a Parcelable. builder() gives each new value a random id and state 0. Changes such
 * as a local download location or a new state go through the with methods, which return another
 * value rather than altering this one.
 */
package com.garvidor.library.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garvidor.common.smack.extensions.Attachment;
import com.gabrielittner.auto.value.cursor.ColumnName;
import com.google.auto.value.AutoValue;

import io.reactivex.functions.Function;

import java.util.UUID;

@AutoValue
public abstract class GarvidorFile implements Parcelable {

  public static Builder builder() {
    return new AutoValue_GarvidorFile.Builder()
        .id(UUID.randomUUID().toString())
        .state(0);
  }

  public abstract String id();

  /**
   * ColumnName maps this property to the message_id column when a value is read from a Cursor.
   */
  @ColumnName("message_id")
  public abstract String messageId();

  public abstract String filename();

  @Nullable
  public abstract String type();

  public abstract long size();

  @Nullable
  public abstract String hash();

  @ColumnName("remote_uri")
  @Nullable
  public abstract String remoteUri();

  @ColumnName("local_uri")
  @Nullable
  public abstract String localUri();

  @ColumnName("thumbnail_uri")
  @Nullable
  public abstract String thumbnailUri();

  public abstract int state();

  /**
   * Matches exactly three MIME types, case-sensitively. "image/jpeg" gives true, while
   * "image/gif", "IMAGE/PNG" or a null type give false.
   */
  public boolean isImage() {
    String type = type();
    return type != null && (type.equals("image/png") || type.equals("image/jpg") || type.equals("image/jpeg"));
  }

  public boolean isPdf() {
    String type = type();
    return type != null && type.equals("application/pdf");
  }

  public abstract ContentValues toContentValues();

  public static GarvidorFile create(Cursor cursor) {
    return AutoValue_GarvidorFile.createFromCursor(cursor);
  }

  /**
   * A null attachment yields null. Otherwise the file gets a fresh id and state 0, is tied to
   * messageId, and is left without a local or thumbnail URI until a with method adds one.
   */
  @Nullable
  public static GarvidorFile create(String messageId, @NonNull Attachment attachment) {
    if (attachment == null) {
      return null;
    } else {
      return builder()
          .filename(attachment.getFilename())
          .remoteUri(attachment.getUrl().toString())
          .hash(attachment.getHash())
          .type(attachment.getMediaType())
          .size(attachment.getSize())
          .messageId(messageId)
          .build();
    }
  }

  public abstract GarvidorFile withLocalUri(String localUri);

  public abstract GarvidorFile withRemoteUri(String remoteUri);

  public abstract GarvidorFile withState(int state);

  public abstract GarvidorFile withType(String type);

  public static Function<Cursor, GarvidorFile> mapper() {
    return AutoValue_GarvidorFile.MAPPER_FUNCTION;
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder id(String id);

    public abstract Builder messageId(String messageId);

    public abstract Builder filename(String filename);

    public abstract Builder type(String type);

    public abstract Builder size(long size);

    public abstract Builder hash(String hash);

    public abstract Builder remoteUri(String uri);

    public abstract Builder localUri(@Nullable String uri);

    public abstract Builder thumbnailUri(@Nullable String uri);

    public abstract Builder state(int state);

    public abstract GarvidorFile build();
  }
}
