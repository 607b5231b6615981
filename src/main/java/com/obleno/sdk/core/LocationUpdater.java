/*
 * Wraps LocationManager for the SDK. When location permission is held, an instance polls for
 * single location fixes on a Timer and passes each fix to its OblenoLocationListener. The static
 * helpers check permissions and enabled providers and pick the newest cached fix. Updates continue
 * until stopLocationUpdates cancels the timer and removes the pending request.
 */
package com.obleno.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUpdater implements LocationListener {
    private static String TAG = LocationUpdater.class.getSimpleName();
    private Timer timer;
    private OblenoLocationListener listener;
    private LocationManager locationManager;

    @Override
    public void onLocationChanged(Location location) {
        if (null != listener) {
            this.listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Without coarse or fine permission no timer is created and locationManager stays null, so the
     * listener never receives a fix. interval is the period in milliseconds; Timer rejects a value
     * of zero or less with IllegalArgumentException.
     */
    public LocationUpdater(Context context, OblenoLocationListener listener, final long interval, final Criteria criteria) {
        this.listener = listener;
        if (isLocationPermitted(context)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Each tick, starting immediately, asks for one fix delivered on the main
                        // looper to onLocationChanged above; failures such as no provider matching
                        // the criteria are logged, and the next tick tries again.
                        locationManager.requestSingleUpdate(criteria, LocationUpdater.this, Looper.getMainLooper());
                    } catch (Exception e) {
                        Logger.log(LoggingBehavior.ERRORS, TAG, "Could not start LocationUpdates with " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            }, 0, interval);
        }
    }

    /** Whether location may be read: a location permission and at least one enabled provider */
    public static boolean isEnabled(Context context) {
        if (!isLocationPermitted(context)) return false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && !locationManager.getProviders(true).isEmpty();
    }

    public static boolean isLocationPermitted(Context context) {
        boolean isLocationPermitted = false;
        // Either permission is enough.
        if (hasCoarseLocationPermission(context) || hasFineLocationPermission(context)) {
            isLocationPermitted = true;
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "Permissions missing location");
        }

        return isLocationPermitted;
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return context
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return context
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static Location getLastKnownLocation(Context context) {
        Location bestLocation = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are queried; an empty list returns null.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // A null fix is skipped. The first non-null fix is kept, and a later one replaces
                // it only when both times are positive and it is newer: gps at 1000 then network
                // at 2000 leaves network, but if gps had time 0, gps would stay.
                if (location == null) continue;
                // favor more recent fixes
                else if (bestLocation == null || (location.getTime() > 0 && bestLocation.getTime() > 0 && location.getTime() > bestLocation.getTime()))
                    bestLocation = location;
            }
            return bestLocation;
        } catch (SecurityException se) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: SecurityException: " + se.getMessage());
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception getting location: " + e.getClass().getSimpleName() + ": " + e.getMessage());

        }

        // Reached only after an exception, which has already been logged.
        return null;

    }

    /**
     * The timer is cancelled first so no new request starts, then removeUpdates drops any pending
     * single request; a second call finds both fields null and does nothing. If removeUpdates
     * throws SecurityException, locationManager is left set.
     */
    public void stopLocationUpdates() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            locationManager = null;
        } catch (SecurityException stopLocationError) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Exception stopping location updates: " + stopLocationError.getMessage());
        }
    }
}
