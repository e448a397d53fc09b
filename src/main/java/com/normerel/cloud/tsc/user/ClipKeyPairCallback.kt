/*
 * Delivers a key-pair request's result to the listener through one onNotify call per outcome. A
 * parsed success body is passed on with its own status. Otherwise the error body is parsed as
 * NewResponseData for its status and reasons, and an unreadable or absent reply becomes
 * IO_EXCEPTION with a null result.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.ClipKeyPairData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ClipKeyPairCallback(private val listener: ResponseListener<ClipKeyPairData>) : Callback<ClipKeyPairData> {
    override fun onFailure(call: Call<ClipKeyPairData>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ClipKeyPairData>, response: Response<ClipKeyPairData>) {
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            // Unit ends the chain here, whatever the status; without it the error-body branch would
            // run as well.
            Unit
        } ?: response.errorBody()?.let {
            // Retrofit gives no body for non-2xx replies, so the error JSON is read here. string()
            // drains the stream, so it can be read only once.
            try {
                val resultData = GsonBuilder().create().fromJson(it.string(), NewResponseData::class.java)
                val status = RequestStatus.fromValue(resultData.status)
                listener.onNotify(null, status, TscPreconditions.checkException(resultData.reasons))
                Unit
            } catch (e: Exception) {
                // Malformed or non-JSON error bodies land here and become IO_EXCEPTION instead of
                // an exception thrown out of the callback.
                listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
            }
        } ?: listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
