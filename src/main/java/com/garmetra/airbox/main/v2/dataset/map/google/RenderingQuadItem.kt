/*
 * Pairs a GoogleMapItem with its marker bitmap and fixed position for rendering. The icon is
 * chosen from the item's PM2.5 or PM10 reading, its offline status and its ADF state. It is looked
 * up in the shared IconLruCache and drawn only when missing, then stored there, so items with
 * equal IconType share one bitmap. Equality and hashing follow the wrapped item.
 */
package com.garmetra.airbox.main.v2.dataset.map.google

import android.graphics.Bitmap

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.utils.MapIconUtils
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.whole.map.IconLruCache
import com.garmetra.airbox.main.v2.whole.map.IconType
import com.google.android.gms.maps.model.LatLng

class RenderingQuadItem(val clusterItem: GoogleMapItem) {
    private var icon: Bitmap? = null
    val position: LatLng

    private fun makeIcon() {
        val pm25ToIntValue : Int
        val level : Int
        // Unit setting 0 selects PM2.5; any other value selects PM10, and the reading is truncated
        // to Int before its level is found.
        if (PM25Helper.getCurrentUnitSetting() == 0) {
            pm25ToIntValue = clusterItem.pm25.toInt()
            level = PM25Helper.pm25ValueTolLevel(pm25ToIntValue)
        }else{
            pm25ToIntValue = clusterItem.pm10.toInt()
            level = PM25Helper.pm10ValueTolLevel(pm25ToIntValue)
        }

        val status : String? = clusterItem.status
        val error = (status == "offline")

        // ADF status becomes -1 when ADF checking is off, so it can never match states 1, 2 or 4
        // below.
        val adfStatus : Int = if (PM25Helper.checkAdf())
            clusterItem.adfStatus
        else -1

        // ADF states 1, 2 and 4 get their own icon, others are keyed by odm
        val iconType : IconType =
            if (error) {
                // All offline items share the no-argument IconType and are labelled "!" instead of
                // a reading.
                IconType()
            }else if(adfStatus == 1 || adfStatus == 2 || adfStatus == 4) {
                IconType(pm25ToIntValue, adfStatus)
            }else{
                IconType(pm25ToIntValue, clusterItem.odm!!)
            }

        val lruIcon = IconLruCache.getInstance(AirBoxApplication.getAirBoxApplicationContext())[iconType]

        if (lruIcon == null) {
            val mapMarkerIcon = MapIconUtils.createGoogleMapItemIcon(AirBoxApplication.getAirBoxApplicationContext()
                ,clusterItem.odm, level,status!!,adfStatus)
            icon = mapMarkerIcon.makeIcon(if (error) "!" else pm25ToIntValue.toString())
            IconLruCache.getInstance(AirBoxApplication.getAirBoxApplicationContext()).put(iconType,icon)
        }else{
            icon = lruIcon
        }
    }

    init {
        // The position is taken once at construction; later moves of the item are not picked up.
        position = clusterItem.position
        makeIcon()
    }

    fun getIcon() : Bitmap?{
        // Builds the icon again when none is held.
        if(icon == null)
            makeIcon()
        return icon
    }

    override fun hashCode(): Int {
        return clusterItem.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is RenderingQuadItem) {
            other.clusterItem.equals(clusterItem)
        } else {
            false
        }
    }
}
