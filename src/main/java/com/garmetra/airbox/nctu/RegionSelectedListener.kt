/*
 * Handles a spinner selection by storing the chosen index on the SchoolRegionAdapter, then setting
 * a query token on the map fragment's presenter and animating its Google map camera to a fixed
 * coordinate and zoom for that index. The adapter's selectedPosition is written before moveMap
 * reads it back, so the dropdown highlight and the map always follow the same index.
 */
package com.garmetra.airbox.nctu

import android.view.View
import android.widget.AdapterView

import com.garmetra.airbox.main.v2.whole.map.google.WholeGoogleMapFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import java.lang.ref.WeakReference

/**
 * Region selected listener.
 */
class RegionSelectedListener(private val adapter: SchoolRegionAdapter, reference: WholeGoogleMapFragment) : AdapterView.OnItemSelectedListener {
    private val wholeGoogleMapFragment: WholeGoogleMapFragment?
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Stored on the adapter so its dropdown highlights this row, and read back by moveMap.
        adapter.selectedPosition = position
        moveMap()
    }

    /**
     * Nothing selected leaves both the adapter and the map unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Move map to target location.
     */
    private fun moveMap() {
        val position = adapter.selectedPosition
        // Position 6 is the split point: 0 to 5 take one token, 6 and beyond take the other.
        val queryToken = if (position >= 6) "<TAIWAN_QUERY_TOKEN>" else "<NCTU_QUERY_TOKEN>"

        // A failure while setting the token is only printed, so the camera move below still runs.
        try {
            wholeGoogleMapFragment!!.presenter?.setQueryToken(queryToken)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each move animates over 500 ms with no callback; zoom ranges from 7 to 18, and any index
        // past 6 falls back to the same LAT_TAIWAN_ALL view as 6.
        when (position) {
            0 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_KUANG_FU, 16f), 500, null)
            1 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_BO_AI, 17f), 500, null)
            2 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_TAIPEI, 18f), 500, null)
            3 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_TAINAI, 18f), 500, null)
            4 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_LIU_CHIA, 18f), 500, null)
            5 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_NCTU_ALL, 7.8f), 500, null)
            6 -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_TAIWAN_ALL, 7f), 500, null)
            else -> wholeGoogleMapFragment!!.googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LAT_TAIWAN_ALL, 7f), 500, null)
        }
    }

    companion object {
        private val LAT_NCTU_KUANG_FU = LatLng(24.787233, 120.998708)
        private val LAT_NCTU_BO_AI = LatLng(24.797392, 120.982817)
        private val LAT_NCTU_TAIPEI = LatLng(25.046999, 121.511776)
        private val LAT_NCTU_TAINAI = LatLng(22.925198, 120.294919)
        private val LAT_NCTU_LIU_CHIA = LatLng(24.812003, 121.023326)
        private val LAT_NCTU_ALL = LatLng(24.115758, 121.105962)
        private val LAT_TAIWAN_ALL = LatLng(23.966612, 120.968780)
    }

    init {
        this.wholeGoogleMapFragment = WeakReference(reference).get()
    }
}
