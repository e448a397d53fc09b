package com.garmetra.airbox.tools

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.cos
import kotlin.math.pow

/**
 * Map geometry helpers on latitude/longitude.
 */
object MapUtils {

    private const val METRES_PER_DEGREE = 111320.0

    /** Half the side of the square that counts as a tap on a map item, in world pixels (256 per tile). */
    private const val TOUCH_HALF_SIDE_PX = 24.0

    /** The square of [radius] metres around [center]. */
    fun getGoogleBoundsByRadius(center: LatLng, radius: Int): LatLngBounds {
        val latDelta = radius / METRES_PER_DEGREE
        return bounds(center, latDelta, latDelta / cos(Math.toRadians(center.latitude)))
    }

    /** The square around [center] that a tap covers at map zoom [zoom]. */
    fun getGoogleBoundsByZoom(center: LatLng, zoom: Int): LatLngBounds {
        val lngDelta = TOUCH_HALF_SIDE_PX * 360.0 / (256.0 * 2.0.pow(zoom))
        return bounds(center, lngDelta * cos(Math.toRadians(center.latitude)), lngDelta)
    }

    /** How far apart two points are, for comparison only: lower is nearer. */
    fun getDistanceScore(a: LatLng, b: LatLng): Double {
        val lat = a.latitude - b.latitude
        val lng = (a.longitude - b.longitude) * cos(Math.toRadians((a.latitude + b.latitude) / 2))
        return lat * lat + lng * lng
    }

    private fun bounds(center: LatLng, latDelta: Double, lngDelta: Double) = LatLngBounds(
        LatLng(center.latitude - latDelta, center.longitude - lngDelta),
        LatLng(center.latitude + latDelta, center.longitude + lngDelta))
}
