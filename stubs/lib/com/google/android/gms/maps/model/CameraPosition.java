/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (play-services-maps is not
 * taken, see README): where the map's camera looks (its centre) and its zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
