/*
 * Handles a login response the same way as LoginCallback, and also writes the status to the error
 * log. An OK body initialises the device API and replaces userApi's refresher with one seeded from
 * the returned tokens and expiry, before the listener is told. Error bodies are parsed as
 * NewResponseData. Transport failures, unreadable error bodies and responses with neither body
 * report IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.user

import android.util.Log
import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.LoginData
import com.normerel.cloud.tsc.user.internal.UserTokenRefresher
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LoginLoggingCallback(
        private val listener: ResponseListener<LoginData>,
        private val userApi: UserApiImp,
        private val userId: String,
        private val password: String
) : Callback<LoginData> {

    override fun onFailure(call: Call<LoginData?>, t: Throwable) {
        listener.onNotify(null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(call: Call<LoginData?>, response: Response<LoginData?>) {
        response.body()
                ?.let {
                    val status = RequestStatus.fromValue(it.status)

                    // The status is logged for every body, before any session setup.
                    Log.e("123", "RequestStatus =${status} ")
                    if (status == RequestStatus.OK) {

                        // Setup precedes onNotify, so listeners see the new refresher in place.
                        this.userApi.initDeviceApi(response.body()!!)

                        // A null access token, refresh token or expiry in an OK body throws here,
                        // so the end log and the listener call are skipped.
                        this.userApi.userRefresher =
                                UserTokenRefresher(userApi.appId, this.userId, this.userApi.userService, this.password, this.userApi).apply {
                                    token = response.body()!!.accessToken!!

                                    refreshToken = response.body()!!.refreshToken!!

                                    expiredTime(response.body()!!.expiry!!)
                                }
                    }
                    // Reached only after setup finished, or when the status was not OK.
                    Log.e("123", "RequestStatus  end ")


                    listener.onNotify(it, status, TscPreconditions.Functions.checkException(it.reason))
                    Unit
                }
                ?: response.errorBody()
                        ?.let {

                            // Reading or parsing failures are reported as IO_EXCEPTION instead of
                            // propagating.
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
