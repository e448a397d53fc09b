package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

/**
 * Gson model of the site survey reply. The access point list sits under the literal key
 * "wifi.survey" inside "network".
 */
class SiteSurveyData {
    @SerializedName("network")
    @Expose
    val objNetwork = ClsNetwork()

    // WiFi Site Survey
    class ClsNetwork {
        // Starts as an empty list, so when the key is missing callers can iterate without a null
        // check.
        @SerializedName("wifi.survey")
        @Expose
        val aryData:List<ClsSurveyData> = mutableListOf()
    }

    class ClsSurveyData {
        //APList Array list of Site Survey:

        //    Site Survey: SSID

        @SerializedName("ssid")
        @Expose
        @JvmField
        var strSSID:String?=null

        //    Site Survey: BSSID

        @SerializedName("bssid")
        @Expose
        val strBSSID:String?=null

        //    Site Survey: MAC Address

        @SerializedName("mac")
        @Expose
        private var strMacAddr:String?=null

        //    Site Survey: WiFi mode

        @SerializedName("mode")
        @Expose
        val strMode: String? =null


        //    Site Survey: WiFi Channel

        @SerializedName("channel")
        @Expose
        @JvmField
        var nChannel: Int=0


        //    Site Survey: WiFi Signal

        @SerializedName("signal")
        @Expose
        @JvmField
        var nSignal:Int=0

        //    Site Survey: WiFi Encryption

        @SerializedName("encryption")
        @Expose
        @JvmField
        var strEncryption:String?=null

        //    Site Survey: WiFi Authentication

        @SerializedName("auth")
        @Expose
        val strAuth:String?=null

    }
}
