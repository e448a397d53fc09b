package com.normerel.etx.provisioning.enums

/**
 * Log level handed to the native provisioning library.
 */
enum class ProvisioningDebugLevel(val value: Int) {
    NONE(0)
}
