/*
 * Models a Gson-filled air-quality response that carries a queried time window (start_time,
 * end_time) beside the echoed request fields. The request fields are private constructor vals. The
 * device list has a public getter and a private setter, so callers can read it after parsing but
 * cannot replace it. Each AirboxDataInfo entry exposes its identity strings, timestamp,
 * particulate, temperature, humidity and GPS readings as read-only properties. The type, pm1, co2,
 * co, hcho and tvoc fields stay private and show up only through toString, equals and hashCode.
 */
package com.normerel.cloud.tsc.query.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter is a private val tied to its JSON key, so these request values can
 * be read only from inside this class.
 */
class AirBoxDataOutdoor(
    @SerializedName("access_token")
    private val accessToken: String?,

    @SerializedName("odm")
    private val odm: Array<String>,

    @SerializedName("request_type")
    private val requestType: String,

    @SerializedName("type")
    private val type: Array<String>,

    @SerializedName("devices_id_list")
    private val ids: Array<String>,

    @SerializedName("start_time")
    private val startTime: String?,

    @SerializedName("end_time")
    private val endTime: String?
) : ResponseData() {

    /**
     * Null when the devices key is missing. Callers cannot assign it, but Gson writes the field by
     * reflection, which a private setter does not block.
     */
    @SerializedName("devices")
    var dataList: List<AirboxDataInfo>? = null
        private set

    class AirboxDataInfo {

        /**
         * Each property with a private setter can be read but not assigned from outside. Reading a
         * lateinit string whose key was missing from the JSON throws
         * UninitializedPropertyAccessException, while a missing number just reads as 0.
         */
        @SerializedName("device_id")
        lateinit var deviceID: String
            private set

        @SerializedName("device_name")
        lateinit var deviceName: String
            private set

        @SerializedName("mac")
        lateinit var deviceMAC: String
            private set

        @SerializedName("model")
        lateinit var model: String
            private set

        @SerializedName("adf_status")
        var adfStatus: Int = 0
            private set

        @SerializedName("fw_ver")
        lateinit var fwVersion: String
            private set

        /**
         * Unlike most of its neighbours, type has no public getter, yet it still counts in
         * equality and hashing.
         */
        @SerializedName("type")
        private lateinit var type: String

        @SerializedName("odm")
        lateinit var odm: String
            private set

        @SerializedName("utc_time")
        lateinit var utcTime: String
            private set

        @SerializedName("pm25")
        var pm25: Float = 0f
            private set

        @SerializedName("pm10")
        var pm10: Float = 0f
            private set

        @SerializedName("pm1")
        private var pm1: Float = 0f

        @SerializedName("t")
        var temp: Float = 0f
            private set

        @SerializedName("h")
        var hum: Float = 0f
            private set

        @SerializedName("gps_lat")
        var lat: Float = 0f
            private set

        @SerializedName("gps_lon")
        var lon: Float = 0f
            private set

        @SerializedName("co2")
        private var co2: Float = 0f

        @SerializedName("co")
        private var co: Float = 0f

        @SerializedName("hcho")
        private var hcho: Float = 0f

        @SerializedName("tvoc")
        private var tvoc: Float = 0f

        @SerializedName("status")
        lateinit var status: String
            private set

        override fun toString(): String {
            return "AirboxDataInfo(deviceID=$deviceID, deviceName=$deviceName, deviceMAC=$deviceMAC, model=$model, fwVersion=$fwVersion, type=$type, odm=$odm, utcTime=$utcTime, pm25=$pm25, pm10=$pm10, pm1=$pm1, temp=$temp, hum=$hum, lat=$lat, lon=$lon, co2=$co2, co=$co, hcho=$hcho, tvoc=$tvoc, status=$status, adfStatus=$adfStatus)"
        }

        /**
         * Equality covers every field, public and private. Two entries that look the same through
         * their getters can still differ in pm1, co2, co, hcho, tvoc or type. Float fields use
         * compareTo, so NaN matches NaN and 0.0f differs from -0.0f, in line with Float.hashCode.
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
         * Folds field hashes with multiply-by-31 in the same order as equals, so equal entries
         * keep equal hashes. For example, hashes 5 then 7 give 31*5+7 = 162 after the second step.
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
            // adfStatus is its own hash and is added directly. Intermediate sums may wrap on
            // overflow, which does not affect hashing.
            result = 31 * result + adfStatus
            return result
        }
    }

}
