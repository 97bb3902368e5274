/*
 * Holds the display form of a chat message: id, text, sender, three string timestamps, a state
 * name, preview text and an optional file. The create factories copy these from a stored
 * GarvidorDbMessage, optionally with a file, or from a RichMessage that already pairs the two. The
 * with methods give a changed copy, and isIn separates incoming states from the rest.
 */
package com.garvidor.library.messages;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class GarvidorMessage implements Parcelable {

  /**
   * Presets the three nullable properties to null, so factories that never set them, such as the
   * one-argument create, still build.
   */
  public static Builder builder() {
    return new AutoValue_GarvidorMessage.Builder()
        .readTime(null)
        .file(null)
        .receivedTime(null);
  }

  public static GarvidorMessage create(final GarvidorDbMessage dbMessage) {
    return builder()
        .id(dbMessage.uuid())
        .body(dbMessage.body())
        .sender(dbMessage.sender())
        .receivedTime(dbMessage.received())
        .readTime(dbMessage.read())
        .sentTime(dbMessage.serverSentTime())
        .state(dbMessage.state())
        .previewText(dbMessage.previewText())
        .build();
  }

  /**
   * Unlike the one-argument create, this drops the stored body and puts a single space in its
   * place. It attaches the given file, which may be null.
   */
  public static GarvidorMessage create(final GarvidorDbMessage dbMessage, GarvidorFile file) {
    return builder()
        .id(dbMessage.uuid())
        .body(" ")
        .sender(dbMessage.sender())
        .receivedTime(dbMessage.received())
        .readTime(dbMessage.read())
        .sentTime(dbMessage.serverSentTime())
        .state(dbMessage.state())
        .previewText(dbMessage.previewText())
        .file(file)
        .build();
  }

  /**
   * Uses the same mapping as create(dbMessage), but also carries over the file from richMessage,
   * which is null when the message had no attachment.
   */
  public static GarvidorMessage create(final RichMessage richMessage) {
    return builder()
        .id(richMessage.message().uuid())
        .body(richMessage.message().body())
        .state(richMessage.message().state())
        .previewText(richMessage.message().previewText())
        .file(richMessage.file())
        .readTime(richMessage.message().read())
        .receivedTime(richMessage.message().received())
        .sender(richMessage.message().sender())
        .sentTime(richMessage.message().serverSentTime())
        .build();
  }

  public abstract String id();

  public abstract String body();

  public abstract String sender();

  @Nullable
  public abstract String receivedTime();

  @Nullable
  public abstract String readTime();

  public abstract String sentTime();

  public abstract String state();

  public abstract String previewText();

  @Nullable
  public abstract GarvidorFile file();


  public abstract GarvidorMessage withState(String state);

  public abstract GarvidorMessage withReceivedTime(String receivedTime);

  public abstract GarvidorMessage withReadTime(String readTime);

  public abstract GarvidorMessage withFile(GarvidorFile file);

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder id(String id);

    public abstract Builder body(String body);

    public abstract Builder sender(String sender);

    public abstract Builder receivedTime(String receivedTime);

    public abstract Builder readTime(String readTime);

    public abstract Builder sentTime(String sentTime);

    public abstract Builder state(String state);

    public abstract Builder previewText(String previewText);

    public abstract Builder file(GarvidorFile file);

    public abstract GarvidorMessage build();
  }

  /**
   * Returns true only for the four received and opened states, compared exactly. For example,
   * "SENT" or "opened" gives false. state() must be non-null when this is called.
   */
  public boolean isIn() {
    return this.state().equals("RECEIVED")
        || this.state().equals("RECEIVED_CONFIRMED")
        || this.state().equals("OPENED")
        || this.state().equals("OPENED_CONFIRMED");
  }

}
