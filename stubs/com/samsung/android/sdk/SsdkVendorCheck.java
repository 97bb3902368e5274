// Stand-in for the Samsung Pass SDK (not served by any registry here): tells a Samsung device
// by its manufacturer. Called members only.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {
    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
