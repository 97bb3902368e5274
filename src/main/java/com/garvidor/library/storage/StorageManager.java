/*
 * Keeps key-value data in a private SharedPreferences file, with each value serialized to JSON by
 * one Gson instance. get deserializes into the requested class. put, remove and flush write
 * synchronously with commit. Each operation runs lazily when subscribed.
 */
package com.garvidor.library.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stores each value as JSON in the library's own preferences file. The operations run on the
 * thread that subscribes.
 */
@Singleton
public class StorageManager implements IStorageManager {
    /**
     * The name of the preferences file, which is separate from the app's default preferences.
     */
    static final String PREFERENCES = "garvidor_storage";

    private final SharedPreferences preferences;
    /**
     * The adapter is registered for the type hierarchy because actual Uri objects are subclasses
     * of the abstract Uri.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter())
            .create();

    @Inject
    public StorageManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public <T> Maybe<T> get(String key, Class<T> type) {
        return Maybe.fromCallable(() -> {
            String json = preferences.getString(key, null);
            // A key that was never stored gives null, so the Maybe completes empty. A stored null
            // is written as "null", which Gson reads back as null and also gives empty.
            return json == null ? null : gson.fromJson(json, type);
        });
    }

    @Override
    public Single<Boolean> put(String key, Object value) {
        // commit writes synchronously and emits whether the write reached disk.
        return Single.fromCallable(() -> preferences.edit().putString(key, gson.toJson(value)).commit());
    }

    @Override
    public Single<Boolean> remove(String key) {
        return Single.fromCallable(() -> preferences.edit().remove(key).commit());
    }

    @Override
    public Completable flush() {
        // Clears every key of this preferences file only; commit's result is not reported.
        return Completable.fromAction(() -> preferences.edit().clear().commit());
    }

    private static class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            // Writes a null Uri as a JSON null, so it reads back as null.
            if (value == null) {
                out.nullValue();
            } else {
                // A Uri is stored as its string form and restored with Uri.parse, as a round trip
                // through toString.
                out.value(value.toString());
            }
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }
}
