/*
 * Adapts a string listener so it can receive device token data, passing it just the access token.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.DeviceTokenData

class DeviceTokenListener(private val listener: ResponseListener<String>) : ResponseListener<DeviceTokenData> {
    override fun onNotify(response: DeviceTokenData?, requestStatus: RequestStatus, exception: Exception?) {

        // A null response forwards a null token, with status and exception unchanged.
        listener.onNotify(response?.accessToken, requestStatus, exception)
    }
}
