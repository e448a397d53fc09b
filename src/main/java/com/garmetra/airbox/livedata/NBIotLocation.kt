/*
 * Latitude and longitude coordinates, plus an optional place name.
 */
package com.garmetra.airbox.livedata

data class NBIotLocation(
    val lat: Double,
    val lon: Double,
    val name: String?
)
