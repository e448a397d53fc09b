package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for registration. It only passes the parsed VerifyData on, with no state kept on any
 * API object.
 */
class RegisterCallback(private val listener : ResponseListener<VerifyData>): Callback<VerifyData> {

    override fun onFailure(call: Call<VerifyData>, t: Throwable) {
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = java.lang.Exception(t)
        )
    }

    override fun onResponse(call: Call<VerifyData>, response: Response<VerifyData>) {
        response.body()?.let { responseData ->
            val status = RequestStatus.fromValue(responseData.status)
            listener.onNotify(
                responseData,
                status,
                TscPreconditions.checkException(responseData.reason)
            )
            // Handling ends after this single notification, whatever the status.
            return
        }

        // A non-2xx reply is read as NewResponseData. Its reasons field feeds checkException.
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
        // Default when nothing usable came back.
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = Exception("unknown")
        )
    }
}
