package com.normerel.etx.provisioning.enums

/**
 * Status code of a native provisioning call (0 = success).
 */
enum class ProvisioningStatus(val value: Int) {
    SUCCESS(0),
    UNKNOWN(-1);

    companion object {
        /** The status with this code; any code not listed is UNKNOWN. */
        @JvmStatic
        fun fromValue(value: Int): ProvisioningStatus = values().find { it.value == value } ?: UNKNOWN
    }
}
