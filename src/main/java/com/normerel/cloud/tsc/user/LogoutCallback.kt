/*
 * Handles the Retrofit result of a logout request and notifies the listener once. An OK body
 * clears userApi.deviceRefresherMap before the listener is called. Error bodies are parsed as
 * NewResponseData for status and reasons. Transport failures, unreadable error bodies and empty
 * responses report IO_EXCEPTION.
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

internal class LogoutCallback(
        private val listener: ResponseListener<ResponseData>,
        private val userApi: UserApiImp

        , listener1: ResponseListener<ResponseData>
) : Callback<ResponseData> {

    /**
     * A transport failure leaves deviceRefresherMap untouched.
     */
    override fun onFailure(call: Call<ResponseData?>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<ResponseData?>, response: Response<ResponseData?>) {
        response.body()
                ?.let {
                    val status = RequestStatus.fromValue(it.status)

                    // The map is cleared only on OK, so a rejected logout keeps the existing
                    // device refreshers.
                    if (status == RequestStatus.OK) {
                        this.userApi.deviceRefresherMap.clear()
                    }

                    listener.onNotify(it, status, TscPreconditions.Functions.checkException(it.reason))
                    Unit
                }
                ?: response.errorBody()
                        ?.let {
                            // Any exception from reading or parsing the error body becomes a
                            // generic IO_EXCEPTION.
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
