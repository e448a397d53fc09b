/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (play-services-maps is not
 * taken, see README): what GoogleMap.addMarker makes a marker from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Without an icon the stand-in map draws a red dot. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
