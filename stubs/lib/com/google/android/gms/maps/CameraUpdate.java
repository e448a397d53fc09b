/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps is not taken,
 * see README): where GoogleMap.moveCamera / animateCamera put the camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
