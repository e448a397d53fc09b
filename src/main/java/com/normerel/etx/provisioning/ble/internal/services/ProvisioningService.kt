/*
 * Holds a group UUID, ED06, and eight further UUIDs numbered DA51 to DA58, declared as companion
 * constants. Each shares the same trailing hex groups and differs only in its second group.
 */
package com.normerel.etx.provisioning.ble.internal.services

class ProvisioningService {
    companion object {
        /**
         * Group identifier, kept apart from the DA-numbered values that follow it.
         */
        val UUID: java.util.UUID = java.util.UUID.fromString("0000ED06-0000-1000-8000-00805F9B34FB")

        /**
         * DA51 opens this block, which runs without gaps up to DA58 further down.
         */
        val UUID_RTC_VALUE: java.util.UUID =
            java.util.UUID.fromString("0000DA51-0000-1000-8000-00805F9B34FB")
        val UUID_TIME_ZONE: java.util.UUID =
            java.util.UUID.fromString("0000DA52-0000-1000-8000-00805F9B34FB")
        val UUID_CAMERA_NAME: java.util.UUID =
            java.util.UUID.fromString("0000DA53-0000-1000-8000-00805F9B34FB")
        val UUID_WIFI_NETWORK_NAME: java.util.UUID =
            java.util.UUID.fromString("0000DA54-0000-1000-8000-00805F9B34FB")
        val UUID_WIFI_PASSWORD: java.util.UUID =
            java.util.UUID.fromString("0000DA55-0000-1000-8000-00805F9B34FB")
        val UUID_MISC_DATA: java.util.UUID =
            java.util.UUID.fromString("0000DA56-0000-1000-8000-00805F9B34FB")
        val UUID_CP_VALUE: java.util.UUID =
            java.util.UUID.fromString("0000DA57-0000-1000-8000-00805F9B34FB")
        val UUID_CP_PROGRESS: java.util.UUID =
            java.util.UUID.fromString("0000DA58-0000-1000-8000-00805F9B34FB")
    }
}
