/*
 * Request body sent to the device to join a Wi-Fi network, carrying the SSID, security settings,
 * WEP keys and optional static IP settings under the network object. Callers fill the public
 * fields of objNetwork and pass the whole object to DataMaker, which writes only @Expose fields
 * under their dotted keys.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APModeWiFiData {
    inner class ClsNetwork {
        @Expose
        @SerializedName("ip.type")
        var nIPType = 0

        @Expose
        @SerializedName("wifi.check")
        var nCheck = 1

        @Expose
        @SerializedName("wifi.channel")
        var nChannel = 0

        @Expose
        @SerializedName("wifi.mode")
        var strMode = ""

        @Expose
        @SerializedName("wifi.ssid")
        var strSSID = ""

        @Expose
        @SerializedName("wifi.bssid")
        var strBSSID = ""

        @Expose
        @SerializedName("wifi.auth")
        var strAuthenication = ""

        @Expose
        @SerializedName("wifi.encryption")
        var strEncryption = ""

        @Expose
        @SerializedName("wifi.wpakey")
        var strWPAKey: String? = ""

        /**
         * These defaults select key 1 at 64-bit length, so a request that never sets the WEP
         * fields still carries those values.
         */
        @Expose
        @SerializedName("wifi.wepkeyIndex")
        var nWEPKeyIdx = 1

        @Expose
        @SerializedName("wifi.wepkeylength")
        var nWEPKeyLength = 64

        @Expose
        @SerializedName("wifi.wepkey1")
        var strWEPKey1: String? = ""

        @Expose
        @SerializedName("wifi.wepkey2")
        var strWEPKey2: String? = ""

        @Expose
        @SerializedName("wifi.wepkey3")
        var strWEPKey3: String? = ""

        @Expose
        @SerializedName("wifi.wepkey4")
        var strWEPKey4: String? = ""

        @Expose
        @SerializedName("wifi.wepkeyformat")
        var nWEPKeyFormat = 0

        /**
         * The static IP fields start null: DataMaker.create and createNormal send them as JSON
         * null, while createWithoutNull leaves them out.
         */
        @Expose
        @SerializedName("ip.static.ip")
        var strStaticIP:String? = null

        @Expose
        @SerializedName("ip.static.netmask")
        var strStaticMask: String? = null

        @Expose
        @SerializedName("ip.static.gateway")
        var strStaticGateway:String? = null

        @Expose
        @SerializedName("ip.static.dns1")
        var strStaticDNS1:String? = null

    }

    @Expose
    @SerializedName("network")
    val objNetwork = ClsNetwork()

    var WEP_FORMAT_HEX: Int = 0
        private set
    val WEP_FORMAT_ASCCII: Int = 1
    val WEP_LENGTH_64: Int = 64

    val WEP_LENGTH_128: Int = 128
}
