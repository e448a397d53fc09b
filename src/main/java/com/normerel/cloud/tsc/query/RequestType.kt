package com.normerel.cloud.tsc.query

/**
 * "request_type" of an open-data query.
 */
enum class RequestType(val value: String) {
    ALL_DEVICE("all_device")
}
