/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (play-services-location is
 * not taken: under Robolectric its client never gets a location, see README).
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
