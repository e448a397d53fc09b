/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback (play-services-maps is not
 * taken, see README): told once the map of a MapView or SupportMapFragment can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
