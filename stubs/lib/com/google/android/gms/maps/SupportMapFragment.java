/*
 * Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment (play-services-maps is not
 * taken, see README): an androidx Fragment whose view is a stand-in MapView. getMapAsync may be called before the
 * view exists; the map is handed over once it does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private MapView mapView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : waiting) mapView.getMapAsync(callback);
        waiting.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) mapView.getMapAsync(callback);
        else waiting.add(callback);
    }
}
