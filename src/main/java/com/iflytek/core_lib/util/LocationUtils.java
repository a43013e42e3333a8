/*
 * Lazily created singleton. getLocations checks location permission, then scans the cached last
 * fix of each enabled provider and keeps the newest. It never requests a fresh fix, so the result
 * may be old or absent.
 */
package com.iflytek.core_lib.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * 定位工具类：取各定位源最后一次已知位置中最新的一个。
 */
public class LocationUtils {
    private static LocationUtils instance;

    public static LocationUtils getInstance() {
        if (instance == null) {
            instance = new LocationUtils();
        }
        return instance;
    }

    /**
     * 没有定位权限或没有任何已知位置时返回 null。
     */
    public Location getLocations(Context context) {
        // Either fine or coarse permission is enough; returning null only when both are denied
        // avoids the SecurityException that getLastKnownLocation throws without permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers; if none is enabled or none has a cached
        // fix, best stays null.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Newest wins by timestamp: a fix at 1000 ms and another at 2000 ms gives the second,
            // whatever its accuracy, and equal times keep the one found first.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
