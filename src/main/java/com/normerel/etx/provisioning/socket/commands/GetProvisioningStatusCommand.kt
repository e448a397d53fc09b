/*
 * Asks for or reports provisioning status; the optional state's value becomes the base result
 * code.
 */
package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.enums.ProvisioningState
import com.normerel.etx.provisioning.socket.Constants
import com.google.gson.annotations.SerializedName

internal class GetProvisioningStatusCommand(state: ProvisioningState? = null) :
    TsIotCommand(Constants.Commands.GET_PROVISIONING_STATUS, state?.value) {
    /**
     * Only deserialization can fill this because the setter is private, and it stays null when no
     * "reason" key is present.
     */
    @SerializedName("reason")
    var reason: String? = null
        private set
}
