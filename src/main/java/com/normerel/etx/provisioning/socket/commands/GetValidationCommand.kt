/*
 * Carries a certificate and its signature under the "cert" and "sign" keys, tagged as
 * GET_VALIDATION.
 */
package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants
import com.google.gson.annotations.SerializedName

internal class GetValidationCommand(@SerializedName("cert") val certificate: String = "", @SerializedName("sign") val sign: String = "") :
    TsIotCommand(Constants.Commands.GET_VALIDATION)
