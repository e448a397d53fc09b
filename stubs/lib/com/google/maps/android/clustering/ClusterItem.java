/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterItem (the library is not taken: it
 * needs a GoogleMap, see README): an item that a ClusterManager puts on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
