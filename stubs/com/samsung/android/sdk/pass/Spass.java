// Stand-in for the Samsung Pass SDK (not served by any registry here): initialises on a Samsung
// device and reports whether the fingerprint feature is there. A run sets the hardware with
// fingerprintHardware. Called members only.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    /** Whether the device has the fingerprint sensor (a device property; a run may change it). */
    public static boolean fingerprintHardware = true;

    private boolean initialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException("Not a Samsung device", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        if (!initialized) {
            throw new IllegalStateException("Spass not initialized");
        }
        return feature == DEVICE_FINGERPRINT && fingerprintHardware;
    }
}
