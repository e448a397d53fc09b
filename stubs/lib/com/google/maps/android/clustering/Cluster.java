/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.Cluster (the library is not taken, see
 * README): items that lie close together at the map's zoom, shown by one marker.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
