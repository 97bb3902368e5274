/*
 * Holds the table name, column names and CREATE TABLE statement for a SQLite table of file
 * records, each tied to a message through the message_id column.
 */
package com.garvidor.library.storage.tables;

import android.support.annotation.NonNull;

public class GarvidorFileTable {

    public static final String TABLE = "garvidor_files";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_LOCAL_URI = "local_uri";
    public static final String COLUMN_REMOTE_URI = "remote_uri";
    public static final String COLUMN_THUMBNAIL_URI = "thumbnail_uri";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_HASH = "hash";
    public static final String COLUMN_STATE = "state";


    /**
     * Throwing here also blocks instances created through reflection; every member is static, so
     * no instance is ever needed.
     */
    private GarvidorFileTable() {
        throw new IllegalStateException("No instances please");
    }

    @NonNull
    public static String getCreateTableQuery() {
        // The id column is the text primary key and state is the only INTEGER column; size and
        // hash have TEXT affinity, so SQLite stores a number written to them as text.
        return "CREATE TABLE " + TABLE + " (" +
                COLUMN_ID + " TEXT NOT NULL PRIMARY KEY, " +
                COLUMN_MESSAGE_ID + " TEXT," +
                COLUMN_FILENAME + " TEXT," +
                COLUMN_LOCAL_URI + " TEXT," +
                COLUMN_REMOTE_URI + " TEXT," +
                COLUMN_THUMBNAIL_URI + " TEXT," +
                COLUMN_TYPE + " TEXT," +
                COLUMN_SIZE + " TEXT," +
                COLUMN_HASH + " TEXT," +
                COLUMN_STATE + " INTEGER" +
                ");";
    }
}
