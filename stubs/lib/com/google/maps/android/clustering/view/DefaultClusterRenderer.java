/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer (the library is
 * not taken, see README). It puts the clusters of its ClusterManager on the GoogleMap: a cluster of more than one
 * item as one marker, otherwise a marker per item. Markers of items and clusters that stay are kept (moved to their
 * position); new ones are made through the onBefore...Rendered hooks; the rest are removed. Subclasses shape the
 * markers through the hooks.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private Map<T, Marker> itemMarkers = new HashMap<>();
    private Map<Set<T>, Marker> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /** A cluster's marker has no icon of its own here: the map's default marker shows. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** An item with a title gives its marker that title. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
    }

    /** Called after an item's new marker is on the map. */
    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /** Called when a cluster keeps the marker it already had. */
    protected void onClusterUpdated(Cluster<T> cluster, Marker marker) {
    }

    /** The marker that shows the item on its own, or null. */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> oldItemMarkers = itemMarkers;
        Map<Set<T>, Marker> oldClusterMarkers = clusterMarkers;
        itemMarkers = new HashMap<>();
        clusterMarkers = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = oldClusterMarkers.remove(key);
                if (marker != null) {
                    marker.setPosition(cluster.getPosition());
                    onClusterUpdated(cluster, marker);
                } else {
                    MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                    onBeforeClusterRendered(cluster, options);
                    marker = map.addMarker(options);
                }
                clusterMarkers.put(key, marker);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItemMarkers.remove(item);
                if (marker != null) {
                    marker.setPosition(item.getPosition());
                } else {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                    onClusterItemRendered(item, marker);
                }
                itemMarkers.put(item, marker);
            }
        }
        for (Marker marker : oldItemMarkers.values()) marker.remove();
        for (Marker marker : oldClusterMarkers.values()) marker.remove();
    }
}
