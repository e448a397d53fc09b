/*
 * Handles the Retrofit result of a login request and notifies the listener once. On an OK body, it
 * first sets up the device API from the login data. It then installs a new UserTokenRefresher on
 * userApi, seeded with the returned access token, refresh token and expiry. Error bodies are
 * parsed as NewResponseData for status and reasons. Transport failures, unreadable error bodies
 * and empty responses report IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.user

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

internal class LoginCallback(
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

                    // Only OK changes userApi; any other status in a body still reaches the
                    // listener with the body attached.
                    if (status == RequestStatus.OK) {

                        // Session setup runs before onNotify, so the listener already sees the
                        // initialised device API and refresher.
                        this.userApi.initDeviceApi(response.body()!!)

                        // An OK body must carry an access token, a refresh token and an expiry. If
                        // one is null, the !! throws before the listener is notified. The
                        // refresher also keeps the userId and password given here.
                        this.userApi.userRefresher =
                                UserTokenRefresher(userApi.appId, this.userId, this.userApi.userService, this.password, this.userApi).apply {
                                    token = response.body()!!.accessToken!!

                                    refreshToken = response.body()!!.refreshToken!!

                                    expiredTime(response.body()!!.expiry!!)
                                }
                    }
                    listener.onNotify(it, status, TscPreconditions.Functions.checkException(it.reason))
                    Unit
                }
                ?: response.errorBody()
                        ?.let {

                            // Any failure while reading or parsing the error body becomes
                            // IO_EXCEPTION with a generic message.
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
