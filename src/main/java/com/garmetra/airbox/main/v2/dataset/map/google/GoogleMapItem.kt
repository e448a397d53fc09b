/*
 * Wraps device data as a marker item for the Google Maps clustering library. Equality goes by
 * theId, and the position is built from latitude and longitude on first request, then reused.
 */
package com.garmetra.airbox.main.v2.dataset.map.google

import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.ObjectHelper
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class GoogleMapItem : DeviceBean(), ClusterItem {

    var isVisible = true

    private var thisPosition : LatLng? = null

    override fun equals(other: Any?): Boolean {
        return if (other == null) false else if (this === other) {
            true
        } else if (other !is GoogleMapItem) {
            false
        } else ObjectHelper.equals(theId, other.theId!!)
    }

    fun setFWVersion(version: String?) {}

    fun setDatabaseData(databaseData: DatabaseData?) {}

    /**
     * Position is cached after the first call, so later changes to latitude or longitude do not
     * move the marker.
     */
    override fun getPosition(): LatLng {
        if (thisPosition == null) {
            thisPosition = LatLng(getLatitude(), getLongitude())
        }
        return thisPosition!!
    }

    /**
     * Title and snippet are both null, so the clusterer has no text to show for this item.
     */
    override fun getTitle(): String? {
        return null
    }

    override fun getSnippet(): String? {
        return null
    }


}
