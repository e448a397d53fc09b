package com.normerel.etx.provisioning.socket.commands

import com.google.gson.annotations.SerializedName
import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "set_validate_data" command: the app's nonce and its signature of the device's
 * nonce; the reply carries only the result.
 */
internal class SetValidationCommand(
    @SerializedName("nonce") val nonce: String? = null,
    @SerializedName("sign") val sign: String? = null,
) : TsIotCommand(Constants.Commands.SET_VALIDATION)
