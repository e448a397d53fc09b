/*
 * Builds marker info windows: Google Maps keeps its default frame and asks for the contents,
 * filled with the marker title.
 */
package com.garmetra.airbox.main.v2.dataset.map.google

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garmetra.airbox.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Info window of the device markers: the marker's title in the map's default frame.
 */
class CustomMarkerInfoAdapter(private val inflater: LayoutInflater) : GoogleMap.InfoWindowAdapter {

    /**
     * Null makes the map call getInfoContents instead.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    /**
     * Inflates with no parent, as the map places the view itself.
     */
    override fun getInfoContents(marker: Marker): View {
        val view = inflater.inflate(R.layout.pm_marker_info_contents, null)
        view.findViewById<TextView>(R.id.pm_marker_info_title).text = marker.title
        return view
    }
}
