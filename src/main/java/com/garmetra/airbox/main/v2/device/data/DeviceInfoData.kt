/*
 * Gson target for a device info reply, where the JSON objects "basic" and "status" map onto
 * ClsBasic and ClsStatus. Fields keep their initial values when the reply omits their keys.
 */
package com.garmetra.airbox.main.v2.device.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceInfoData {
    @Expose
    @SerializedName("basic")
    val basicData: ClsBasic = ClsBasic()
    @Expose
    @SerializedName("status")
    val statusData: ClsStatus = ClsStatus()

    class ClsBasic {
        @Expose
        @SerializedName("uploaddata.enable")
        var upgradeEnable = -1
            private set
    }

    class ClsStatus {
        @Expose
        @SerializedName("moisture")
        var moisture: Int = 0
        @Expose
        @SerializedName("pm10")
        var pM10Value: String? = null
            private set
        @Expose
        @SerializedName("pm2.5")
        var pM25Value: Int = 0
        @Expose
        @SerializedName("temperature")
        var temperature: String? = null
        @Expose
        @SerializedName("co2")
        var co2 = "0"
            private set
        @Expose
        @SerializedName("hcho")
        var hcho = "0"
            private set
        @Expose
        @SerializedName("tvoc")
        var tvoc = "0"
            private set
    }
}
