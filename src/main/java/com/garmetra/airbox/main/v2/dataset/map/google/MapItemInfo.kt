/*
 * Holds one map item with flags recording whether it was refreshed and added.
 */
package com.garmetra.airbox.main.v2.dataset.map.google

class MapItemInfo {
    var mapItem: GoogleMapItem? = null
    var isRefreshed = false
    var isAdded = false
}
