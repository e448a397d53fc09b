/*
 * Holds a scanned Wi-Fi list under the "list" key and turns it into ApInfo entries for callers.
 * Only SSID, security and band carry over, while BSSID, channel and signal are dropped.
 */
package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants
import com.normerel.etx.provisioning.socket.data.ApInfo
import com.google.gson.annotations.SerializedName

internal class GetSiteSurveyListCommand(@SerializedName("list") val wifiList: ArrayList<WiFiInfo>? = null) :
    TsIotCommand(Constants.Commands.GET_SITE_SURVEY_LIST) {

    internal companion object Functions {
        /**
         * Copies entries in list order, one ApInfo per WiFiInfo. An empty input gives an empty
         * result, and duplicate networks are kept as they are.
         */
        fun generateApInfoList(wifiList: ArrayList<WiFiInfo>): ArrayList<ApInfo> {
            val result = ArrayList<ApInfo>()

            for (wifi in wifiList) {
                result.add(ApInfo(wifi.ssid, wifi.security, wifi.band))
            }

            return result
        }
    }

    /**
     * Every field has a default, so a WiFiInfo can be built with no arguments.
     */
    data class WiFiInfo(
        @SerializedName("ssid")
        val ssid: String = "",
        @SerializedName("bssid")
        private val bssid: String = "",
        @SerializedName("channel")
        val channel: Int = 0,
        @SerializedName("security")
        val security: Int = 0,
        @SerializedName("band")
        val band: Int = 0,
        @SerializedName("signal")
        val signal: Int = 0,
    )
}
