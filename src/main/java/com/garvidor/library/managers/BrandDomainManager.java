/*
 * Keeps the current BrandDomain in memory and persists it under the storage key DOMAIN. get
 * answers from memory when it can and otherwise loads from storage, caching what it finds. set
 * skips the write when the value equals the cached one.
 */
package com.garvidor.library.managers;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.storage.IStorageManager;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class BrandDomainManager {

    private final IStorageManager storageManager;
    private BrandDomain brandDomain;

    public BrandDomainManager(@NonNull IStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public Single<BrandDomain> set(@NonNull BrandDomain brandDomain) {
        if (this.brandDomain != null && this.brandDomain.equals(brandDomain)) {
            return Single.defer(() -> Single.just(this.brandDomain));
        }

        // The cache is updated before the write completes, so get returns the new value even while
        // it is still being stored.
        this.brandDomain = brandDomain;
        return storageManager.put("DOMAIN", brandDomain)
                .map(aBoolean -> this.brandDomain)
                .subscribeOn(Schedulers.io());
    }

    public Maybe<BrandDomain> get() {
        if (brandDomain != null) {
            return Maybe.defer(() -> Maybe.just(this.brandDomain));
        } else {
            return storageManager.
                    get("DOMAIN", BrandDomain.class)
                    .doOnSuccess(brandDomain -> this.brandDomain = brandDomain)
                    .doOnComplete(() -> Timber.d("BrandDomainManager can't load BrandDomain from StorageManager."))
                    .subscribeOn(Schedulers.io());
        }
    }

    public Single<Boolean> clean() {
        return storageManager.remove("DOMAIN");
    }

}
