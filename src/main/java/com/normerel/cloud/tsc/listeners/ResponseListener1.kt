package com.normerel.cloud.tsc.listeners

import com.normerel.cloud.tsc.RequestStatus

/**
 * Like ResponseListener, with the request's tag (a device id, the queried types) handed back first.
 */
fun interface ResponseListener1<T1, in T2> {
    fun onNotify(tag: T1, data: T2?, status: RequestStatus, e: Exception?)
}
