/*
 * Holds a group UUID, ED01, and three further UUIDs numbered DA11 to DA13, all with the same
 * trailing hex groups. Callers pick the constant they need; nothing here connects to anything
 * else.
 */
package com.normerel.etx.provisioning.ble.internal.services

class CameraStateService {
    companion object {
        val UUID: java.util.UUID = java.util.UUID.fromString("0000ED01-0000-1000-8000-00805F9B34FB")

        /**
         * Continues the DA numbering right after DeviceInfoService's last entry, DA10, so the two
         * groups never overlap.
         */
        val UUID_RECORDING_STATE: java.util.UUID =
            java.util.UUID.fromString("0000DA11-0000-1000-8000-00805F9B34FB")
        val UUID_VIDEO_BITRATE: java.util.UUID =
            java.util.UUID.fromString("0000DA12-0000-1000-8000-00805F9B34FB")
        val UUID_SCREEN_ORIENTATION: java.util.UUID =
            java.util.UUID.fromString("0000DA13-0000-1000-8000-00805F9B34FB")
    }
}
