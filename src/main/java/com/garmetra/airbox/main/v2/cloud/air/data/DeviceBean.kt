/*
 * A Gson model for one device record that can arrive with either of two field sets: device_id,
 * device_name, lat, lon, or id, name, gps_lat, gps_lon. Its accessors merge each pair. theId and
 * getTheName prefer id and name, and the latitude and longitude getters prefer the GPS values when
 * they are non-zero. setTheName and the coordinate setters write both fields of a pair. hashCode
 * and toString read the raw fields, not the merged values.
 */
package com.garmetra.airbox.main.v2.cloud.air.data

import com.garmetra.airbox.tools.ObjectHelper
import com.google.gson.annotations.SerializedName

open class DeviceBean {
    @SerializedName("device_id")    // 裝置 ID
    var deviceId: String? = null
        private set

    @SerializedName("device_name")  // 裝置名稱
    private var deviceName: String? = null

    @SerializedName("org")
    var org: String? = null

    @SerializedName("lat")   // 緯度
    private var latitude = 0.0

    @SerializedName("lon")  // 經度
    private var longitude = 0.0

    @SerializedName("pm25")
    var pm25 = 0.0

    @SerializedName("pm10")   // 裝置 PM 10 數值
    var pm10 = 0.0

    /**
     * This setter also copies id into deviceId. Gson assigns fields directly while parsing, so
     * after parsing the two values can still differ.
     */
    @SerializedName("id")    // 裝置 ID
    var id: String? = null
        set(id) {
            field = id
            deviceId = id
        }

    @SerializedName("name")  // 裝置名稱
    private var name: String? = null

    @SerializedName("utc_time")  // UTC 時間
    private var utcTime: String? = null

    @SerializedName("status")    // 狀態
    var status: String? = null

    @SerializedName("odm")    // ODM
    var odm: String? = null

    @SerializedName("adf_status")
    var adfStatus = 0

    @SerializedName("area") // 區域
    var area: String? = null


    @SerializedName("gps_lat")   // 裝置 GPS 緯度
    private var gpsLatitude = 0.0

    @SerializedName("gps_lon")   // 裝置 GPS 經度
    private var gpsLongitude = 0.0


    @SerializedName("h")    // 濕度
    var humidity = 0.0

    @SerializedName("t")    // 溫度
    var temperature = 0.0

    @SerializedName("pm1")    // 裝置 PM 1.0 數值
    private var pm1 = 0.0

    @SerializedName("hcho")  // 裝置 甲醛數值
    private var hcho = 0.0

    @SerializedName("co2")  // 裝置 二氧化碳數值
    private var co2 = 0

    @SerializedName("tvoc")  // 裝置 TVOC 數值
    private var tvoc = 0

    @SerializedName("time")    // 當下時間
    private var time: String? = null

    /**
     * For example, id "A" with deviceId "B" gives "A"; id null with deviceId "B" gives "B".
     */
    val theId: String?
        get() = if (id != null) id else deviceId

    fun getTheName(): String? {
        return if (name != null) name else deviceName
    }

    fun setTheName(name: String) {
        this.name = name
        deviceName = name
    }

    fun setUtcTime(utcTime: String?) {
        this.utcTime = utcTime
    }

    // 讀取時回傳 GPS 緯度 (無則回傳 lat), 設置時同時更新 lat 與 gps_lat
    fun getLatitude(): Double {
        // Zero counts as missing here. For example, gps_lat 0.0 with lat 25.03 returns 25.03, so a
        // GPS reading of exactly 0.0 always falls back to lat.
        return if (gpsLatitude != 0.0) gpsLatitude else latitude
    }

    fun setLatitude(latitude: Double) {
        this.latitude = latitude
        gpsLatitude = latitude
    }

    // 讀取時回傳 GPS 經度 (無則回傳 lon), 設置時同時更新 lon 與 gps_lon
    fun getLongitude(): Double {
        return if (gpsLongitude != 0.0) gpsLongitude else longitude
    }

    fun setLongitude(longitude: Double) {
        this.longitude = longitude
        gpsLongitude = longitude
    }

    /**
     * The hash uses the raw lat and lon fields and name, not the GPS values or device_name that
     * the getters may return. A null id or name is hashed as an empty string.
     */
    override fun hashCode(): Int {
        return ObjectHelper.hashCode(id ?: "", name ?: "", latitude, longitude, pm25)
    }

    /**
     * The string shows the raw name, id, lat and lon fields, not the merged values from getTheName
     * or the coordinate getters.
     */
    override fun toString(): String {
        val stringHelper = ObjectHelper.toStringHelper(this)
        stringHelper.add("Name", name)
        stringHelper.add("ID", id)
        stringHelper.add("deviceId", deviceId)
        stringHelper.add("PM2.5", pm25)
        stringHelper.add("PM10", pm10)
        stringHelper.add("Temp", temperature)
        stringHelper.add("Humidity", humidity)
        stringHelper.add("lat", latitude)
        stringHelper.add("lon", longitude)
        stringHelper.add("odm", odm)
        stringHelper.add("status", status)


        return stringHelper.toString()
    }
}
