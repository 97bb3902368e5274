/*
 * Holds the fifteen string fields of a stored message as an immutable value, and supplies the
 * accessors, toString, equals and hashCode that GarvidorDbMessage declares abstract. The
 * constructor and the nested Builder enforce the same rule. id, uuid, type, body, serverSentTime,
 * recipient, state and previewText must be non-null. sender, received, receivedAck, read, readId,
 * readAck and subject may be null. Builder setters collect values one at a time, and build()
 * checks that all eight required fields were set before passing them to
 * AutoValue_GarvidorDbMessage. The fields are final and set only in the constructor, so equals and
 * hashCode stay stable for an instance's lifetime.
 */
package com.garvidor.library.storage.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

abstract class $$$$AutoValue_GarvidorDbMessage extends GarvidorDbMessage {

  /**
   * Each field matches one accessor of GarvidorDbMessage and is assigned only in the constructor.
   */
  private final String id;

  private final String uuid;

  private final String type;

  private final String sender;

  private final String body;

  private final String received;

  private final String receivedAck;

  private final String read;

  private final String readId;

  private final String readAck;

  private final String serverSentTime;

  private final String recipient;

  private final String state;

  private final String subject;

  private final String previewText;

  /**
   * Checks the required arguments in declaration order and throws NullPointerException naming the
   * first null one, so with both body and state null the message is "Null body"; nullable
   * arguments are stored without a check.
   */
  $$$$AutoValue_GarvidorDbMessage(
      String id,
      String uuid,
      String type,
      @Nullable String sender,
      String body,
      @Nullable String received,
      @Nullable String receivedAck,
      @Nullable String read,
      @Nullable String readId,
      @Nullable String readAck,
      String serverSentTime,
      String recipient,
      String state,
      @Nullable String subject,
      String previewText) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (uuid == null) {
      throw new NullPointerException("Null uuid");
    }
    this.uuid = uuid;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    //noinspection ConstantConditions
    this.sender = sender;
    if (body == null) {
      throw new NullPointerException("Null body");
    }
    this.body = body;
    this.received = received;
    this.receivedAck = receivedAck;
    this.read = read;
    this.readId = readId;
    this.readAck = readAck;
    if (serverSentTime == null) {
      throw new NullPointerException("Null serverSentTime");
    }
    this.serverSentTime = serverSentTime;
    if (recipient == null) {
      throw new NullPointerException("Null recipient");
    }
    this.recipient = recipient;
    if (state == null) {
      throw new NullPointerException("Null state");
    }
    this.state = state;
    //noinspection ConstantConditions
    this.subject = subject;
    if (previewText == null) {
      throw new NullPointerException("Null previewText");
    }
    this.previewText = previewText;
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public String uuid() {
    return uuid;
  }

  @Override
  public String type() {
    return type;
  }

  @Nullable
  @Override
  public String sender() {
    return sender;
  }

  @Override
  public String body() {
    return body;
  }

  @Nullable
  @Override
  public String received() {
    return received;
  }

  @Nullable
  @Override
  public String receivedAck() {
    return receivedAck;
  }

  @Nullable
  @Override
  public String read() {
    return read;
  }

  @Nullable
  @Override
  public String readId() {
    return readId;
  }

  @Nullable
  @Override
  public String readAck() {
    return readAck;
  }

  @NonNull
  @Override
  public String serverSentTime() {
    return serverSentTime;
  }

  @Override
  public String recipient() {
    return recipient;
  }

  @Override
  public String state() {
    return state;
  }

  @Nullable
  @Override
  public String subject() {
    return subject;
  }

  @Override
  public String previewText() {
    return previewText;
  }

  /**
   * Prints every field in declaration order, body and previewText included, and a null field shows
   * as the text null, e.g. sender=null.
   */
  @Override
  public String toString() {
    return "GarvidorDbMessage{"
        + "id=" + id + ", "
        + "uuid=" + uuid + ", "
        + "type=" + type + ", "
        + "sender=" + sender + ", "
        + "body=" + body + ", "
        + "received=" + received + ", "
        + "receivedAck=" + receivedAck + ", "
        + "read=" + read + ", "
        + "readId=" + readId + ", "
        + "readAck=" + readAck + ", "
        + "serverSentTime=" + serverSentTime + ", "
        + "recipient=" + recipient + ", "
        + "state=" + state + ", "
        + "subject=" + subject + ", "
        + "previewText=" + previewText
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any GarvidorDbMessage and reads it through its accessors, so an instance of another
    // subclass with the same values compares equal.
    if (o instanceof GarvidorDbMessage) {
      GarvidorDbMessage that = (GarvidorDbMessage) o;
      // Required fields are compared with a direct equals call because the constructor guarantees
      // they are non-null. Each nullable field counts as equal only when both sides are null or
      // both hold equal strings.
      return (this.id.equals(that.id()))
           && (this.uuid.equals(that.uuid()))
           && (this.type.equals(that.type()))
           && (this.sender == null ? that.sender() == null : this.sender.equals(that.sender()))
           && (this.body.equals(that.body()))
           && (this.received == null ? that.received() == null : this.received.equals(that.received()))
           && (this.receivedAck == null ? that.receivedAck() == null : this.receivedAck.equals(that.receivedAck()))
           && (this.read == null ? that.read() == null : this.read.equals(that.read()))
           && (this.readId == null ? that.readId() == null : this.readId.equals(that.readId()))
           && (this.readAck == null ? that.readAck() == null : this.readAck.equals(that.readAck()))
           && (this.serverSentTime.equals(that.serverSentTime()))
           && (this.recipient.equals(that.recipient()))
           && (this.state.equals(that.state()))
           && (this.subject == null ? that.subject() == null : this.subject.equals(that.subject()))
           && (this.previewText.equals(that.previewText()));
    }
    return false;
  }

  /**
   * Folds each field into h in declaration order: multiply by 1000003, then XOR the field's hash,
   * with a null field contributing 0. Starting from h = 1, the first step gives 1000003 XOR
   * id.hashCode(), and int overflow simply wraps. The fields are the same ones equals compares, so
   * two equal instances of this class hash alike. The multiply runs even for a null field, so
   * swapping values between two fields usually changes the result.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.uuid.hashCode();
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= (sender == null) ? 0 : this.sender.hashCode();
    h *= 1000003;
    h ^= this.body.hashCode();
    h *= 1000003;
    h ^= (received == null) ? 0 : this.received.hashCode();
    h *= 1000003;
    h ^= (receivedAck == null) ? 0 : this.receivedAck.hashCode();
    h *= 1000003;
    h ^= (read == null) ? 0 : this.read.hashCode();
    h *= 1000003;
    h ^= (readId == null) ? 0 : this.readId.hashCode();
    h *= 1000003;
    h ^= (readAck == null) ? 0 : this.readAck.hashCode();
    h *= 1000003;
    h ^= this.serverSentTime.hashCode();
    h *= 1000003;
    h ^= this.recipient.hashCode();
    h *= 1000003;
    h ^= this.state.hashCode();
    h *= 1000003;
    h ^= (subject == null) ? 0 : this.subject.hashCode();
    h *= 1000003;
    h ^= this.previewText.hashCode();
    return h;
  }

  /**
   * Mutable collector for the fields. Each setter overwrites the previous value and returns this,
   * so calls can be chained and repeated. Setters for required fields throw NullPointerException
   * at once on null, while nullable setters accept null and clear the field.
   */
  static final class Builder extends GarvidorDbMessage.Builder {
    private String id;
    private String uuid;
    private String type;
    private String sender;
    private String body;
    private String received;
    private String receivedAck;
    private String read;
    private String readId;
    private String readAck;
    private String serverSentTime;
    private String recipient;
    private String state;
    private String subject;
    private String previewText;
    /**
     * Every field starts null. GarvidorDbMessage.builder() uses this constructor and then presets
     * id and type.
     */
    Builder() {
    }
    @Override
    public GarvidorDbMessage.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder uuid(String uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder sender(String sender) {
      this.sender = sender;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder body(String body) {
      if (body == null) {
        throw new NullPointerException("Null body");
      }
      this.body = body;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder received(String received) {
      this.received = received;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder receivedAck(String receivedAck) {
      this.receivedAck = receivedAck;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder read(String read) {
      this.read = read;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder readId(String readId) {
      this.readId = readId;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder readAck(String readAck) {
      this.readAck = readAck;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder serverSentTime(String serverSentTime) {
      if (serverSentTime == null) {
        throw new NullPointerException("Null serverSentTime");
      }
      this.serverSentTime = serverSentTime;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder recipient(String recipient) {
      if (recipient == null) {
        throw new NullPointerException("Null recipient");
      }
      this.recipient = recipient;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder state(String state) {
      if (state == null) {
        throw new NullPointerException("Null state");
      }
      this.state = state;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder subject(String subject) {
      this.subject = subject;
      return this;
    }
    
    @Override
    public GarvidorDbMessage.Builder previewText(String previewText) {
      if (previewText == null) {
        throw new NullPointerException("Null previewText");
      }
      this.previewText = previewText;
      return this;
    }
    
    /**
     * The required setters already reject null, so a required field is null here only if its
     * setter was never called. All such names are gathered, each with a leading space, so
     * forgetting body and state gives "Missing required properties: body state". Nullable fields
     * are not checked and pass through as null.
     */
    @Override
    public GarvidorDbMessage build() {
      String missing = "";
      if (this.id == null) {
        missing += " id";
      }
      if (this.uuid == null) {
        missing += " uuid";
      }
      if (this.type == null) {
        missing += " type";
      }
      if (this.body == null) {
        missing += " body";
      }
      if (this.serverSentTime == null) {
        missing += " serverSentTime";
      }
      if (this.recipient == null) {
        missing += " recipient";
      }
      if (this.state == null) {
        missing += " state";
      }
      if (this.previewText == null) {
        missing += " previewText";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's fixed order; swapping two adjacent String
      // arguments would still compile but store values in the wrong fields.
      return new AutoValue_GarvidorDbMessage(
          this.id,
          this.uuid,
          this.type,
          this.sender,
          this.body,
          this.received,
          this.receivedAck,
          this.read,
          this.readId,
          this.readAck,
          this.serverSentTime,
          this.recipient,
          this.state,
          this.subject,
          this.previewText);
    }
  }

}
