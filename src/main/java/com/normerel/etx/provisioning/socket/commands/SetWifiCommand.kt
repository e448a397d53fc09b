package com.normerel.etx.provisioning.socket.commands

import com.google.gson.annotations.SerializedName
import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "set_wifi" command: the network to join, its password and security type (as the
 * device's Wi-Fi list gives it); the reply carries only the result.
 */
internal class SetWifiCommand(
    @SerializedName("ssid") val ssid: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("security") val security: Int? = null,
) : TsIotCommand(Constants.Commands.SET_WIFI)
