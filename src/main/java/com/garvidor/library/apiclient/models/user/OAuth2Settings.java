/*
 * Holds a user's OAuth2 client id, secret, creation timestamp and optional access token, with Gson
 * reading the @Expose fields and Lombok @Data supplying accessors, equals and hashCode. It can be
 * built from raw values, with or without a token, or straight from a RegistrationResponse.
 */
package com.garvidor.library.apiclient.models.user;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.auth.AccessToken;
import com.garvidor.library.apiclient.models.registration.RegistrationResponse;
import com.google.gson.annotations.Expose;

import lombok.Data;

@Data
public class OAuth2Settings {
    public static final String KEY = "OAUTH2";

    @Expose
    private String clientId;
    @Expose
    private String clientSecret;
    @Expose
    private long timestamp;
    @Expose
    private AccessToken accessToken;

    /**
     * Leaves accessToken null; the four-argument constructor chains here and then sets it.
     */
    public OAuth2Settings(String clientId, String clientSecret, long timestamp) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.timestamp = timestamp;
    }

    public OAuth2Settings(String clientId, String clientSecret, long timestamp, AccessToken accessToken) {
        this(clientId, clientSecret, timestamp);
        this.accessToken = accessToken;
    }

    /**
     * Copies the credentials of the response's OAuth client and uses its creation time as the
     * timestamp; the token stays null until set, so User.getAccessToken returns null for these
     * settings.
     */
    public OAuth2Settings(@NonNull RegistrationResponse response) {
        this.clientId = response.getOauthClient().getClientId();
        this.clientSecret = response.getOauthClient().getClientSecret();
        this.timestamp = response.getCreatedAt();
    }
}
