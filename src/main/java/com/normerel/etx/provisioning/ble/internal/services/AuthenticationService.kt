/*
 * Groups three UUID constants in a companion object, with no service-level UUID alongside them.
 */
package com.normerel.etx.provisioning.ble.internal.services

class AuthenticationService {
    companion object {
        /**
         * Has the same value, DA05, as DeviceInfoService.UUID_RANDOMIZED_KEY_2, so both names
         * identify one entry.
         */
        val UUID_RANDOMIZED_KEY_1: java.util.UUID =
            java.util.UUID.fromString("0000DA05-0000-1000-8000-00805F9B34FB")

        val UUID_RANDOMIZED_NUMBER_IN: java.util.UUID =
            java.util.UUID.fromString("0000DA41-0000-1000-8000-00805F9B34FB")
        val UUID_RANDOMIZED_NUMBER_OUT: java.util.UUID =
            java.util.UUID.fromString("0000DA42-0000-1000-8000-00805F9B34FB")
    }
}
