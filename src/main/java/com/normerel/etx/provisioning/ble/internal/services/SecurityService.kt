/*
 * Holds a group UUID, ED04, and seven further UUIDs numbered DA31 to DA37. All of them are plain
 * companion vals, so Java reaches them through SecurityService.Companion getters.
 */
package com.normerel.etx.provisioning.ble.internal.services

class SecurityService {
    companion object {
        /**
         * Group identifier; its ED prefix sets it apart from the DA-numbered constants below.
         */
        val UUID: java.util.UUID = java.util.UUID.fromString("0000ED04-0000-1000-8000-00805F9B34FB")
        /**
         * DA31 opens a run without gaps that ends at DA37 with UUID_SOFT_AP_CHANNEL.
         */
        val UUID_ENABLE_BY: java.util.UUID =
            java.util.UUID.fromString("0000DA31-0000-1000-8000-00805F9B34FB")
        val UUID_ENCRYPTION_TIMEOUT: java.util.UUID =
            java.util.UUID.fromString("0000DA32-0000-1000-8000-00805F9B34FB")
        val UUID_PASSWORD: java.util.UUID =
            java.util.UUID.fromString("0000DA33-0000-1000-8000-00805F9B34FB")
        val UUID_SSID: java.util.UUID =
            java.util.UUID.fromString("0000DA34-0000-1000-8000-00805F9B34FB")
        val UUID_ENCRYPTION_ALGORITHM: java.util.UUID =
            java.util.UUID.fromString("0000DA35-0000-1000-8000-00805F9B34FB")
        val UUID_SSID_HIDING: java.util.UUID =
            java.util.UUID.fromString("0000DA36-0000-1000-8000-00805F9B34FB")
        val UUID_SOFT_AP_CHANNEL: java.util.UUID =
            java.util.UUID.fromString("0000DA37-0000-1000-8000-00805F9B34FB")
    }
}
