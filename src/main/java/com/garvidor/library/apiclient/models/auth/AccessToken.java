package com.garvidor.library.apiclient.models.auth;

import com.google.gson.annotations.Expose;

import lombok.Data;

/**
 * An OAuth2 access token and when it expires (epoch milliseconds).
 */
@Data
public class AccessToken {
    @Expose
    private String token;
    @Expose
    private long expireAt;

    public AccessToken(String token, long expireAt) {
        this.token = token;
        this.expireAt = expireAt;
    }
}
