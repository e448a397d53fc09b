/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (play-services-maps is not taken, see
 * README): a circle on a stand-in GoogleMap, drawn until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mapCircles;
    private final Runnable redraw;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final int fillColor;

    /** Made by GoogleMap.addCircle: mapCircles is the map's list of circles, redraw redraws the map. */
    public Circle(CircleOptions options, List<Circle> mapCircles, Runnable redraw) {
        this.mapCircles = mapCircles;
        this.redraw = redraw;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        mapCircles.remove(this);
        redraw.run();
    }
}
