/*
 * Maps the outcome of a device-list request onto the listener as result, status and exception. The
 * typed body wins when present. Failing that, the error body is decoded for its status and
 * reasons, and a missing or unparsable reply is reported as IO_EXCEPTION with no result.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.device.data.DeviceListData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeviceListCallback(private val listener: ResponseListener<DeviceListData>) : Callback<DeviceListData> {
    override fun onFailure(call: Call<DeviceListData>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<DeviceListData>, response: Response<DeviceListData>) {
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: response.errorBody()?.let {
            try {
                // A fresh Gson is built for each error reply. string() drains the body, so it can
                // be read only once.
                val resultData = GsonBuilder().create().fromJson(it.string(), NewResponseData::class.java)
                val status = RequestStatus.fromValue(resultData.status)
                listener.onNotify(null, status, TscPreconditions.checkException(resultData.reasons))
                Unit
            } catch (e: Exception) {
                listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
            }
        } ?: listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
