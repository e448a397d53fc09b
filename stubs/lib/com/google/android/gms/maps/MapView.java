/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapView (play-services-maps is not taken: under
 * Robolectric its map never becomes ready, see README). Inflated from layouts or made by SupportMapFragment. It holds
 * a RelativeLayout with the map's own view, id 1: the app adds its overlays to the parent of that view. getMapAsync
 * hands over the view's one GoogleMap from the main looper, after the caller has returned.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(context);
        map.view.setId(1);
        RelativeLayout frame = new RelativeLayout(context);
        frame.addView(map.view, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(frame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.main.post(() -> {
            if (!map.destroyed) callback.onMapReady(map);
        });
    }

    // The stand-in loads no tiles and saves no state, so there is nothing to create, start, resume, pause, stop, save
    // or free.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Drops what the map still had to deliver (a pending onMapReady, onMapLoaded or camera animation); the map moves no more. */
    public void onDestroy() {
        map.destroyed = true;
        map.main.removeCallbacksAndMessages(null);
    }
}
