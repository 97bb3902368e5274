package it.reply.pay.prsdk.storage;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facilitates the interaction with the data in the {@link PreferencesHelper}
 */
public class StorageHelper {
    private static final String MOBILE_DEVICE_ID = "mobileDeviceId";
    private static final String APPLICATION_PRIVATE_KEY = "apk";
    private static StorageHelper instance;

    /**
     * @return a helper to manage storage data
     */
    public static synchronized StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    private StorageHelper() {
    }

    /**
     * Erases stored data, keeping the mobile device id and the mobile private key.
     *
     * @param context Context of current layer
     */
    public synchronized void clearData(Context context) {
        // Both values are read before clear() wipes the preferences. getMobileDeviceId creates and
        // stores an id when none exists, so an id is always written back.
        String mobileDeviceid = getMobileDeviceId(context);
        String privateKey = getMobilePrivateKey(context);
        PreferencesHelper.getInstance(context).clear();

        PreferencesHelper.getInstance(context).putString(MOBILE_DEVICE_ID, mobileDeviceid);
        // storeMobilePrivateKey skips empty keys, so if no key was stored, none is restored.
        storeMobilePrivateKey(context, privateKey);
    }

    /**
     * Get the mobile device id, generating and storing a new one if none is stored
     *
     * @param context Context of current layer
     * @return a string representing the mobile device id
     */
    public synchronized String getMobileDeviceId(Context context) {
        String id = PreferencesHelper.getInstance(context).getString(MOBILE_DEVICE_ID);
        if (TextUtils.isEmpty(id)) {
            // The random UUID is persisted, so later calls return the same id, and clearData keeps
            // it.
            id = UUID.randomUUID().toString();
            PreferencesHelper.getInstance(context).putString(MOBILE_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * Store the mobile private key
     *
     * @param context Context of current layer
     * @param key     the private key to store
     */
    public synchronized void storeMobilePrivateKey(Context context, String key) {
        // A null or empty key is ignored, leaving any stored key untouched.
        if (!TextUtils.isEmpty(key)) {
            PreferencesHelper.getInstance(context).putString(APPLICATION_PRIVATE_KEY, key);
        }
    }

    /**
     * @param context Context of current layer
     * @return the stored mobile private key
     */
    public synchronized String getMobilePrivateKey(Context context) {
        return PreferencesHelper.getInstance(context).getString(APPLICATION_PRIVATE_KEY);
    }

    public synchronized void storeData(Context context, String key, String value) {
        // A null or empty key or value writes nothing, so "" cannot overwrite an existing entry.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            PreferencesHelper.getInstance(context).putString(key, value);
        }
    }

    public synchronized String getData(Context context, String key) {
        // An empty key returns "" without reading preferences, the same result as a missing or
        // undecryptable entry.
        if (TextUtils.isEmpty(key))
            return "";
        return PreferencesHelper.getInstance(context).getString(key);
    }
}
