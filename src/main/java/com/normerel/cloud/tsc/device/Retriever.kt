/*
 * Adapts a lambda to ResponseListener<String>, handing it only the possibly null response and
 * dropping the status and exception.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener

internal class Retriever(private val onResponse: (String?) -> Unit) : ResponseListener<String> {
    override fun onNotify(response: String?, requestStatus: RequestStatus, exception: Exception?) {
        onResponse(response)
    }
}
