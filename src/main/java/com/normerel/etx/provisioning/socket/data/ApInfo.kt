package com.normerel.etx.provisioning.socket.data

/**
 * A Wi-Fi network the device sees: its name, security type and band.
 */
data class ApInfo(val ssid: String, val security: Int, val band: Int)
