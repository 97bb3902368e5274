/*
 * Holds build values given once at construction and combines them with a manufacturer passed per
 * call into a Device for the Garvidor API. The os.version system property is read on each get
 * call, not stored.
 */
package com.garvidor.library.util;

import android.support.annotation.NonNull;

import com.garvidor.library.apiclient.models.registration.Device;

public class DeviceProvider {

    private final String sdk;
    private final String product;
    private final String model;
    private final String device;
    private final String version;

    public DeviceProvider(String sdk, String product, String model, String device, String version) {
        this.sdk = sdk;
        this.product = product;
        this.model = model;
        this.device = device;
        this.version = version;
    }

    /**
     * @param manufacturer device manufacturer value
     * @return Device representing metadata about device state for Garvidor API
     */
    @NonNull
    public Device get(String manufacturer) {
        // The argument order differs from the field order: manufacturer and os.version come
        // between model and device, and version is last.
        return new Device(sdk, product, model, manufacturer, System.getProperty("os.version"), device, version);
    }
}
