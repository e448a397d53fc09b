package com.normerel.etx.provisioning.data

import com.normerel.etx.provisioning.enums.ProvisioningStatus

/**
 * Result of a send: the status and the device's reply (empty when nothing was read).
 */
class ProvisioningRawResponse @JvmOverloads constructor(
    val status: ProvisioningStatus,
    val payload: ByteArray = ByteArray(0)
) {
    override fun toString(): String = "$status, ${payload.size} bytes"
}
