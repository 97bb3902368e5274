/*
 * Stores string values in a private SharedPreferences file, encrypted with the device fingerprint
 * from Discoverer. Creating the singleton runs a one-time migration: if the stored version marker
 * is ZERO or absent, every string entry is decrypted with SecurityHelperZero and re-encrypted with
 * SecurityHelperWrapper. Entries that fail either step are removed. Then the marker is set to ONE.
 * Writes that fail to encrypt are logged and dropped, and reads return an empty string for absent,
 * empty or undecryptable values. The shared reader and editor are guarded by the instance lock.
 */
package it.reply.pay.prsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import it.reply.pay.prsdk.helpers.SecurityHelperWrapper;
import it.reply.pay.prsdk.helpers.SecurityHelperZero;
import it.reply.pay.prsdk.util.CustomLogger;

import java.util.Map;

/**
 * Managing data inside {@link SharedPreferences}
 */
public class PreferencesHelper {
    private static final String TAG = "PreferencesHelper";
    private static final String MY_PREFERENCES = "mhy_preference";
    private static final String VERSION = "version";

    private SharedPreferences prefsReader;
    private SharedPreferences.Editor prefsEditor;
    private static PreferencesHelper instance;
    private Discoverer discoverer;
    /**
     * This is the marker that clear writes back, so it must name the format that putString now
     * produces.
     */
    private Version current = Version.ONE;

    private PreferencesHelper(Context context) {
        init(context);
    }

    /**
     * @param context Context of current layer
     * @return a helper to store and retrieve data inside {@link SharedPreferences}
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null)
            instance = new PreferencesHelper(context);
        return instance;
    }

    private synchronized void init(Context context) {
        prefsReader = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        prefsEditor = prefsReader.edit();
        discoverer = Discoverer.getInstance(context);
        onVersionUpdate();
    }

    private void onVersionUpdate() {
        synchronized (this) {
            // A missing marker is read as ZERO, so a file without the marker goes through
            // migration. valueOf throws if the stored name is not a Version constant.
            Version stored = Version.valueOf(prefsReader.getString(VERSION, Version.ZERO.name()));
            switch (stored) {
                case ZERO:
                    Map<String, ?> map = prefsReader.getAll();
                    for (String key : map.keySet()) {
                        // The marker's own value is a plain enum name, not ciphertext, so it is
                        // skipped.
                        if(!VERSION.equals(key)) {
                            Object elem = map.get(key);
                            // Non-string entries are left as they are.
                            if (elem instanceof String) {
                                try {
                                    String decrypted = SecurityHelperZero.decrypt(discoverer.getFingerPrintDevice(), (String) elem);
                                    String encrypted = SecurityHelperWrapper.encrypt(discoverer.getFingerPrintDevice(), decrypted);
                                    prefsEditor.putString(key, encrypted);
                                    prefsEditor.apply();
                                } catch (Exception e) {
                                    // An entry that cannot be converted is deleted rather than
                                    // left in the old format.
                                    prefsEditor.remove(key);
                                    prefsEditor.apply();
                                }
                            }
                        }
                    }
                    // The marker is written only after every entry is handled, so later starts
                    // skip the migration.
                    prefsEditor.putString(VERSION, Version.ONE.name());
                    prefsEditor.apply();
                    break;
            }
        }
    }

    synchronized void putString(String what, String value) {
        try {
            String cipherString = SecurityHelperWrapper.encrypt(discoverer.getFingerPrintDevice(), value);
            prefsEditor.putString(what, cipherString);
            prefsEditor.apply();
        } catch (Exception e) {
            CustomLogger.e(TAG, "put cipher string exception" + e.getMessage() +
                    e.getCause());
        }
    }

    synchronized String getString(String what) {
        String cipherString = prefsReader.getString(what, "");
        // An absent key and an empty stored string both return an empty string, without a decrypt
        // attempt.
        if (TextUtils.isEmpty(cipherString))
            return "";
        try {
            return SecurityHelperWrapper.decrypt(discoverer.getFingerPrintDevice(), cipherString);
        } catch (Exception e) {
            // A decrypt failure is not distinguishable from a missing value.
            return "";
        }
    }

    /**
     * Clear all stored values in {@link SharedPreferences}
     */
    public synchronized void clear() {
        prefsEditor.clear().apply();
        // The marker is rewritten after clearing. Without it, the next init would read ZERO and
        // send entries in the current format through the old decrypt.
        prefsEditor.putString(VERSION, current.name()).apply();
    }

    /**
     * @param what Key of value
     * @return if a value is stored with key == what
     */
    public synchronized boolean containKey(String what) {
        return prefsReader.contains(what);
    }

    enum Version {
        ZERO, ONE
    }
}
