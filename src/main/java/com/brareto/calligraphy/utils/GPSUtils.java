/*
 * Keeps one shared LocationManager and the latest Location in static fields. getInstance must run
 * first: it obtains the manager only when fine or coarse location permission is granted, and until
 * then getLngAndLat returns "". getLngAndLat seeds the cached location from a last-known GPS or
 * network fix and registers LISTENER on each enabled provider. LISTENER then overwrites the cache
 * as fixes arrive, and removeListener unregisters it.
 */
package com.brareto.calligraphy.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

/**
 * Device location through LocationManager, used only when a location permission is granted.
 * No method throws.
 */
public class GPSUtils {

    /**
     * Only a marker for getInstance to return; it carries no state, since every field is static.
     */
    private static GPSUtils instance;
    /**
     * Stays null until getInstance runs with a permission granted; a permission granted later is
     * picked up on the next getInstance call.
     */
    private static LocationManager locationManager;
    /**
     * Written by both getLngAndLat and LISTENER and never cleared, so the last fix is still
     * returned after removeListener.
     */
    private static Location location;

    private static final LocationListener LISTENER = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            // Each new fix replaces the cached one, so the next getLngAndLat reports the newer
            // position.
            location = l;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private GPSUtils() {
    }

    public static synchronized GPSUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GPSUtils();
        }
        try {
            // Uses the application context when there is one, falling back to the context passed
            // in.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Permission is checked only while no manager exists. Once obtained, the manager is
            // kept even if permission is later revoked; the calls below catch the resulting
            // exceptions.
            if (locationManager == null && granted(app)) {
                locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            }
        } catch (RuntimeException e) {
            locationManager = null;
        }
        return instance;
    }

    /**
     * "longitude,latitude" of the last known location, or "" if none. Also asks for updates until
     * removeListener.
     */
    @SuppressWarnings("MissingPermission")
    public static synchronized String getLngAndLat() {
        if (locationManager == null) {
            return "";
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // A last-known fix only fills an empty cache. GPS is checked first, so its fix
                    // wins over the network one when both exist.
                    if (last != null && location == null) {
                        location = last;
                    }
                    // Asks for updates at most every 60 s or 100 m; this runs again on every
                    // getLngAndLat call with the same LISTENER.
                    locationManager.requestLocationUpdates(provider, 60000, 100, LISTENER);
                }
            }
        } catch (RuntimeException e) {
            // permission revoked or provider unavailable
        }
        // Longitude comes first: a fix at longitude 116.4, latitude 39.9 gives "116.4,39.9".
        return location == null ? "" : location.getLongitude() + "," + location.getLatitude();
    }

    public static synchronized void removeListener() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(LISTENER);
            } catch (RuntimeException e) {
                // nothing registered
            }
        }
    }

    private static boolean granted(Context context) {
        // Either permission is enough to obtain the manager.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
