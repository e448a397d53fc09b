/*
 * Waits up to TIMEOUT_MS for a FutureTask<String> and passes its result or failure to an optional
 * listener.
 */
package com.normerel.cloud.tsc.app

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

class GetResultRunnable(
    private val task: FutureTask<String>,
    listener: ResponseListener<in String>?
) : Runnable {
    private val listener: ResponseListener<String>? = listener as ResponseListener<String>?

    override fun run() {
        val response = try {
            // Blocks the running thread for up to 30000 ms; a timeout, an interruption or an
            // exception thrown inside the task all take the catch path.
            task[EndpointImp.Constants.TIMEOUT_MS, TimeUnit.MILLISECONDS]
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onNotify(null, RequestStatus.IO_EXCEPTION, e)
            return
        }
        listener?.onNotify(response, RequestStatus.OK, null)
    }

}
