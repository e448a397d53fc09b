package com.normerel.cloud.tsc.listeners

import com.normerel.cloud.tsc.RequestStatus

/**
 * Receives one SDK reply: its data (null on a failure), its status, and the failure, if any.
 */
fun interface ResponseListener<in T> {
    fun onNotify(responseData: T?, status: RequestStatus, exception: Exception?)
}
