package com.garvidor.library.storage;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * Key-value storage for the library's settings and objects.
 */
public interface IStorageManager {
    <T> Maybe<T> get(String key, Class<T> type);

    Single<Boolean> put(String key, Object value);

    Single<Boolean> remove(String key);

    Completable flush();
}
