/*
 * Builds the query URL for the map page from settings fixed at construction, and the location can
 * be replaced later. Builder collects url, version, standard type, map type and location, and
 * build hands them to the private constructor. getTheUrl then joins them into query parameters.
 * windyEnable and mapType are kept as public fields but are not part of the URL.
 */
package com.garmetra.airbox.main.v2.cloud.air.web

import android.location.Location

class AirWebSettings private constructor(private val url: String?, private val favorite: Boolean,
                                         var windyEnable: Int,
                                         private var standardType: Int,
                                         var mapType: Int,
                                         private var location: Location?,
                                         private val version: String?) {

    /**
     * Generate the url which will be shown in the WebView
     */
    fun getTheUrl(): String {
        return generate(url, favorite, standardType, location)
    }

    fun setLocation(location: Location?) {
        this.location = location
    }

    /**
     * Example: base url "base", favorite false, standard 1, no location and no version give
     * base?favorite=n&aqi=y&windver=2.
     */
    private fun generate(url: String?, favorite: Boolean, standard: Int, location: Location?): String {
        val builder = StringBuilder()
        builder.append(url)
        builder.append("?favorite=").append(if (favorite) "y" else "n")
        // Only standard type 1 yields aqi=y, and 0 or any other value gives aqi=n.
        builder.append("&").append("aqi=").append(if (standard == 1) "y" else "n")
        // lat and lng are added as a pair, and only when a location is set.
        if (location != null) {
            builder.append("&").append("lat=").append(location.latitude)
            builder.append("&").append("lng=").append(location.longitude)
        }
        if (version != null) {
            builder.append("&").append("appver=").append(version)
        }
        // windver=2 is always appended, whatever the other settings are.
        builder.append('&').append(PARAM_WIND).append("=").append(VAR_WIND_VERSION)
        return builder.toString()
    }

    companion object {
        private const val PARAM_WIND = "windver"
        private const val VAR_WIND_VERSION = "2"
    }

    class Builder {
        private var favorite: Boolean = false
        private var url: String? = null
        private var version: String? = null
        private var windyEnable: Int = 0
        private var standardType: Int = 0
        private var mapType: Int = 0
        private var location: Location? = null

        fun setUrl(url: String?): AirWebSettings.Builder {
            // Fails at once with NullPointerException on a null url.
            if (url == null) {
                throw NullPointerException("You can't assigned url as null.")
            }
            this.url = url
            return this
        }

        fun setVersion(version: String?): AirWebSettings.Builder {
            this.version = version
            return this
        }



        fun setStandardType(standardType: Int): AirWebSettings.Builder {
            this.standardType = standardType
            return this
        }

        fun setMapType(mapType: Int): AirWebSettings.Builder {
            this.mapType = mapType
            return this
        }

        fun setLocation(location: Location?): AirWebSettings.Builder {
            this.location = location
            return this
        }

        fun build(): AirWebSettings {
            // favorite and windyEnable are passed at their initial false and 0, since the Builder
            // has no setter for them.
            return AirWebSettings(url, favorite, windyEnable, standardType, mapType, location, version)
        }
    }

}
