/*
 * Keeps messages and their attached files in two SQLite tables through SQLiteOpenHelper. Every
 * operation is wrapped lazily in an RxJava type and runs on the subscribing thread. Queries go
 * through list(), which maps each cursor row; messages() adds the message table and the
 * server-sent-time order. Deleting a message also removes its file rows, and the update methods
 * share updateValue, which emits the uuid or NOT_FOUND.
 */
package com.garvidor.library.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.storage.tables.GarvidorFileTable;
import com.garvidor.library.storage.tables.MessagesTable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * SQLite storage of the messages (MessagesTable) and their files (GarvidorFileTable). The
 * operations run on the thread that subscribes.
 */
@Singleton
public class GarvidorDatabase extends SQLiteOpenHelper implements IGarvidorDatabase {
    /**
     * The database file name, shared by every instance since the class is a singleton.
     */
    static final String NAME = "garvidor.db";
    private static final int VERSION = 1;
    /**
     * Emitted by updateValue when no message row matched the uuid.
     */
    private static final String NOT_FOUND = "-1";

    @Inject
    public GarvidorDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and creates both tables.
        db.execSQL(MessagesTable.getCreateTableQuery());
        db.execSQL(GarvidorFileTable.getCreateTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Results are ordered by server sent time, ascending by SQL default, so the oldest message
     * comes first.
     */
    private List<GarvidorDbMessage> messages(String selection, String... args) {
        return list(MessagesTable.TABLE, GarvidorDbMessage.mapper(), selection, MessagesTable.COLUMN_SERVER_SENT_TIME, args);
    }

    /**
     * Passing null columns selects every column; a null orderBy leaves the row order to SQLite.
     * The cursor is closed by try-with-resources even when mapping throws.
     */
    private <T> List<T> list(String table, Function<Cursor, T> mapper, String selection, String orderBy, String... args) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                result.add(mapper.apply(cursor));
            }
        } catch (Exception e) {
            // RxJava's Function.apply declares Exception, so checked exceptions are wrapped, while
            // runtime ones pass through unchanged to the fromCallable caller.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        return result;
    }

    private static <T> T first(List<T> list) {
        // Returning null inside Maybe.fromCallable makes the Maybe complete empty, which is how
        // "no such row" is reported.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Maybe<GarvidorDbMessage> get(String uuid) {
        // An unknown uuid gives an empty Maybe, not an error.
        return Maybe.fromCallable(() -> first(messages(MessagesTable.COLUMN_UUID + " = ?", uuid)));
    }

    @Override
    public Single<List<GarvidorDbMessage>> getAll(String recipient) {
        return Single.fromCallable(() -> messages(MessagesTable.COLUMN_RECIPIENT + " = ?", recipient));
    }

    @Override
    public Observable<List<GarvidorDbMessage>> getByState(String state) {
        // Emits one list and completes; it runs the query once per subscription and does not watch
        // the table.
        return Observable.fromCallable(() -> messages(MessagesTable.COLUMN_STATE + " = ?", state));
    }

    @Override
    public Observable<List<GarvidorDbMessage>> getReadButUnAckedMessages() {
        // Picks messages that have a read time but no read acknowledgement yet; both columns are
        // tested for SQL NULL.
        return Observable.fromCallable(() -> messages(MessagesTable.COLUMN_READ + " IS NOT NULL AND " + MessagesTable.COLUMN_READ_ACK + " IS NULL"));
    }

    @Override
    public Maybe<GarvidorFile> getFileByMessageId(String messageId) {
        // With no order given, if several file rows share the message id, whichever SQLite returns
        // first is used.
        return Maybe.fromCallable(() -> first(list(GarvidorFileTable.TABLE, GarvidorFile.mapper(), GarvidorFileTable.COLUMN_MESSAGE_ID + " = ?", null, messageId)));
    }

    @Override
    public Single<Long> insertOrUpdateFile(GarvidorFile file) {
        // CONFLICT_REPLACE replaces a row that collides on a unique key. The Long is the row id,
        // or -1 when the insert fails.
        return Single.fromCallable(() -> getWritableDatabase().insertWithOnConflict(GarvidorFileTable.TABLE, null, file.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE));
    }

    @Override
    public Single<Long> put(GarvidorDbMessage message) {
        return Single.fromCallable(() -> getWritableDatabase().insertWithOnConflict(MessagesTable.TABLE, null, message.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE));
    }

    @Override
    public Single<Integer> delete(String uuid) {
        return Single.fromCallable(() -> {
            SQLiteDatabase db = getWritableDatabase();
            // The message's file rows are deleted before the message itself. The returned count
            // covers message rows only, for example 1 when the uuid existed and 0 when it did not.
            db.delete(GarvidorFileTable.TABLE, GarvidorFileTable.COLUMN_MESSAGE_ID + " = ?", new String[]{uuid});
            return db.delete(MessagesTable.TABLE, MessagesTable.COLUMN_UUID + " = ?", new String[]{uuid});
        });
    }

    @Override
    public Single<Boolean> exists(String uuid) {
        return Single.fromCallable(() -> {
            try (Cursor cursor = getReadableDatabase().query(MessagesTable.TABLE, new String[]{MessagesTable.COLUMN_UUID},
                    MessagesTable.COLUMN_UUID + " = ?", new String[]{uuid}, null, null, null)) {
                // Only the uuid column is fetched, since only the row count matters.
                return cursor.getCount() > 0;
            }
        });
    }

    @Override
    public Single<String> updateReadTime(String uuid, String readTime) {
        return updateValue(uuid, MessagesTable.COLUMN_READ, readTime);
    }

    @Override
    public Single<String> updateReadAck(String uuid, String readAck) {
        return updateValue(uuid, MessagesTable.COLUMN_READ_ACK, readAck);
    }

    @Override
    public Single<String> updateReceivedAck(String uuid, String receivedAck) {
        return updateValue(uuid, MessagesTable.COLUMN_RECEIVED_ACK, receivedAck);
    }

    @Override
    public Single<String> updateState(String uuid, String state) {
        return updateValue(uuid, MessagesTable.COLUMN_STATE, state);
    }

    @Override
    public Single<String> updateValue(String uuid, String column, String value) {
        return Single.fromCallable(() -> {
            ContentValues values = new ContentValues();
            values.put(column, value);
            // A null uuid is bound as the empty string, so it can only match a row whose uuid is
            // empty.
            int rows = getWritableDatabase().update(MessagesTable.TABLE, values, MessagesTable.COLUMN_UUID + " = ?", new String[]{uuid == null ? "" : uuid});
            // For example, updating uuid "abc" that exists emits "abc"; if no row has that uuid,
            // it emits "-1".
            return rows > 0 ? uuid : NOT_FOUND;
        });
    }

    @Override
    public Completable flush() {
        return Completable.fromAction(() -> {
            SQLiteDatabase db = getWritableDatabase();
            // Removes every row of both tables, file rows first, and keeps the schema.
            db.delete(GarvidorFileTable.TABLE, null, null);
            db.delete(MessagesTable.TABLE, null, null);
        });
    }
}
