/*
 * Gson target for a device settings reply. "basic" holds the maximum name length, the firmware
 * version and the name, and "feature" holds the GPS coordinates as strings. Only nNameMaxLen and
 * strFWVer are readable outside, through objBasic, and their private setters leave filling them to
 * Gson.
 */
package com.garmetra.airbox.main.v2.device.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SettingData {

    @Expose
    @SerializedName("basic")
    var objBasic: ClsBasic = ClsBasic()
        private set

    @Expose
    @SerializedName("feature")
    private var objFeature: ClsFeature =
        ClsFeature()


    class ClsFeature {
        @Expose
        @SerializedName("gps.latitude")
        private var strLatitude = ""
        @Expose
        @SerializedName("gps.longitude")
        private var strLongitude = ""

    }

    class ClsBasic {
        @Expose
        @SerializedName("name.maxlen")
        var nNameMaxLen = 0
            private set

        @Expose
        @SerializedName("fwversion")
        var strFWVer = ""
            private set

        @Expose
        @SerializedName("name")
        private var strName = ""
    }
}
