/*
 * Loads and stores the single User under User.KEY through IStorageManager. setUser and
 * removeAccessToken write the whole object back, and clear removes it.
 */
package com.garvidor.library.managers;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.storage.IStorageManager;

import io.reactivex.Maybe;
import io.reactivex.Single;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The stored user: credentials, OAuth2 settings and push token.
 */
@Singleton
public class UserManager {
    private final IStorageManager storageManager;

    @Inject
    public UserManager(IStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public Maybe<User> getUser() {
        return storageManager.get(User.KEY, User.class);
    }

    public Single<User> setUser(User user) {
        // Returns the User that was passed in, not a value from storage, once the put succeeds.
        return storageManager.put(User.KEY, user).map(stored -> user);
    }

    /**
     * Drops the stored access token so the next start registers again.
     */
    public Single<User> removeAccessToken() {
        return getUser()
                .toSingle()
                .flatMap(user -> {
                    // A user with no OAuth2 settings is saved back unchanged.
                    if (user.getOAuth2Settings() != null) {
                        // Changes the loaded object in place before it is written back.
                        user.getOAuth2Settings().setAccessToken(null);
                    }
                    return setUser(user);
                });
    }

    public Single<Boolean> clear() {
        return storageManager.remove(User.KEY);
    }
}
