/*
 * Turns the Retrofit result of a password-reset verification request into exactly one listener
 * call. A response body is passed on with its own status. An error body is parsed as
 * NewResponseData for its status and reasons. Transport failures, unreadable error bodies and
 * responses with neither body report IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ForgetPasswordCallback(
        private val listener: ResponseListener<VerifyData>
) : Callback<VerifyData> {
    /**
     * The throwable is wrapped so the listener receives an Exception.
     */
    override fun onFailure(call: Call<VerifyData?>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<VerifyData?>, response: Response<VerifyData?>) {
        // Each let branch ends in Unit, so a handled body stops the elvis chain. Only a missing
        // body falls through to the error body, then to the final fallback.
        response.body()
                ?.let {
                    val status = RequestStatus.fromValue(it.status)

                    listener.onNotify(it, status, TscPreconditions.Functions.checkException(it.reason))
                    Unit
                }
                ?: response.errorBody()
                        ?.let {

                            // If reading or parsing the error body throws, a generic IO_EXCEPTION
                            // is reported instead of letting the exception escape.
                            try {
                                val gson = GsonBuilder().create()
                                gson.fromJson(it.string(), NewResponseData::class.java)
                                        .let {

                                            val status = RequestStatus.fromValue(it.status)

                                            listener.onNotify(null, status, TscPreconditions.Functions.checkException(it.reasons))
                                            Unit
                                        }
                            } catch (e: Exception) {
                                listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
                            }
                        }
                ?: listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception("unknown"))

    }

}
