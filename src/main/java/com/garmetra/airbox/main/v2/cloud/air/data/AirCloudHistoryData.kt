/*
 * Gson target for the history reply that AirCloudManager parses; every field stays null when its
 * key is missing from the JSON, so readers must null-check each list.
 */
package com.garmetra.airbox.main.v2.cloud.air.data

import com.google.gson.annotations.SerializedName

/**
 * The air cloud's history of one device: the time labels and one value list per sensor.
 */
class AirCloudHistoryData {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("labels")
    var labels: List<String>? = null

    @SerializedName("pm25")
    var pm25List: List<Float>? = null

    @SerializedName("pm10")
    var pm10List: List<Float>? = null

    @SerializedName("temperature")
    var temperatureList: List<Float>? = null

    @SerializedName("humidity")
    var humidityList: List<Float>? = null

    @SerializedName("co2")
    var co2List: List<Float>? = null

    @SerializedName("hcho")
    var hchoList: List<Float>? = null

    @SerializedName("tvoc")
    var tvocList: List<Float>? = null

    /**
     * Prints only the status and label count, e.g. labels=24 for 24 labels or labels=null when
     * absent.
     */
    override fun toString(): String {
        return "AirCloudHistoryData(status=$status, labels=${labels?.size})"
    }
}
