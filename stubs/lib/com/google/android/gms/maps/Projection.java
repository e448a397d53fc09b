/*
 * Stand-in for Google Play services' com.google.android.gms.maps.Projection (play-services-maps is not taken, see
 * README): converts between points on the map view (pixels from its top left) and places on the earth, with the
 * Web Mercator projection of the camera at the moment the projection was taken (256 dp wide world at zoom 0).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - centerX + width / 2.0),
                (int) Math.round(worldY(location.latitude) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    /** The part of the earth the map view shows. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreen(0, height), fromScreen(width, 0)));
    }

    LatLng fromScreen(double x, double y) {
        double wx = x - width / 2.0 + centerX;
        double wy = y - height / 2.0 + centerY;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
        return new LatLng(latitude, wx / worldSize * 360 - 180);
    }

    double metersPerPixel(double latitude) {
        return EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(latitude)) / worldSize;
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
