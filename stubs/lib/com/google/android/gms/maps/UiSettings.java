/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (play-services-maps is not taken, see
 * README): the map's control and gesture switches, all on at first. The stand-in map draws no controls; of the
 * gestures it offers only the one-finger drag, which follows isScrollGesturesEnabled.
 */
package com.google.android.gms.maps;

/**
 * Holds seven switches, all true at first, each read and set on its own; setAllGesturesEnabled
 * sets the four gesture switches together and leaves the location button, compass and toolbar as
 * they were.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
        tiltGesturesEnabled = enabled;
        scrollGesturesEnabled = enabled;
        zoomGesturesEnabled = enabled;
    }
}
