package com.garmetra.airbox.tools.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.garmetra.airbox.AirBoxApplication;

/**
 * The device's last known location, from Android's LocationManager. start() listens to the GPS
 * and network providers once the location permission is granted; until a fix arrives, the
 * providers' last known locations are used.
 */
public class LocationHandler implements LocationListener {

    public static final LocationHandler instance = new LocationHandler();

    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10f;

    private Context context;
    private Location location;
    private boolean started;

    private LocationHandler() {
    }

    public static LocationHandler getInstance() {
        return instance;
    }

    private LocationManager manager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The application's context; a new application (process) starts with no fix. */
    private synchronized Context context() {
        Context application = AirBoxApplication.Companion.getAirBoxApplicationContext();
        if (application != context) {
            context = application;
            location = null;
            started = false;
        }
        return context;
    }

    private boolean hasPermission() {
        Context context = context();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts listening for location updates (on the main looper); does nothing without permission. */
    @SuppressLint("MissingPermission")
    public synchronized void start() {
        if (!hasPermission() || started) {
            return;
        }
        LocationManager manager = manager();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
            }
        }
        started = true;
    }

    /** The latest fix, else the newest last known location of the providers; null when there is none. */
    @SuppressLint("MissingPermission")
    public synchronized Location getLocation() {
        if (!hasPermission()) {
            return null;
        }
        if (location != null) {
            return location;
        }
        Location newest = null;
        LocationManager manager = manager();
        for (String provider : manager.getAllProviders()) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        return newest;
    }

    public boolean isGpsEnabled() {
        return manager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        this.location = location;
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
}
