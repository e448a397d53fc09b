/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions (play-services-maps is not
 * taken, see README): what GoogleMap.addCircle makes a circle from; radius in metres, colours as ARGB. The outline
 * is black and the inside clear unless set.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
