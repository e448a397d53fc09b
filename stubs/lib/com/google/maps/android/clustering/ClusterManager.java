/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.ClusterManager (the library is not taken: it
 * needs a GoogleMap, see README). It holds the items in its algorithm; cluster() groups them at the camera's zoom
 * and has the renderer put them on the map at once, on the calling thread. Set as the map's listener, it clusters
 * again when the camera comes to rest at another zoom, and hands a tap on an item's marker to the item listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Collections;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private GridBasedAlgorithm<T> algorithm = new GridBasedAlgorithm<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    /** The old renderer takes its markers off the map; the new one draws the items. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.emptySet());
        this.renderer = renderer;
        cluster();
    }

    public GridBasedAlgorithm<T> getAlgorithm() {
        return algorithm;
    }

    /** The items move over to the new algorithm. */
    public void setAlgorithm(GridBasedAlgorithm<T> algorithm) {
        algorithm.addItems(this.algorithm.getItems());
        this.algorithm = algorithm;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void addItems(Collection<T> items) {
        algorithm.addItems(items);
    }

    public void removeItem(T item) {
        algorithm.removeItem(item);
    }

    public void clearItems() {
        algorithm.clearItems();
    }

    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        renderer.onClustersChanged(algorithm.getClusters(clusteredZoom));
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        for (T item : algorithm.getItems()) {
            if (renderer.getMarker(item) == marker) {
                return itemClickListener != null && itemClickListener.onClusterItemClick(item);
            }
        }
        return false;
    }

    /** No info-window listener of its own is set by the app, so there is nobody to hand the tap to. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
