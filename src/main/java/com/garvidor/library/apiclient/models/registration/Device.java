/*
 * Describes the sending device as seven strings. Lombok generates getters, toString and a
 * constructor that takes all fields.
 */
package com.garvidor.library.apiclient.models.registration;

import com.google.gson.annotations.Expose;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The device a registration is made from.
 */
@ToString @Getter @AllArgsConstructor
public class Device {
    /**
     * The generated constructor takes the fields in declaration order, so reordering these fields
     * reorders its parameters.
     */
    @Expose
    private String sdk;
    @Expose
    private String product;
    @Expose
    private String model;
    @Expose
    private String manufacturer;
    @Expose
    private String osVersion;
    @Expose
    private String device;
    @Expose
    private String version;
}
