package com.normerel.socket

/**
 * State of the socket to a device.
 */
enum class ConnectionState {
    CONNECTED,
    DISCONNECTED
}
