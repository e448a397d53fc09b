/*
 * Base for each command: the command kind goes under "cmd" and an optional numeric result under
 * "result", and json() hands the object to TsIotJsonParser.
 */
package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants
import com.normerel.etx.provisioning.socket.internal.TsIotJsonParser
import com.google.gson.annotations.SerializedName

/**
 * result stays null unless a subclass passes one; GetProvisioningStatusCommand, for example,
 * passes its state's value.
 */
open class TsIotCommand(@SerializedName("cmd") private val command: Constants.Commands, @SerializedName("result") val result: Int? = null) {

    override fun toString(): String {
        return "command: $command, result: $result"
    }

    /**
     * Passes the runtime instance, so a subclass object, not just the base, reaches the parser.
     */
    fun json(): String {
        return TsIotJsonParser.create(this)
    }

}
