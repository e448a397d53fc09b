package com.normerel.etx.provisioning.enums

/**
 * Progress of a device joining the Wi-Fi and the cloud ("result" of get_prov_status).
 */
enum class ProvisioningState(val value: Int) {
    SUCCESS(0),
    CHECKING(1),
    CONNECT_TO_SERVER_FAILED(2),
    INVALID_COMMAND(-1);

    companion object {
        fun fromValue(value: Int?): ProvisioningState? = values().find { it.value == value }
    }
}
