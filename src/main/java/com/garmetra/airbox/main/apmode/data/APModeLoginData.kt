/*
 * Gson model of the device's reply to an AP mode login, split into feature, status, basic and
 * network groups that mirror the reply's JSON objects. DataMaker.parser or parserNormal fills it
 * by reflection, writing private fields through their @Expose and @SerializedName keys, so the
 * private setters only stop app code from changing values. A field whose key is missing from the
 * reply keeps its initial value, so callers see 0, an empty string or null rather than an error.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APModeLoginData {
    class ClsFeature {
        @Expose
        @SerializedName("gps.fuzzy")
        private var fuzzyEnabled = 0
    }

    class ClsBasic {
        @Expose
        @SerializedName("produce.country.code")
        private var nCountryCode = 0

        @Expose
        @SerializedName("model.id")
        private var nModel = 0

        @Expose
        @SerializedName("name.maxlen")
        var nNameMaxLen = 0
            private set

        @Expose
        @SerializedName("cgiversion")
        private var strCGIVer: String? = null

        @Expose
        @SerializedName("model")
        var strModel: String? = null
            private set

        @Expose
        @SerializedName("mac")
        var strMac = ""
            private set

        @Expose
        @SerializedName("name")
        var strName = ""
            private set

        @Expose
        @SerializedName("fwversion")
        var strFWVer = ""
            private set

        @Expose
        @SerializedName("protocolversion")
        private var strProtocolVer = ""

        /**
         * uploadEnable is a val, so app code can only read it; -1 is what remains when the reply
         * carries no uploaddata.enable key.
         */
        @Expose
        @SerializedName("uploaddata.enable")
        val uploadEnable = -1
    }

    /**
     * Addressing fields read from the reply; only the IP type, the port and the DHCP and static
     * IPs have public getters.
     */
    class ClsNetwork {
        @Expose
        @SerializedName("ip.type")
        var nIPType = 0
            private set

        @Expose
        @SerializedName("http.port")
        var nWebPort = 0
            private set

        @Expose
        @SerializedName("ip.dhcp.ip")
        var strDHCPIP: String? = null
            private set

        @Expose
        @SerializedName("ip.static.dns1")
        private var strStaticDNS1: String? = null

        @Expose
        @SerializedName("ip.static.gateway")
        private var strStaticGateway: String? = null

        @Expose
        @SerializedName("ip.static.ip")
        var strStaticIP: String? = null
            private set

        @Expose
        @SerializedName("ip.static.netmask")
        private var strStaticMask: String? = null
    }

    /**
     * Readings arrive with mixed types: decimal readings are kept as strings exactly as sent,
     * while PM2.5 and humidity are whole numbers.
     */
    class ClsStatus {
        /**the CO2 PPM from AirBox(value : ####.#) */
        @Expose
        @SerializedName("co2")
        var cO2: String? = null
            private set

        /**the PM2.5 AQI from AirBox(value : ###) */
        @Expose
        @SerializedName("pm2.5")
        var pm25Value: Int = 0
            private set

        /**the TVOC PPB from AirBox(value : #####.#) */
        @Expose
        @SerializedName("tvoc")
        var tVOC: String? = null
            private set

        /**the Temperature degree C from AirBox(value : ##.#) */
        @Expose
        @SerializedName("temperature")
        var temperature: String? = null
            private set

        /**the Humidity % from AirBox */
        @Expose
        @SerializedName("moisture")
        var moisture: Int = 0
            private set

        /**the HCHO PPM from AirBox(value : #.###) */
        @Expose
        @SerializedName("hcho")
        var hCHO: String? = null
            private set
    }

    @Expose
    @SerializedName("feature")
    private var objFeature: ClsFeature? = null

    /**
     * The three groups are created up front, so a reply that omits status, basic or network still
     * leaves a non-null object whose fields hold their defaults.
     */
    @Expose
    @SerializedName("status")
    val objStatus: ClsStatus = ClsStatus()

    @Expose
    @SerializedName("basic")
    val objBasic: ClsBasic = ClsBasic()

    @Expose
    @SerializedName("network")
    val objNetwork: ClsNetwork = ClsNetwork()

}
