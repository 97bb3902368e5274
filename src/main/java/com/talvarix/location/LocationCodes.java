package com.talvarix.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Coarse position codes for the device descriptor: latitude and longitude of the last known
 * position in tenths of a degree, "0" when the position is unknown or not permitted.
 */
public class LocationCodes {
    private final Context context;

    private LocationCodes(Context context) {
        this.context = context;
    }

    public static LocationCodes getInstance(Context context) {
        return new LocationCodes(context);
    }

    public String getLatitudeCode() {
        Location location = lastKnown();
        return location == null ? "0" : String.valueOf(Math.round(location.getLatitude() * 10));
    }

    public String getLongitudeCode() {
        Location location = lastKnown();
        return location == null ? "0" : String.valueOf(Math.round(location.getLongitude() * 10));
    }

    private Location lastKnown() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager == null ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
