/*
 * Reports a device-deletion result to the listener. When the server confirms the delete, it also
 * drops that device's entry from the owning UserApiImp's refresher map. The body, then the error
 * body, then a missing reply are tried in that order, and anything unreadable becomes
 * IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class DeleteDeviceCallback(
    private val listener: ResponseListener<ResponseData>,
    private val userApiImp: UserApiImp,
    private val deviceId: String,
    listener2: ResponseListener<ResponseData>?
) : Callback<ResponseData> {
    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            // Only an OK status removes the entry, so a failed delete leaves the device's
            // refresher in place. The removal happens before the notification, so the listener
            // already sees the map updated.
            if (status == RequestStatus.OK)
                userApiImp.deviceRefresherMap.remove(deviceId)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: response.errorBody()?.let {
            try {
                // Error replies are decoded as NewResponseData, whose field is reasons rather than
                // reason. A parse failure falls to the catch below.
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
