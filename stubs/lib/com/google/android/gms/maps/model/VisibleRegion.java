/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (play-services-maps is not
 * taken, see README): the part of the earth a map view shows (Projection.getVisibleRegion).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
