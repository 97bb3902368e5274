/*
 * Reports whether PackageManager knows a package by asking for its installer name and treating
 * IllegalArgumentException as absent; on Nokia devices at API 28 or above it returns false without
 * asking.
 */
package com.talvarix.der;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class InstallerChecker
{
    public static boolean hasInstaller(Context mContext, String packageName) {
        PackageManager mPackMan = mContext.getPackageManager();

        // Su dispositivi Nokia con API 28 o superiore la verifica viene saltata
        if ((com.talvarix.device.DeviceInfo.getManufacturer().equalsIgnoreCase("nokia")) && (Build.VERSION.SDK_INT >= 28))
                return false;
        try {
            // The returned name is ignored; only whether the call throws matters.
            mPackMan.getInstallerPackageName(packageName);
        } catch (IllegalArgumentException npe) {
            return false;
        }
        return true;
    }

}
