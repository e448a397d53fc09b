/*
 * Callbacks of the socket provisioning steps. Apart from onConnectionStateChanged, each pairs the
 * step's outcome with a nullable Exception. The nullable outcomes (device id, AP list, state,
 * reason) can also be null, so handlers must check both.
 */
package com.normerel.etx.provisioning.interfacies

import com.normerel.etx.provisioning.enums.CommandResult
import com.normerel.etx.provisioning.enums.ProvisioningState
import com.normerel.etx.provisioning.socket.data.ApInfo
import com.normerel.socket.ConnectionState

/**
 * Results of the socket provisioning steps, in the order they run.
 */
interface SocketDeviceSetupListener {
    fun onConnectionStateChanged(state: ConnectionState)

    fun onGetDescription(deviceId: String?, e: Exception?)

    fun onKeyDerivation(success: Boolean, e: Exception?)

    fun onGetApList(apList: ArrayList<ApInfo>?, e: Exception?)

    fun onStartProvisioning(result: CommandResult, e: Exception?)

    fun onGetProvisioningState(state: ProvisioningState?, e: Exception?)

    fun onGetProvisioningFailedReason(reason: String?, e: Exception?)

    fun onCloseApMode(success: Boolean, e: Exception?)
}
