/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (play-services-maps is not
 * taken, see README): makes the camera updates the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
