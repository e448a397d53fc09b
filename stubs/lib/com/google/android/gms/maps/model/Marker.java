/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (play-services-maps is not taken, see
 * README): a marker on a stand-in GoogleMap. It keeps its position, title, tag, icon and info-window state; every
 * change redraws the map, and one info window at most is open on a map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final Runnable redraw;
    private final boolean draggable;
    private LatLng position;
    private String title;
    private Object tag;
    private Bitmap icon;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: mapMarkers is the map's list of markers, redraw redraws the map. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers, Runnable redraw) {
        this.mapMarkers = mapMarkers;
        this.redraw = redraw;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon == null ? null : options.icon.bitmap;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        redraw.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon == null ? null : icon.bitmap;
        redraw.run();
    }

    /** The icon's bitmap (null: none), read by the stand-in GoogleMap. */
    public Bitmap getIconBitmap() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void showInfoWindow() {
        for (Marker other : mapMarkers) other.infoWindowShown = false;
        infoWindowShown = true;
        redraw.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        mapMarkers.remove(this);
        infoWindowShown = false;
        redraw.run();
    }
}
