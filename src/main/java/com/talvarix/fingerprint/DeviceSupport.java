package com.talvarix.fingerprint;

import android.os.Build;

/**
 * Utility class for verifying that the android SDK is compatible with fingerprint authentication.
 */
public class DeviceSupport {
    public static boolean isMarshmallowOrLater() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return true;
    }
}
