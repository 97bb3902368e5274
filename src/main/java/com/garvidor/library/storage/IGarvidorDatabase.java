package com.garvidor.library.storage;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.storage.models.GarvidorDbMessage;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The stored messages and their files. Messages are looked up by uuid; the update methods emit
 * the uuid of the updated message, or "-1" when no message has it.
 */
public interface IGarvidorDatabase {
    Maybe<GarvidorDbMessage> get(String uuid);

    Single<List<GarvidorDbMessage>> getAll(String recipient);

    Observable<List<GarvidorDbMessage>> getByState(String state);

    Observable<List<GarvidorDbMessage>> getReadButUnAckedMessages();

    Maybe<GarvidorFile> getFileByMessageId(String messageId);

    Single<Long> insertOrUpdateFile(GarvidorFile file);

    Single<Long> put(GarvidorDbMessage message);

    Single<Integer> delete(String uuid);

    Single<Boolean> exists(String uuid);

    Single<String> updateReadTime(String uuid, String readTime);

    Single<String> updateReadAck(String uuid, String readAck);

    Single<String> updateReceivedAck(String uuid, String receivedAck);

    Single<String> updateState(String uuid, String state);

    Single<String> updateValue(String uuid, String column, String value);

    Completable flush();
}
