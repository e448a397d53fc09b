/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (play-services-maps is not
 * taken, see README): a latitude/longitude rectangle from its south-west to its north-east corner. A rectangle whose
 * west edge lies east of its east edge crosses the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean latitude = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean longitude = southwest.longitude <= northeast.longitude
                ? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
                : point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
        return latitude && longitude;
    }

    public LatLng getCenter() {
        double east = southwest.longitude <= northeast.longitude ? northeast.longitude : northeast.longitude + 360;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
    }
}
