/*
 * Checks and reads what the host app's own manifest declares, by asking PackageManager about this
 * app's package name. checkFcmRequirements requires some service in this app to handle the
 * Firebase messaging action. checkRequiredPermission relies on isPermissionGranted. getAppKey
 * reads the meta-data entry named by BuildConfig. The check methods report failure as
 * LibraryConfigurationException, and the only state is the injected Context.
 */
package com.garvidor.library.manifest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.exceptions.LibraryConfigurationException;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads what the app declares in its manifest for the library: the app key, the push service and
 * the permissions.
 */
@Singleton
public class ManifestManager {
    /**
     * The intent action that Firebase Cloud Messaging delivers to a messaging service, used here
     * only as the query key.
     */
    static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final Context context;

    @Inject
    public ManifestManager(Context context) {
        this.context = context;
    }

    /**
     * A service of this app must handle the push messaging event.
     */
    public void checkFcmRequirements() throws LibraryConfigurationException {
        // setPackage limits the query to this app, so a matching service in another installed app
        // does not satisfy the check.
        Intent intent = new Intent(MESSAGING_EVENT).setPackage(context.getPackageName());
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            throw new LibraryConfigurationException("No service for " + MESSAGING_EVENT + " is declared in the AndroidManifest");
        }
    }

    /**
     * Throws both when the permission is not listed and when this app's package cannot be looked
     * up.
     */
    public void checkRequiredPermission(String permission) throws LibraryConfigurationException {
        if (!isPermissionGranted(permission)) {
            throw new LibraryConfigurationException("Permission " + permission + " is missing in the AndroidManifest");
        }
    }

    /**
     * True when the app's manifest declares the permission.
     */
    public boolean isPermissionGranted(String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // This tests the manifest's requested list only, not a runtime grant;
            // requestedPermissions is null when the manifest requests none, which gives false.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding this app's own package is treated as the permission being absent.
            return false;
        }
    }

    public String getAppKey() throws LibraryConfigurationException {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the app declares no meta-data at all. The value may be any
            // bundle type, so it is read as an Object and turned into a string.
            Object appKey = metaData == null ? null : metaData.get(BuildConfig.LIBRARY_MANIFEST_APP_KEY);
            // A blank value counts as missing: for example "   " trims to empty and throws, just
            // as an absent key does.
            if (appKey == null || appKey.toString().trim().isEmpty()) {
                throw new LibraryConfigurationException("Meta-data " + BuildConfig.LIBRARY_MANIFEST_APP_KEY + " is missing in the AndroidManifest");
            }
            // Returns the untrimmed string form, so surrounding spaces of a non-blank key are
            // kept.
            return appKey.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Only the lookup message is kept; the original exception is not attached as the
            // cause.
            throw new LibraryConfigurationException(e.getMessage());
        }
    }
}
