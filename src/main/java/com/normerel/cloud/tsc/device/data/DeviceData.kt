/*
 * Base JSON body for device calls, combining token, device id, optional app id, paging values and
 * a channel.
 */
package com.normerel.cloud.tsc.device.data

import com.normerel.cloud.tsc.ResponseData
import com.google.gson.annotations.SerializedName

/**
 * With Gson's default settings a null appId is left out of the output, while offset and limit
 * default to 0 and channel to "", so those are always written.
 */
open class DeviceData(
        @SerializedName("token") protected val token: String,
        @SerializedName("devid") val id: String,
        @SerializedName("appid") private val appId: String? = null,
        @SerializedName("skip") private val offset: Int? = 0,
        @SerializedName("limit") private val limit: Int? = 0,
        @SerializedName("channel") private val channel: String? = "",
        @SerializedName("data") private val deviceData: Data = Data(channel)
) : ResponseData() {

    /**
     * Nested "data" object. Its default copies the constructor's channel, so the same value
     * appears both at the top level and under "data".
     */
    data class Data constructor(
        @SerializedName("channel") private var channel: String? = null) {
    }

}
