package com.normerel.cloud.tsc.listeners

import com.normerel.cloud.tsc.RequestStatus

/**
 * Receives the outcome of a call whose reply carries no data.
 */
fun interface NonResponseListener {
    fun onNotify(status: RequestStatus, exception: Exception?)
}
