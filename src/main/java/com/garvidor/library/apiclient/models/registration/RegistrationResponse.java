/*
 * Registration reply model that adds the OAuth client credentials and the "_links" block to the
 * fields held by BaseRegistrationResponse; Lombok generates getters and toString, and Gson handles
 * only the @Expose fields.
 */
package com.garvidor.library.apiclient.models.registration;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.common.Links;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.ToString;

@ToString @Getter
public class RegistrationResponse extends BaseRegistrationResponse {
    @Expose
    private OauthClient oauthClient;
    @Expose @SerializedName("_links")
    private Links links;

    /**
     * Shared registration fields go to the base class; oauthClient must be non-null because
     * OAuth2Settings reads its client id and secret directly.
     */
    public RegistrationResponse(Integer id, String clientPlatform, String sdkPublicKey, String sdkVersion, long createdAt, Device device, int countryDialingCode, @NonNull FkApp fkApp, @NonNull OauthClient oauthClient, Links links) {
        super(id, clientPlatform, sdkPublicKey, sdkVersion, createdAt, device, countryDialingCode, fkApp);
        this.oauthClient = oauthClient;
        this.links = links;
    }
}
