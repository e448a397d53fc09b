/*
 * Hands the result of a provisioning request to the listener. A success body goes through with its
 * own status and reason. Error replies are decoded for their status alone, and any reply that is
 * absent or cannot be parsed reports IO_EXCEPTION with a null result.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.ProvisioningData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ProvisioningCallback(private val listener: ResponseListener<ProvisioningData>) : Callback<ProvisioningData> {
    override fun onFailure(call: Call<ProvisioningData>, t: Throwable) {
        // Transport failures such as no connection or a timeout arrive here. The throwable is
        // wrapped, so the listener gets an Exception carrying it as the cause.
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))

    }

    override fun onResponse(call: Call<ProvisioningData>, response: Response<ProvisioningData>) {
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: response.errorBody()?.let {
            try {
                // Only error replies reach this branch. Their JSON is decoded as NewResponseData,
                // not ProvisioningData, so no result object is passed on.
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
