/*
 * Builds device identifiers. The first is a signature made of brand, model and OS release cut to
 * 40 characters, followed by two location codes and a four-letter tag chosen by RootDetector's
 * environment level. The second is a hash from AlgCli.SHA1S of the Android ID, with the IMEI
 * appended when stored state and telephony checks allow it. Small helpers delete stored images and
 * read the automatic-time setting.
 */
package com.talvarix.device;

import android.content.ContextWrapper;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talvarix.der.RootDetector;
import com.talvarix.location.LocationCodes;
import com.talvarix.fingerprint3.SecureStorage;
import com.talvarix.fingerprint3.StorageKey;

import eu.fennonex.secure.android.interfaces.base.AlgCli;

public class DeviceInfo {
    private static String getBrand() {
        try {
            // Adding "" turns a null field into the text "null" instead of null.
            return Build.BRAND + "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getManufacturer() {
        try {
            return Build.MANUFACTURER + "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getModel() {
        try {
            return Build.MODEL + "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String getOsVersion() {
        try {
            return Build.VERSION.RELEASE + "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceSignature(ContextWrapper contextWrapper) {
        // Underscores become hyphens so that "_" only separates fields. For example, brand
        // "Acme_X", model "M_1" and release "9" give "Acme-X_M-1_Android9".
        String device = getBrand().replace("_", "-") + "_" + getModel().replace("_", "-") + "_Android" + getOsVersion();
        int maxLength = 40;
        // Longer strings are cut to their first 40 characters, one trailing character per pass.
        // For example, a length of 45 takes 5 passes.
        if (device.length() > maxLength) {
            int toRemove = device.length() - maxLength;
            for (int i = 0; i < toRemove; i ++) {
                device = device.substring(0, device.length() - 1);
            }
        }
        String vDSIPreSign;
        // Running this call also runs every environment check and resets RootDetector's log.
        // Values outside 1 to 4 share the tag used for 0.
        switch(getSecurityLevel(contextWrapper)) {
            case(0):
            default:
                vDSIPreSign = "GYqz";
                break;
            case(1):
                vDSIPreSign = "DNry";
                break;
            case(2):
                vDSIPreSign = "HAsx";
                break;
            case(3):
                vDSIPreSign = "DOtv";
                break;
            case(4):
                vDSIPreSign = "HCuw";
                break;
        }
        // Result format is device@@latitudeCode_tag_longitudeCode.
        return device + "@@" + LocationCodes.getInstance(contextWrapper).getLatitudeCode() + "_" + vDSIPreSign + "_" + LocationCodes.getInstance(contextWrapper).getLongitudeCode();
    }

    public static int getSecurityLevel (ContextWrapper contextWrapper) {
        return RootDetector.checkEnvironment(contextWrapper);
    }

    public static String getDeviceIdHash(ContextWrapper contextWrapperCompat) {
        String androidIdSeed = Settings.Secure.getString(contextWrapperCompat.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The IMEI is used only when no refresh is needed and hasInvalidDeviceIds is false. In
        // that branch a null IMEI resets the seed to empty.
        if (!needsFingerprintRefresh(contextWrapperCompat) && !hasInvalidDeviceIds(contextWrapperCompat)) {
            String imeiSeed = ((TelephonyManager) contextWrapperCompat.getSystemService("phone")).getDeviceId();
            if (imeiSeed == null) {
                androidIdSeed = "";
            } else if (androidIdSeed == null) {
                androidIdSeed = "" + imeiSeed;
            } else {
                androidIdSeed += imeiSeed;
            }
        }
        // A null Android ID becomes empty so the hash input is never null.
        if (androidIdSeed == null) {
            androidIdSeed = "";
        }
        return AlgCli.SHA1S(androidIdSeed);
    }

    public static boolean needsFingerprintRefresh(ContextWrapper contextWrapper) {
        // Without active mobile banking a refresh is always needed. With it, a refresh is needed
        // only when a non-blank NEW_FP value is stored.
        if (!SecureStorage.hasMobileBankingActiveFor(contextWrapper)) {
            return true;
        }
        String fingerprint = new SecureStorage(contextWrapper).readSetting(StorageKey.NEW_FP);
        if (fingerprint == null || fingerprint.trim().equalsIgnoreCase("")) {
            return false;
        }
        return true;
    }

    public static boolean hasInvalidDeviceIds(ContextWrapper contextWrapper) {
        TelephonyManager tm = (TelephonyManager) contextWrapper.getSystemService("phone");
        // A null device ID counts as invalid. Before API 23 the method returns false after this
        // test.
        if (tm.getDeviceId() == null) {
            return true;
        }
        int imeiNumbers = 0;
        // Counts slots 0 to 2 that report an ID, using getImei on API 26 and later and
        // getDeviceId(int) on 23 to 25. Only a count of exactly 1 is valid, so a phone reporting
        // two IMEIs gives true.
        for (int i = 0; i < 3; i ++) {
            if (Build.VERSION.SDK_INT >= 23) {
                if ((Build.VERSION.SDK_INT >= 26 ? tm.getImei(i) : tm.getDeviceId(i)) != null) {
                    imeiNumbers ++;
                }
            } else {
                return false;
            }
        }
        if (imeiNumbers != 1) {
            return true;
        }
        return false;
    }

    public static void deleteFingerprintImages(ContextWrapper context) {
        StorageKey[] values = StorageKey.values();
        for (StorageKey key : values) {
            try {
                // Deletes "<key value>.png" for each StorageKey. A failure on one file doesn't
                // stop the others.
                context.deleteFile(key.getValue() + ".png");
            } catch (Exception e) {
            }
        }
    }

    public static boolean isAutoTimeEnabled(ContextWrapper contextWrapper) {
        // A missing setting defaults to 0 and counts as off.
        if (Settings.Global.getInt(contextWrapper.getContentResolver(), "auto_time", 0) == 1) {
            return true;
        }
        return false;
    }
}
