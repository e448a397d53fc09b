/*
 * Passes a user-fetch result to the listener. A decoded UserGetData body goes through with its
 * status and reason. Error replies are parsed only for their status and reasons, and an absent or
 * unreadable reply becomes IO_EXCEPTION, always with a null result.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UserGetCallback(private val listener: ResponseListener<UserGetData>) : Callback<UserGetData> {
    override fun onFailure(call: Call<UserGetData>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<UserGetData>, response: Response<UserGetData>) {
        // The listener receives the body whatever its status, so a non-OK status still delivers
        // the parsed object alongside its exception.
        response.body()?.let {
            val status = RequestStatus.fromValue(it.status)
            listener.onNotify(it, status, TscPreconditions.checkException(it.reason))
            Unit
        } ?: response.errorBody()?.let {
            try {
                val resultData = GsonBuilder().create().fromJson(it.string(), NewResponseData::class.java)
                val status = RequestStatus.fromValue(resultData.status)
                listener.onNotify(null, status, TscPreconditions.checkException(resultData.reasons))
                Unit
            } catch (e: Exception) {
                // Any failure while reading or decoding the error body is reported as
                // IO_EXCEPTION, and the original exception is dropped.
                listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
            }
        } ?: listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
    }
}
