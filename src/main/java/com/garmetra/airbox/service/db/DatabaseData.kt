/*
 * Holds one device's stored settings and readings as the JSON payload that DatabaseCodec encrypts
 * into the database and reads back. Each @Expose field is written under its @SerializedName key.
 * nIdxKey has no @Expose, so it comes from the row's index column instead. Gson sets fields by
 * reflection, so the initializers act as defaults for keys missing from a stored blob, and private
 * setters do not stop reading. @JvmField fields appear to Java as public fields, the rest through
 * getters and setters.
 */
package com.garmetra.airbox.service.db

import com.garmetra.airbox.tools.ObjectHelper
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DatabaseData {
    /**
     * Stored rows depend on the JSON key, not the Kotlin name. Changing a key makes existing blobs
     * fall back to this field's default when they are read.
     */
    @SerializedName("push.register")
    @Expose
    @JvmField
    var nPushRegister: Int = 1

    @SerializedName("push.sound")
    @Expose
    @JvmField
    var strPushSound: String = "0"

    @SerializedName("fw.version")
    @Expose
    var fWVersion: String = ""

    @SerializedName("fw.upgrade.alert")
    @Expose
    @JvmField
    var nFWUpgradeAlert: Int = 1

    @SerializedName("default.password.alert")
    @Expose
    @JvmField
    var nDefaultPasswordAlert: Int = 1

    @SerializedName("pnv")
    @Expose
    @JvmField
    var nPnV: Int = 0

    @SerializedName("ic.stream.profile")
    @Expose
    @JvmField
    var nICStreamProfile: Int = -1

    @SerializedName("gps.longitude")
    @Expose
    @JvmField
    var strLongitude: String = "0"

    @SerializedName("gps.latitude")
    @Expose
    @JvmField
    var strLatitude: String = "0"

    /**
     * Null fields like this one are left out of the JSON, because the Gson builder does not enable
     * serializeNulls. They read back as null.
     */
    @SerializedName("gps.latlng")
    @Expose
    var latLng: LatLng? = null

    /**
     * Outside code changes this through setPM25, because the generated setter is private.
     */
    @SerializedName("pm25")
    @Expose
    var pm25: Int = 0
        private set

    @SerializedName("pm10")
    @Expose
    var pm10: Int = 0
        private set

    @SerializedName("temperature")
    @Expose
    var temperature: Double = 0.toDouble()

    @SerializedName("humidity")
    @Expose
    var humidity: Double = 0.toDouble()

    @SerializedName("location")
    @Expose
    var strLocationID: String? = null

    @SerializedName("updatedTime")
    @Expose
    var lastUpdatedTime: String = ""

    @SerializedName("mac")
    @Expose
    var mac: String? = null

    @SerializedName("duid")
    @Expose
    @JvmField
    var strDUID: String? = null

    @SerializedName("fw.upgrade.version")
    @Expose
    @JvmField
    var strFWUpgradeVer: String? = null

    @SerializedName("fw.upgrade.checktime")
    @Expose
    @JvmField
    var nFWUpgradeCheckTime: Long = 0

    @SerializedName("name")
    @Expose
    @JvmField
    var strName: String? = null

    @SerializedName("model.name")
    @Expose
    @JvmField
    var strModelName: String? = null

    @SerializedName("device.type")
    @Expose
    @JvmField
    var nDeviceType: Int = 0

    /**
     * Stored in the encrypted blob along with the other exposed fields. toString does not pass it
     * to the helper.
     */
    @SerializedName("password")
    @Expose
    @JvmField
    var strPassword: String? = null

    @SerializedName("username")
    @Expose
    @JvmField
    var strUsername: String? = null

    @SerializedName("lan.ip")
    @Expose
    @JvmField
    var strIPAddr: String? = null

    @SerializedName("lan.port")
    @Expose
    @JvmField
    var nWebPort: Int = 0

    @SerializedName("ic.fisheye.mode")
    @Expose
    private var nICFishEyeMode: Int = 0

    @SerializedName("sp.schedule.mon")
    @Expose
    @JvmField
    var strSPScheduleMon: String? = null

    @SerializedName("sp.meter.price")
    @Expose
    @JvmField
    var strSPMeterPrice: String? = null

    @SerializedName("sp.schedule.rules")
    @Expose
    @JvmField
    var strSPScheduleRules: String? = null

    @SerializedName("upgradeEnable")
    @Expose
    var upgradeEnable: Int = -1

    @SerializedName("co2")
    @Expose
    var deviceCO2: String = "0"

    @SerializedName("hcho")
    @Expose
    var deviceHCHO: String = "0"

    @SerializedName("tvoc")
    @Expose
    var deviceTVOC: String = "0"

    @SerializedName("odm")
    @Expose
    var odm: String = ""

    @SerializedName("status")
    @Expose
    var status: String = ""

    @SerializedName("adf_status")
    @Expose
    var adfStatus: Int = 0

    @SerializedName("sync.time")
    @Expose
    var syncTime: Long = 0

    @SerializedName("temperature.min")
    @Expose
    var temperatureMin: String = "26"

    @SerializedName("temperature.max")
    @Expose
    var temperatureMax: String = "32"

    // Field, not serialized, set by decrypt.
    @JvmField
    var nIdxKey: Int = 0

    /**
     * Passes only some fields to the helper: identification, PM values, temperature, humidity and
     * status. Credentials and network settings stay out of the result.
     */
    override fun toString(): String {
        return ObjectHelper.toStringHelper(this)
                .add("id", strDUID)
                .add("MAC", mac)
                .add("odm", odm)
                .add("Name", strName)
                .add("Model", strModelName)
                .add("PM10", pm10)
                .add("PM2.5", pm25)
                .add("Temp", temperature)
                .add("Humidity", humidity)
                .add("Status", status)
                .toString()
    }

    /**
     * Its JVM name setPM25 differs from the property's private setPm25, so both can exist
     * together.
     */
    fun setPM25(pm25: Int) {
        this.pm25 = pm25
    }

    fun setPM10(pm10: Int) {
        this.pm10 = pm10
    }
}
