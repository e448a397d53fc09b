/*
 * Translates a generic ResponseData call into one listener notification of result, status and
 * exception. The typed body is used when Retrofit parsed one. Otherwise the raw error JSON is
 * decoded as NewResponseData, and a failed decode or a reply with neither body falls back to
 * IO_EXCEPTION with a null result.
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

internal class ResponseDataCallback(private val listener: ResponseListener<ResponseData>) : Callback<ResponseData> {
    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            // Returning Unit keeps the elvis from also firing, whatever the status; a null here would
            // cause a second notification.
            Unit
        } ?: response.errorBody()?.let {
            try {
                // Error replies carry a NewResponseData shape, using reasons instead of reason.
                // Reading string() consumes the body stream.
                val resultData = GsonBuilder().create().fromJson(it.string(), NewResponseData::class.java)
                val status = RequestStatus.fromValue(resultData.status)
                listener.onNotify(null, status, TscPreconditions.checkException(resultData.reasons))
                Unit
            } catch (e: Exception) {
                // A decode failure, such as a non-JSON error body, ends as IO_EXCEPTION with a
                // generic message instead of escaping the callback.
                listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
            }
        } ?: listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
