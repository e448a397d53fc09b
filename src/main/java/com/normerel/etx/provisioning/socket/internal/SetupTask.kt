package com.normerel.etx.provisioning.socket.internal

/**
 * Step the socket provisioning loop runs next.
 */
enum class SetupTask {
    IDLE,
    GET_DESCRIPTION,
    SET_VALIDATE,
    GET_VALIDATE,
    SCAN_AP_LIST,
    GET_AP_LIST,
    START_PROVISIONING,
    GET_PROVISIONING_RESULT,
    GET_PROVISIONING_FAILED_REASON,
    CLOSE_AP_MODE,
    DISCONNECT
}
