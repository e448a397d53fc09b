/*
 * Stand-in for android-maps-utils' com.google.maps.android.clustering.algo.GridBasedAlgorithm (the library is not
 * taken, see README). It keeps the items (safe to change from any thread) and groups them by the square of a grid,
 * 100 dp wide at the given zoom, in which they lie (Web Mercator, 256 dp wide world at zoom 0). A cluster stands at
 * the mean position of its items.
 */
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridBasedAlgorithm<T extends ClusterItem> {
    private static final double GRID_SIZE_DP = 100;

    private final List<T> items = new ArrayList<>();

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void addItems(Collection<T> newItems) {
        synchronized (items) {
            items.addAll(newItems);
        }
    }

    public void removeItem(T item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    public Collection<T> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    public Set<Cluster<T>> getClusters(float zoom) {
        long cells = (long) Math.ceil(256 * Math.pow(2, zoom) / GRID_SIZE_DP);
        Map<Long, GridCluster<T>> grid = new LinkedHashMap<>();
        for (T item : getItems()) {
            LatLng position = item.getPosition();
            double x = (position.longitude + 180) / 360;
            double sin = Math.sin(Math.toRadians(position.latitude));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            long cell = (long) Math.floor(x * cells) * cells + (long) Math.floor(y * cells);
            GridCluster<T> cluster = grid.get(cell);
            if (cluster == null) grid.put(cell, cluster = new GridCluster<>());
            cluster.items.add(item);
        }
        return new LinkedHashSet<>(grid.values());
    }

    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
