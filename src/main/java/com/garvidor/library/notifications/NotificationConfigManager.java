/*
 * Gives the Notification stored under Notification.KEY through IStorageManager. When nothing is
 * stored, it falls back to a newly built default Notification, so the Single emits a value instead
 * of completing empty.
 */
package com.garvidor.library.notifications;

import com.garvidor.library.storage.IStorageManager;

import io.reactivex.Single;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The notification look the app stored with setPush(), or the default one.
 */
@Singleton
public class NotificationConfigManager {
    private final IStorageManager storageManager;

    @Inject
    public NotificationConfigManager(IStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public Single<Notification> getNotification() {
        // switchIfEmpty turns the Maybe into a Single. fromCallable builds the default lazily, on
        // each subscription that finds no stored value.
        return storageManager.get(Notification.KEY, Notification.class)
                .switchIfEmpty(Single.fromCallable(() -> Notification.builder().build()));
    }
}
