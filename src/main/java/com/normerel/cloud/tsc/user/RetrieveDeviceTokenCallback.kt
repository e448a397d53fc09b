package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.DeviceTokenData
import com.normerel.cloud.tsc.user.internal.DeviceTokenRefresher
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for fetching a device token. On OK it stores a per-device refresher in
 * userApi.deviceRefresherMap under deviceId.
 */
internal class RetrieveDeviceTokenCallback(private val listener: ResponseListener<DeviceTokenData>, private val userApi: UserApiImp, private val deviceId: String) : Callback<DeviceTokenData> {
    override fun onFailure(call: Call<DeviceTokenData>, t: Throwable) {
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = java.lang.Exception(t)
        )
    }

    override fun onResponse(call: Call<DeviceTokenData>, response: Response<DeviceTokenData>) {
        response.body()?.let { responseData ->
            val status = RequestStatus.fromValue(responseData.status)
            if (status == RequestStatus.OK) {
                // put replaces any refresher already held for this deviceId. The new one is given
                // the userRefresher present at this moment.
                userApi.deviceRefresherMap.put(deviceId,
                    DeviceTokenRefresher(
                        userApi.appId,
                        deviceId,
                        userApi.userService,
                        userApi.userRefresher
                    ).also {
                        // Only the access token and expiry are set here; no refresh token is
                        // stored for the device.
                        it.token = responseData.accessToken!!
                        it.expiredTime(responseData.expiry!!)
                    })

            }
            listener.onNotify(
                responseData,
                status,
                TscPreconditions.checkException(responseData.reason)
            )
            // Once the listener has heard of a body, the error-body and fallback paths do not run.
            return
        }

        // Error bodies are parsed as NewResponseData, using reasons.
        if (response.errorBody() != null) {
            try {
                val gson = GsonBuilder().create()
                val resultData =
                    gson.fromJson(response.errorBody()!!.string(), NewResponseData::class.java)
                val status = RequestStatus.fromValue(resultData.status)
                listener.onNotify(null, status, TscPreconditions.checkException(resultData.reasons))
                return
            } catch (e: Exception) {
                listener.onNotify(
                    responseData = null,
                    status = RequestStatus.IO_EXCEPTION,
                    exception = Exception("unknown")
                )
                return
            }
        }
        // Default when neither body nor error body produced a mapped status.
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = Exception("unknown")
        )
    }

}
