package com.normerel.etx.provisioning.data

import com.normerel.etx.provisioning.enums.ProvisioningStatus

/**
 * Result of a native call giving text (a nonce, a signature): the status and the text.
 */
class ProvisioningStringResponse(val status: ProvisioningStatus, val data: String)
