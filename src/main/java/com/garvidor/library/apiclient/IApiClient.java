/*
 * Declares the four HTTP calls the library makes: register a device, get an OAuth2 access token,
 * update the push token and upload a file. Each call is asynchronous and returns an RxJava type.
 */
package com.garvidor.library.apiclient;

import android.content.Context;
import android.net.Uri;

import com.garvidor.library.apiclient.models.UploadResponse;
import com.garvidor.library.apiclient.models.auth.AccessToken;
import com.garvidor.library.apiclient.models.registration.RegistrationRequest;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

/**
 * The messaging HTTP API: registration, OAuth2 token, push token and file upload.
 */
public interface IApiClient {
    /**
     * The app key identifies the app making the registration.
     */
    Single<RegistrationResponse> register(String appKey, RegistrationRequest request);

    Single<AccessToken> getAccessToken(String clientId, String clientSecret);

    /**
     * A Completable only completes or fails; it carries no response value.
     */
    Completable updatePushToken(String accessToken, int registrationId, String pushToken);

    /**
     * The Context is needed to read the content URI before it is sent.
     */
    Maybe<UploadResponse> upload(Context context, String accessToken, Uri uri);
}
