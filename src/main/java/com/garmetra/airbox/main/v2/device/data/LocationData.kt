/*
 * Nests coordinates and the fuzzy flag under "feature" for Gson, as the keys gps.fuzzy,
 * gps.latitude and gps.longitude.
 */
package com.garmetra.airbox.main.v2.device.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LocationData(lat: String?, lon: String?, fuzzyEnabled: Int) {

    @Expose
    @SerializedName("feature")
    private var objFeature: ClsFeature = ClsFeature()


    /**
     * Copies the constructor arguments into the nested object, since only objFeature is
     * serialized.
     */
    init {
        objFeature.strLatitude = lat
        objFeature.strLongitude = lon
        objFeature.fuzzyEnabled = fuzzyEnabled
    }

    class ClsFeature {
        @Expose
        @SerializedName("gps.fuzzy")
        var fuzzyEnabled = 0
        @Expose
        @SerializedName("gps.latitude")
        var strLatitude: String? = null
        @Expose
        @SerializedName("gps.longitude")
        var strLongitude: String? = null
    }
}
