/*
 * Holds a group UUID, ED00, and ten further UUIDs numbered DA01 to DA10, all sharing the same
 * trailing hex groups. They carry no @JvmField, so Kotlin reads them as DeviceInfoService.NAME
 * while Java goes through getters on DeviceInfoService.Companion.
 */
package com.normerel.etx.provisioning.ble.internal.services

class DeviceInfoService {
    companion object {
        /**
         * Group identifier; the DA-numbered constants below differ from it only in their second
         * hex group.
         */
        val UUID: java.util.UUID = java.util.UUID.fromString("0000ED00-0000-1000-8000-00805F9B34FB")

        val UUID_MANUFACTOR: java.util.UUID =
            java.util.UUID.fromString("0000DA01-0000-1000-8000-00805F9B34FB")
        val UUID_SERIAL_NUMBER: java.util.UUID =
            java.util.UUID.fromString("0000DA02-0000-1000-8000-00805F9B34FB")
        val UUID_LABEL_UID: java.util.UUID =
            java.util.UUID.fromString("0000DA03-0000-1000-8000-00805F9B34FB")
        val UUID_BT_MAC_ADDR: java.util.UUID =
            java.util.UUID.fromString("0000DA04-0000-1000-8000-00805F9B34FB")
        /**
         * Has the same value, DA05, as AuthenticationService.UUID_RANDOMIZED_KEY_1; changing one
         * without the other makes the two names diverge.
         */
        val UUID_RANDOMIZED_KEY_2: java.util.UUID =
            java.util.UUID.fromString("0000DA05-0000-1000-8000-00805F9B34FB")
        val UUID_AES_ENCRYPTED_NUMBER: java.util.UUID =
            java.util.UUID.fromString("0000DA06-0000-1000-8000-00805F9B34FB")
        val UUID_WIFI_BASIC_INFO: java.util.UUID =
            java.util.UUID.fromString("0000DA07-0000-1000-8000-00805F9B34FB")
        val UUID_FILE_DATA: java.util.UUID =
            java.util.UUID.fromString("0000DA08-0000-1000-8000-00805F9B34FB")
        val UUID_WIFI_NETWORK_INFO: java.util.UUID =
            java.util.UUID.fromString("0000DA09-0000-1000-8000-00805F9B34FB")
        /**
         * Last in the hex sequence DA01 to DA10; CameraStateService picks up at DA11.
         */
        val UUID_INFORM_AUTH_RESET: java.util.UUID =
            java.util.UUID.fromString("0000DA10-0000-1000-8000-00805F9B34FB")
    }
}
