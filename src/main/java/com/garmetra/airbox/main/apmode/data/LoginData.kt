/*
 * Gson-mapped fields describe a JSON object. Its top-level keys "status", "basic", "network",
 * "datetime" and "feature" each map to a nested class, and its inner keys, many containing dots
 * such as "ip.static.gateway", are bound through @SerializedName. Every field carries @Expose, so
 * a Gson built with excludeFieldsWithoutExposeAnnotation, as SearchParser builds one, still fills
 * them. The nested classes have no-argument constructors, so a key missing from the JSON leaves
 * the initializer's value in place.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LoginData {
    @SerializedName("status")
    @Expose
    val objStatus = ClsStatus()

    /**
     * Readings arrive with mixed types: moisture and pm2.5 are numbers, while temperature, co2,
     * hcho and tvoc are nullable strings that stay null when their key is absent.
     */
    class ClsStatus {
        // relative humidity
        @SerializedName("moisture")
        @Expose
        val nMoisture = 0

        // temperature
        @SerializedName("temperature")
        @Expose
        val strTemperature: String? = null

        // co2
        @SerializedName("co2")
        @Expose
        val cO2: String? = null

        // hcho
        @SerializedName("hcho")
        @Expose
        val hCHO: String? = null

        // pm2.5
        @SerializedName("pm2.5")
        @Expose
        val nPM2_5: Int = 0

        @SerializedName("tvoc")
        @Expose
        val tVOC: String? = null
    }

    @SerializedName("basic")
    @Expose
    val objBasic = ClsBasic()

    /**
     * Only name and mac are var and can be reassigned after parsing. uploadEnable starts at -1
     * rather than 0, so a reply without "uploaddata.enable" can be told apart from one that sends
     * 0.
     */
    class ClsBasic {
        //    Device Name
        @SerializedName("name")
        @Expose
        var strName: String = ""

        //    Model Name
        @SerializedName("model")
        @Expose
        val strModel:String?=null

        // max length of name character
        @SerializedName("name.maxlen")
        @Expose
        val nNameMaxLen:Int =0


        //    MAC Address
        @SerializedName("mac")
        @Expose
        var strMac:String =""

        //    Firmware version
        @SerializedName("fwversion")
        @Expose
        val strFWVer:String = ""

        //    cloud function setting
        @SerializedName("cloud.enable")
        @Expose
        val nCloud:Int =0

        // upload data setting
        @SerializedName("uploaddata.enable")
        @Expose
        val uploadEnable:Int=-1
    }

    @SerializedName("network")
    @Expose
    val objNetwork = ClsNetwork()

    /**
     * The DHCP address and the static address are parsed independently, and each stays null when
     * its key is missing. nIPType keeps the raw integer from "ip.type".
     */
    class ClsNetwork {

        // ip type
        @SerializedName("ip.type")
        @Expose
        val nIPType: Int=0

        //    DHCP Client IP
        @SerializedName("ip.dhcp.ip")
        @Expose
        val strDHCPIP:String?=null

        //    Static IP
        @SerializedName("ip.static.ip")
        @Expose
        val strStaticIP:String?=null

        @SerializedName("ip.static.netmask")
        @Expose
        private var strStaticMask:String?=null

        // Router
        @SerializedName("ip.static.gateway")
        @Expose
        private var strStaticGateway:String?=null

        // DNS 1
        @SerializedName("ip.static.dns1")
        @Expose
        private var strStaticDNS1:String?=null


        // web port
        @SerializedName("http.port")
        @Expose
        val nWebPort: Int=0
    }

    @SerializedName("datetime")
    @Expose
    private val objDateTime = ClsDateTime()

    class ClsDateTime {

        //    minutes of time zone
        @SerializedName("tzminute")
        @Expose
        private var nTimeMinute:Int=1

        //    daylight enable or not
        @SerializedName("daylight.enable")
        @Expose
        private var nDaylight: Int=0
    }

    @SerializedName("feature")
    @Expose
    val objFeature=ClsFeature()

    class ClsFeature {
        //    GPS latitude

        @SerializedName("gps.latitude")
        @Expose
        val strLatitude:String?=null

        //    GPS longitude
        @SerializedName("gps.longitude")
        @Expose
        val strLongitude:String? =null

        @SerializedName("gps.fuzzy")
        @Expose
        private var  fuzzyEnabled:Int=0
    }

}
