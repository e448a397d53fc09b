/*
 * Puts each GoogleMapItem on the map as one marker whose icon shows its pollution reading, in
 * place of the clustering library's default pins. The pre-render hook and the post-render hook
 * both build the same bitmap through getRenderBitmap. So a marker gets its icon and title when its
 * options are prepared, and again once the marker exists. isCluster is never set to true, so items
 * are never merged into group markers.
 */
package com.garmetra.airbox.main.v2.widget.map.google

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.utils.MapIconUtils
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class GoogleClusterRenderer(
    context: Context?,
    map: GoogleMap?,
    clusterManager: ClusterManager<GoogleMapItem>?
) : DefaultClusterRenderer<GoogleMapItem>(context, map, clusterManager) {
    /**
     * Never reassigned in this class, so it stays false.
     */
    private var isCluster = false
    override fun shouldRenderAsCluster(cluster: Cluster<GoogleMapItem>): Boolean {
        // Needs both the flag and at least two items. With the flag false, this returns false for
        // every cluster, so the library draws each item as its own marker.
        return isCluster && cluster.size > 1
    }

    /**
     * Left empty, so no custom cluster icon is set. It only runs for clusters that render as a
     * group.
     */
    override fun onBeforeClusterRendered(
        cluster: Cluster<GoogleMapItem>,
        markerOptions: MarkerOptions
    ) {
    }

    override fun onBeforeClusterItemRendered(
        item: GoogleMapItem,
        markerOptions: MarkerOptions
    ) {
        val icon = getRenderBitmap(item)
        markerOptions.title(item.getTheName()).icon(BitmapDescriptorFactory.fromBitmap(icon))
        Log.e("123", "onBeforeClusterItemRendered ")
        super.onBeforeClusterItemRendered(item, markerOptions)
    }

    override fun onClusterUpdated(
        cluster: Cluster<GoogleMapItem>,
        marker: Marker
    ) {
        Log.e("123", "onClusterUpdated")
        super.onClusterUpdated(cluster, marker)
    }

    override fun onClusterItemRendered(item: GoogleMapItem, marker: Marker) {
        val icon = getRenderBitmap(item)
        marker.setTitle(item.getTheName())
        // The tag is the device id (its MAC for database devices), which a marker tap opens.
        marker.setTag(item.id)
        if (icon != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
        }
    }

    /**
     * Picks PM2.5 or PM10 from the unit setting and turns the value into a level. It builds an
     * icon from the item's odm, level, status and adf state, and labels it with the value, or with
     * "!" when the status is "offline". A null status throws at status!!.
     */
    private fun getRenderBitmap(item: GoogleMapItem): Bitmap {
        val pmValue: Int
        val pmLevel: Int
        val status = item.status
        val isOffline = "offline" == status
        // When checkAdf is false, -1 is passed instead of the item's adf status.
        val adfStatus = if (PM25Helper.checkAdf()) item.adfStatus else -1
        // Unit setting 0 selects PM2.5, anything else PM10
        if (PM25Helper.getCurrentUnitSetting() == 0) {
            // toInt truncates, so 35.9 becomes 35. That truncated value drives both the level and
            // the label.
            pmValue = item.pm25.toInt()
            pmLevel = PM25Helper.pm25ValueTolLevel(pmValue)
        } else {
            pmValue = item.pm10.toInt()
            pmLevel = PM25Helper.pm10ValueTolLevel(pmValue)
        }
        val markerIcon = MapIconUtils.createGoogleMapItemIcon(
            AirBoxApplication.airBoxApplicationContext,
            item.odm, pmLevel, status!!, adfStatus
        )
        return markerIcon.makeIcon(if (isOffline) "!" else pmValue.toString())
    }
}
