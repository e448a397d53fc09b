/*
 * Wraps a map item and reads its position once at construction; equality and hashing defer to the
 * wrapped item, so wrappers of equal items match.
 */
package com.garmetra.airbox.tools.maputils.google

import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.google.android.gms.maps.model.LatLng

class QuadItem<T : GoogleMapItem>(val clusterItem: T) {

    val position: LatLng

    init {
        position = clusterItem.position
    }

    override fun hashCode(): Int {
        return clusterItem.hashCode()
    }

    override fun equals(other: Any?): Boolean {

        val ret: Boolean

        // Any QuadItem counts, whatever its type argument.
        ret = if (other is QuadItem<*>) {
            other.clusterItem == clusterItem
        } else {
            false
        }

        return ret
    }
}
