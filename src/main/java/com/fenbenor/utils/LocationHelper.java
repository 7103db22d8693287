/*
 * Gets one location fix and delivers it through a LocationResult callback. getLocation first
 * reports a last-known fix less than 10 seconds old, then registers listeners on the enabled GPS
 * and network providers and starts a 6-second timer. The first live fix goes through
 * locationFound, which cancels the timer and any posted timeout; if the timer fires first, it
 * posts lastLocation to the Handler's thread, which reports the newest last-known fix or null. The
 * provider flags, LocationManager, timer and callback are instance state shared by these paths,
 * and a second call replaces the callback and timer of the first.
 */
package com.fenbenor.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.fenbenor.utils.log.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class that use location services from Android
 *
 */
public class LocationHelper {
    /**
     * Milliseconds to wait for a live fix before falling back to the last-known locations.
     */
    private static final int TIMEOUT = 6000;
    /**
     * Maximum age in milliseconds of a cached fix that getLocation reports at once.
     */
    private static final int LOCATION_TTL = 10 * 1000;

    /**
     * Both flags start false, so the first getLocation call on an instance skips the cached-fix
     * check; they are set from isProviderEnabled and read again by lastLocation.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Bound to the Looper of the thread that creates this object; the timeout is posted here so
     * lastLocation runs on that thread and not on the Timer thread.
     */
    private Handler handler = new Handler();

    Timer timer;
    LocationManager lm;
    LocationResult locationResult;

    /**
     * Returns true on every path; the outcome arrives only through result.gotLocation.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // exceptions will be thrown if provider is not permitted.
        Location net_loc = null, gps_loc = null;
        if (gps_enabled) {
            gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (network_enabled) {
            net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Age is the wall clock minus the fix time: a GPS fix 4 s old is reported at once and no
        // listener is registered. GPS is checked before network.
        if (gps_loc != null && new Date().getTime() - gps_loc.getTime() < LOCATION_TTL) {
            result.gotLocation(gps_loc);
            return true;
        }

        if (net_loc != null && new Date().getTime() - net_loc.getTime() < LOCATION_TTL) {
            result.gotLocation(net_loc);
            return true;
        }

        // An exception here is swallowed and the flag keeps its previous value.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (gps_enabled) {
            // Updates are asked for at most every 400 ms and 1 m. If neither provider is enabled,
            // no listener is registered and the timeout later reports null.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, locationListenerGps);
        }
        if (network_enabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1, locationListenerNetwork);
        }

        // A new Timer is made on each call, replacing the reference to any earlier one.
        timer = new Timer();
        timer.schedule(new GetLastLocation(), TIMEOUT);
        return true;
    }

    /**
     * Only onLocationChanged acts; it hands the fix to locationFound, which stops both listeners.
     */
    LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location found from GPS: " + location);
            locationFound(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location found from network: " + location);
            locationFound(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * The first fix from either provider wins. It cancels the timeout, drops a timeout already
     * posted, and stops both listeners before reporting.
     */
    private void locationFound(Location location) {
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        lm.removeUpdates(locationListenerGps);
        lm.removeUpdates(locationListenerNetwork);
        locationResult.gotLocation(location);
    }

    /**
     * Runs on the Timer's thread and only posts lastLocation to the Handler.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lastLocation();
                }
            });

        }
    }

    private void lastLocation() {
        // Listeners are removed before reading the cached fixes, so no live fix can also be
        // reported after the timeout.
        timer.cancel();
        lm.removeUpdates(locationListenerGps);
        lm.removeUpdates(locationListenerNetwork);

        Location net_loc = null, gps_loc = null;
        if (gps_enabled)
            gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (network_enabled)
            net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // if there are both values use the latest one
        if (gps_loc != null && net_loc != null) {
            // When both fix times are equal, the network fix is reported.
            if (gps_loc.getTime() > net_loc.getTime())
                locationResult.gotLocation(gps_loc);
            else
                locationResult.gotLocation(net_loc);
            return;
        }

        if (gps_loc != null) {
            locationResult.gotLocation(gps_loc);
            return;
        }
        if (net_loc != null) {
            locationResult.gotLocation(net_loc);
            return;
        }
        // Reached when neither enabled provider has a cached fix, so callbacks must accept null.
        locationResult.gotLocation(null);
    }

    /**
     * Callback receiving the single fix, or null when the timeout finds none.
     */
    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * The cast truncates toward zero: 48.8566123 gives 48856612 and -2.35 gives -2350000.
     */
    public static int dgToMicroDg(double degree) {
        return (int) (degree * 1e6);
    }

    /**
     * Inverse of dgToMicroDg, giving degrees as a double: 48856612 gives 48.856612.
     */
    public static double microDgToDg(int microDegree) {
        return (microDegree / 1e6);
    }
}
