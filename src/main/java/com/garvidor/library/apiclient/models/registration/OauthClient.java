/*
 * Holds an OAuth2 client id and secret, the two values IApiClient.getAccessToken takes.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.Getter;
import lombok.ToString;

@ToString @Getter
public class OauthClient {
    @Expose
    private String clientId;
    /**
     * toString here includes the secret.
     */
    @Expose
    private String clientSecret;

    public OauthClient(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
