/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
 * (play-services-location is not taken, see README). It hands on to Android's LocationManager: the last location is
 * the newest last known location of the enabled providers (null when there is none). Without a location
 * permission the task fails.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return new Task<>(true, newest);
        } catch (SecurityException e) {
            return new Task<>(false, null);
        }
    }
}
