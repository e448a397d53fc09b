package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.utils.TscPreconditions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for a call that has no payload. It reports only a status and an exception.
 */
class VerifyRegisterCallback(private val listener : NonResponseListener): Callback<ResponseData> {
    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
        listener.onNotify(RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
        // Any 5xx reply is reported as IO_EXCEPTION without looking at the body.
        if (response.code() >= 500) {
            listener.onNotify(RequestStatus.IO_EXCEPTION, Exception("unknown"))
            return
        }
        // The block yields Unit, so the fallback runs only when the body is null.
        // Error bodies are never parsed here.
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: listener.onNotify(RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
