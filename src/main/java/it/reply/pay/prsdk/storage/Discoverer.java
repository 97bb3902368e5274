/*
 * Builds a device fingerprint from the manufacturer, display width and density, the package name
 * and a hash of the bundled qr drawable's pixels. The values are gathered once, when the lazily
 * created singleton is first requested, and getFingerPrintDevice turns them into a lowercase MD5
 * hex string returned as bytes.
 */
package it.reply.pay.prsdk.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import it.reply.pay.prsdk.R;
import it.reply.pay.prsdk.util.CustomLogger;
import it.reply.pay.prsdk.util.DeviceUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Retrieve information about the current device
 */
public class Discoverer {
    private static final String TAG = "Discoverer";

    private static Discoverer instance;

    private String manufacturer;
    private int displayWidthPixel;
    private float displayDensityWidth;
    private Long hashBitmap;
    private String packageName;

    private Discoverer() {
    }

    /**
     * @param context Context of current layer
     * @return Object with information about the current device
     */
    public static synchronized Discoverer getInstance(Context context) {
        // Only the first caller's context is used for discovery; later calls return the same
        // instance without reading their context.
        if (instance == null) {
            instance = new Discoverer();
            instance.discover(context);
        }
        return instance;
    }

    private void discover(Context context) {
        manufacturer = Build.MANUFACTURER;
        displayWidthPixel = DeviceUtils.getDisplayWidthPixel(context);
        displayDensityWidth = DeviceUtils.getDisplayDensityWidth(context);
        // Decodes the bundled qr drawable and reduces its pixels to one long, so the fingerprint
        // also depends on that resource's content.
        hashBitmap = hashBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.qr));
        packageName = context.getPackageName();
    }

    /**
     * Starts at 31 and walks column by column, adding each pixel's ARGB int plus the product of
     * its coordinates. For example, pixel (2,3) adds getPixel(2,3) + 6.
     */
    private long hashBitmap (Bitmap bitmap) {
        long hash = 31;
        for (int w = 0; w < bitmap.getWidth(); w++) {
            for (int h = 0; h < bitmap.getHeight(); h++) {
                // range check is done in float precision; near the limits the sum is reduced modulo Long.MAX_VALUE
                if ((float) (hash + (bitmap.getPixel(w, h) + w * h)) < (float) Long.MAX_VALUE && (float) (hash + (bitmap.getPixel(w, h) + w * h)) > (float) Long.MIN_VALUE)
                    hash +=(bitmap.getPixel(w, h) + w * h);
                else
                    hash = (hash + (bitmap.getPixel(w, h) + w * h)) % Long.MAX_VALUE;
            }
        }
        return hash;
    }

    /**
     * @return fingerprint of the current device
     */
    public byte[] getFingerPrintDevice() {
        // Fields are joined in a fixed order with no separator. PreferencesHelper passes the
        // result to SecurityHelperWrapper for every encrypt and decrypt, so changing any input or
        // the order changes the bytes used for values already stored.
        String fingerprint = manufacturer + String.valueOf(displayWidthPixel) + String.valueOf(displayDensityWidth) + packageName + String.valueOf(hashBitmap);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = fingerprint.getBytes();
            md.update(bytes);
            byte byteData[] = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData)
                sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
            fingerprint = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the raw concatenated string is returned instead of its
            // digest.
            CustomLogger.d(TAG, "Error in hashing fingerprint");
        }
        return fingerprint.getBytes();
    }
}
