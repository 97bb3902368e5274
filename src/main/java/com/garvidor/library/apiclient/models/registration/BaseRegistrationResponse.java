/*
 * Registration details as returned by the API, read from JSON by Gson through the fields. Lombok
 * generates getters and toString.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.Getter;
import lombok.ToString;

@ToString @Getter
public class BaseRegistrationResponse {
    @Expose
    private Integer id;
    @Expose
    private String clientPlatform;
    @Expose
    private String sdkPublicKey;
    @Expose
    private String sdkVersion;
    @Expose
    private long createdAt;
    @Expose
    private Device device;
    @Expose
    private int countryDialingCode;
    @Expose
    private FkApp fkApp;

    public BaseRegistrationResponse(Integer id, String clientPlatform, String sdkPublicKey, String sdkVersion, long createdAt, Device device, int countryDialingCode, FkApp fkApp) {
        this.id = id;
        this.clientPlatform = clientPlatform;
        this.sdkPublicKey = sdkPublicKey;
        this.sdkVersion = sdkVersion;
        this.createdAt = createdAt;
        this.device = device;
        this.countryDialingCode = countryDialingCode;
        this.fkApp = fkApp;
    }
}
