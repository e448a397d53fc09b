package com.normerel.cloud.tsc.device.data

import com.google.gson.annotations.SerializedName

/**
 * Body of /DevSend: a command for the device (watchDog "Reboot", "start_recording") on a channel,
 * with the device token.
 */
class NotifyCameraData(
    @SerializedName("token") private val token: String,
    @SerializedName("devid") private val uuid: String,
    @SerializedName("channel") private val channel: String,
    @SerializedName("watchdog") private val watchDog: String
)
