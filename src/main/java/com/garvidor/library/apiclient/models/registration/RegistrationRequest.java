package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What the app sends to register a user's device with the messaging API.
 */
@Getter @AllArgsConstructor
@ToString(exclude = "password")
public class RegistrationRequest {
    @Expose
    private String identifier;
    @Expose
    private String password;
    @Expose
    private Device device;
    @Expose
    private String sdkVersion;
    @Expose
    private String clientPlatform;
}
