/*
 * Reports the device token held by a DeviceTokenRefresher to the listener with an OK status and no
 * exception, then returns a fixed tag naming the operation.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.internal.DeviceTokenRefresher

internal class DeviceTokenLambda(
        private val refresher: DeviceTokenRefresher
        , private val listener: ResponseListener<String>) : Function0<String> {
    companion object {
        private const val TAG = "getDeviceToken"
    }

    override fun invoke(): String {
        listener.onNotify(refresher.token, RequestStatus.OK, null)

        return TAG
    }
}
