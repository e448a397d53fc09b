/*
 * Reports a password-change call's outcome as one status notification with no response object. The
 * body's status and reason decide it, and transport failures or server errors become IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.utils.TscPreconditions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ChangePasswordCallback(private val listener: NonResponseListener) :
    Callback<ResponseData> {
    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
        listener.onNotify(RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
        // This runs before the body check, so any code of 500 or above reports IO_EXCEPTION even
        // when a body came back. A 404 also ends as IO_EXCEPTION, because Retrofit leaves body
        // null for it and the error body is never read here.
        if (response.code() >= 500) {
            listener.onNotify(RequestStatus.IO_EXCEPTION, Exception("unknown"))
            return
        }
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: listener.onNotify(RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
