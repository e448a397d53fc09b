package com.normerel.etx.provisioning.interfacies

import com.normerel.etx.handle.api.Safety
import com.normerel.etx.provisioning.ProvisioningHelper
import com.normerel.etx.provisioning.enums.ProvisioningDebugLevel

/**
 * Base of a provisioning client: the device being set up and the native helper that talks to it,
 * signing with the app's key from the SDK settings.
 */
abstract class BaseSetupClient<D> {
    abstract val setupDevice: D

    private val helper by lazy {
        ProvisioningHelper(Safety.verifiedInformation.certPem, Safety.verifiedInformation.privateKeyPem,
            ProvisioningDebugLevel.NONE)
    }

    fun getPoviHelper(): ProvisioningHelper = helper
}
