/*
 * Gets a single device location for a callback. requestLocation() listens on whichever of the GPS
 * and network providers are enabled and starts a 20 s timer; whichever comes first, a live fix or
 * the timeout, delivers the result. On timeout the task falls back to the newer last known fix, or
 * to null. The listeners and the timeout share the manager, the enabled flags and the callback.
 * deliverLocation() clears the callback under a lock, so each request delivers at most once.
 */
package com.telratix.loopdmodules.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class LastLocationFinder {

    Timer timeoutTimer;
    LocationManager locationManager;
    LocationCallback callback;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    LocationListener gpsListener = new LocationListener() {
        // A GPS fix wins the race: it stops the timer and both listeners, so neither the network
        // listener nor the timeout delivers again.
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            deliverLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            timeoutTimer.cancel();
            deliverLocation(location);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public boolean requestLocation(Context context, LocationCallback callback) {
        this.callback = callback;
        if (locationManager == null)
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

        try {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gpsEnabled && !networkEnabled) {
            // no provider is enabled, run the timeout task right away to give the call back
            new Thread(new LocationTimeoutTask()).start();
            return false;
        } else {

            if (gpsEnabled)
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, gpsListener);

            if (networkEnabled)
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0,
                        networkListener);

            timeoutTimer = new Timer();
            // The timeout runs on the Timer's own thread, so a callback delivered from it runs on
            // that thread too.
            timeoutTimer.schedule(new LocationTimeoutTask(), 20000);
            return true;

        }
    }

    private synchronized void deliverLocation(Location location) {
        if (callback != null) {
            // Clearing the callback before calling it makes any later delivery from the other
            // listener or the timeout do nothing until the next requestLocation().
            LocationCallback callbackCopy = callback;
            callback = null;
            callbackCopy.onLocation(location);
            if (timeoutTimer != null)
                timeoutTimer.cancel();
        }
    }

    public abstract static class LocationCallback {
        public abstract void onLocation(Location location);
    }

    class LocationTimeoutTask extends TimerTask {
        @Override
        public void run() {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

            Timber.d("GetLastLocation");
            Location gpsLocation = null;
            if (gpsEnabled)
                gpsLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

            Location networkLocation = null;
            if (networkEnabled)
                networkLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // if there are both values use the latest one
            if (gpsLocation != null && networkLocation != null) {
                // Picks the fix with the later timestamp; when the times are equal, the network
                // fix is used.
                if (gpsLocation.getTime() > networkLocation.getTime())
                    deliverLocation(gpsLocation);
                else
                    deliverLocation(networkLocation);
                return;
            }

            if (gpsLocation != null) {
                deliverLocation(gpsLocation);
                return;
            }
            if (networkLocation != null) {
                deliverLocation(networkLocation);
                return;
            }
            // Reached when no enabled provider has a cached fix, so the callback receives null.
            deliverLocation(null);
        }

    }
}
