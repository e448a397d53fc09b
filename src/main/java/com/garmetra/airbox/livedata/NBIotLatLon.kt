/*
 * Pairs a device ID with a callback that receives its location or null.
 */
package com.garmetra.airbox.livedata

data class NBIotLatLon(
    val ID: String,
    val locCallback:(NBIotLocation?)->Unit
)
