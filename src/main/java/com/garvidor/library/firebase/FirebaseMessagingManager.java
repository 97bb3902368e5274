/*
 * Supplies the Firebase Cloud Messaging registration token as an RxJava Single and keeps it in
 * memory after the first success. getToken answers from the cached field when it holds text.
 * Otherwise it asks getFirebaseInstanceToken, which checks Google Play services first and turns an
 * unavailable state into an InvalidLibraryException carrying a numeric code. The result from
 * Firebase's Task callback is moved to the io scheduler before it is stored.
 */
package com.garvidor.library.firebase;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garvidor.library.exceptions.InvalidLibraryException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.util.Strings;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FirebaseMessagingManager {

    /**
     * Cached token; null, empty and whitespace-only values all count as absent and cause a fresh
     * fetch.
     */
    private String fcmToken;
    private Context context;

    /**
     * Lets a caller seed or replace the cache; setting null or a blank string makes the next
     * getToken fetch again.
     */
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    @Inject
    public FirebaseMessagingManager(Context context) {
        this.context = context;
    }

    /**
     * Provides FCM token generation and caching.<br/>
     * Caches the token after the first successful retrieval.
     * @return a Single that returns the FCM token or an error
     */
    public Single<String> getToken() {
        if (Strings.isEmptyOrWhitespace(fcmToken)) {
            return getFirebaseInstanceToken()
                    .observeOn(Schedulers.io())
                    .doOnSuccess(fcmToken -> this.fcmToken = fcmToken);
        } else {
            // The field is read when the Single is subscribed, not when getToken is called.
            return Single.defer(() -> Single.just(fcmToken));
        }
    }

    @NonNull
    private Single<String> getFirebaseInstanceToken() {
        GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        int result = mGoogleApiAvailability.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return Single.create(e -> FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            e.onSuccess(task.getResult().getToken());
                        } else {
                            e.onError(task.getException());
                        }
                    }));
        } else if (mGoogleApiAvailability.isUserResolvableError(result)) {
            // Maps the Google Play services error to an InvalidLibraryException code
            switch (result) {
                // Only user-resolvable results reach this switch, so SERVICE_DISABLED yields code
                // 22 and any other resolvable result yields 23; a result that is not resolvable
                // yields 24 below.
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    return Single.error(new InvalidLibraryException(21));
                case ConnectionResult.SERVICE_DISABLED:
                    return Single.error(new InvalidLibraryException(22));
                case ConnectionResult.SERVICE_INVALID:
                    return Single.error(new InvalidLibraryException(25));
                default:
                    return Single.error(new InvalidLibraryException(23));
            }
        }
        else {
            return Single.error(new InvalidLibraryException(24));
        }
    }
}
