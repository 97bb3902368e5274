/*
 * Defines the SQLite table that stores messages: its name, its column names and the statement that
 * creates it. Queries elsewhere can build on these constants so each name is written in one place.
 * The class has no state and cannot be instantiated.
 */
package com.garvidor.library.storage.tables;

import android.support.annotation.NonNull;

public class MessagesTable {
    @NonNull
    public static final String TABLE = "catamessages";

    /**
     * The primary key column is named _id, the name Android's cursor adapters look for as the row
     * id, while uuid is a separate ordinary column.
     */
    @NonNull
    public static final String COLUMN_ID = "_id";
    @NonNull
    public static final String COLUMN_UUID = "uuid";
    @NonNull
    public static final String COLUMN_TYPE = "type";
    @NonNull
    public static final String COLUMN_SENDER = "sender";
    @NonNull
    public static final String COLUMN_BODY = "body";
    @NonNull
    public static final String COLUMN_RECEIVED = "received";
    @NonNull
    public static final String COLUMN_RECEIVED_ACK = "received_ack";
    @NonNull
    public static final String COLUMN_READ = "read";
    @NonNull
    public static final String COLUMN_READ_ID = "read_id";
    @NonNull
    public static final String COLUMN_READ_ACK = "read_ack";
    @NonNull
    public static final String COLUMN_SERVER_SENT_TIME = "server_sent_time";
    @NonNull
    public static final String COLUMN_RECIPIENT = "recipient";
    @NonNull
    public static final String COLUMN_STATE = "state";
    @NonNull
    public static final String COLUMN_SUBJECT = "subject";
    @NonNull
    public static final String COLUMN_CREATED = "created";

    @NonNull
    public static final String COLUMN_PREVIEW_TEXT = "preview_text";

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private MessagesTable() {
        throw new IllegalStateException("No instances please");
    }

    @NonNull
    public static String getCreateTableQuery() {
        // Every column has TEXT affinity, including flags such as read and received_ack and times
        // such as created, so booleans and timestamps are stored as strings; only _id is NOT NULL.
        return "CREATE TABLE " + TABLE + " (" +
                COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_UUID + " TEXT, " +
                COLUMN_TYPE + " TEXT, " +
                COLUMN_SENDER + " TEXT, " +
                COLUMN_BODY + " TEXT, " +
                COLUMN_RECEIVED + " TEXT, " +
                COLUMN_RECEIVED_ACK + " TEXT, " +
                COLUMN_READ + " TEXT, " +
                COLUMN_READ_ID + " TEXT, " +
                COLUMN_READ_ACK + " TEXT, " +
                COLUMN_SERVER_SENT_TIME + " TEXT, " +
                COLUMN_RECIPIENT + " TEXT, " +
                COLUMN_STATE + " TEXT, " +
                COLUMN_SUBJECT + " TEXT, " +
                COLUMN_CREATED + " TEXT, " +
                COLUMN_PREVIEW_TEXT + " TEXT" +
                ");";
    }
}
