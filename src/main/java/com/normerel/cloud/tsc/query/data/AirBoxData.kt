/*
 * Models a JSON response of air-quality readings per device, which Gson fills by reflection using
 * the @SerializedName keys. The outer object holds the echoed request fields (token, odm, type and
 * device id arrays) and a nullable list of AirboxDataInfo entries, one per device. Each entry
 * holds identity strings, a timestamp and float readings. It defines value equality over all of
 * its fields, so entries can be compared or kept in sets and maps.
 */
package com.normerel.cloud.tsc.query.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

class AirBoxData : ResponseData() {

    @SerializedName("access_token")
    private var accessToken: String? = null

    @SerializedName("odm")
    private lateinit var odm: Array<String>

    @SerializedName("request_type")
    private lateinit var requestType: String

    @SerializedName("type")
    private lateinit var type: Array<String>

    @SerializedName("devices_id_list")
    private lateinit var ids: Array<String>

    /**
     * Stays null when the response has no devices key, while an empty JSON array gives an empty
     * list instead.
     */
    @SerializedName("devices")
    private var dataList: List<AirboxDataInfo>? = null

    class AirboxDataInfo {

        @SerializedName("device_id")
        private lateinit var deviceID: String

        @SerializedName("device_name")
        private lateinit var deviceName: String

        @SerializedName("mac")
        private lateinit var deviceMAC: String

        @SerializedName("model")
        private lateinit var model: String

        /**
         * Numeric fields keep their 0 default when their key is absent, so a missing reading looks
         * the same as a reported 0.
         */
        @SerializedName("adf_status")
        private var adfStatus: Int = 0

        @SerializedName("fw_ver")
        private lateinit var fwVersion: String

        @SerializedName("type")
        private lateinit var type: String

        @SerializedName("odm")
        private lateinit var odm: String

        @SerializedName("utc_time")
        private lateinit var utcTime: String

        @SerializedName("pm25")
        private var pm25: Float = 0f

        @SerializedName("pm10")
        private var pm10: Float = 0f

        @SerializedName("pm1")
        private var pm1: Float = 0f

        @SerializedName("t")
        private var temp: Float = 0f

        @SerializedName("h")
        private var hum: Float = 0f

        @SerializedName("gps_lat")
        private var lat: Float = 0f

        @SerializedName("gps_lon")
        private var lon: Float = 0f

        @SerializedName("co2")
        private var co2: Float = 0f

        @SerializedName("co")
        private var co: Float = 0f

        @SerializedName("hcho")
        private var hcho: Float = 0f

        @SerializedName("tvoc")
        private var tvoc: Float = 0f

        @SerializedName("status")
        private lateinit var status: String

        override fun toString(): String {
            return "AirboxDataInfo(deviceID=$deviceID, deviceName=$deviceName, deviceMAC=$deviceMAC, model=$model, fwVersion=$fwVersion, type=$type, odm=$odm, utcTime=$utcTime, pm25=$pm25, pm10=$pm10, pm1=$pm1, temp=$temp, hum=$hum, lat=$lat, lon=$lon, co2=$co2, co=$co, hcho=$hcho, tvoc=$tvoc, status=$status, adfStatus=$adfStatus)"
        }

        /**
         * Two entries are equal only when every field matches, including utcTime, so readings from
         * one device at different times stay distinct. Reading a lateinit field that Gson never
         * set throws UninitializedPropertyAccessException, so every string key must be present
         * before this, hashCode or toString runs.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is AirboxDataInfo) return false

            return deviceID == other.deviceID &&
                    deviceName == other.deviceName &&
                    deviceMAC == other.deviceMAC &&
                    model == other.model &&
                    fwVersion == other.fwVersion &&
                    type == other.type &&
                    odm == other.odm &&
                    utcTime == other.utcTime &&
                    pm25.compareTo(other.pm25) == 0 &&
                    pm10.compareTo(other.pm10) == 0 &&
                    pm1.compareTo(other.pm1) == 0 &&
                    temp.compareTo(other.temp) == 0 &&
                    hum.compareTo(other.hum) == 0 &&
                    lat.compareTo(other.lat) == 0 &&
                    lon.compareTo(other.lon) == 0 &&
                    co2.compareTo(other.co2) == 0 &&
                    co.compareTo(other.co) == 0 &&
                    hcho.compareTo(other.hcho) == 0 &&
                    tvoc.compareTo(other.tvoc) == 0 &&
                    status == other.status &&
                    adfStatus == other.adfStatus
        }

        /**
         * Folds the field hashes with the usual multiply-by-31 step, in the same field order as
         * equals, so equal entries get equal hashes. For example, deviceID hash 5 and deviceName
         * hash 7 give 31*5+7 = 162 after the second step.
         */
        override fun hashCode(): Int {
            var result = deviceID.hashCode()
            result = 31 * result + deviceName.hashCode()
            result = 31 * result + deviceMAC.hashCode()
            result = 31 * result + model.hashCode()
            result = 31 * result + fwVersion.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + odm.hashCode()
            result = 31 * result + utcTime.hashCode()
            result = 31 * result + pm25.hashCode()
            result = 31 * result + pm10.hashCode()
            result = 31 * result + pm1.hashCode()
            result = 31 * result + temp.hashCode()
            result = 31 * result + hum.hashCode()
            result = 31 * result + lat.hashCode()
            result = 31 * result + lon.hashCode()
            result = 31 * result + co2.hashCode()
            result = 31 * result + co.hashCode()
            result = 31 * result + hcho.hashCode()
            result = 31 * result + tvoc.hashCode()
            result = 31 * result + status.hashCode()
            // An Int is its own hash, so adfStatus is added as is. The running sum may wrap on
            // overflow, which does not affect its use as a hash.
            result = 31 * result + adfStatus
            return result
        }
    }

}
