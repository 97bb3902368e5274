package com.garvidor.library.interfaces;

/**
 * Receives the result of an asynchronous library call.
 */
public interface Callback<T> {
    void success(T result);

    void failure(Throwable throwable);
}
