package com.normerel.cloud.tsc.user

import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.NewLoginData
import com.normerel.cloud.tsc.user.internal.UserTokenRefresher
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the login call. On an OK status it sets up the device API and a user token
 * refresher on userApi before the listener hears of the result.
 */
internal class NewLoginCallback(private val listener :ResponseListener<NewLoginData>,private val password: String,private val userApi: UserApiImp):
    Callback<NewLoginData>{
    override fun onFailure(call: Call<NewLoginData>, t: Throwable) {
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = java.lang.Exception(t)
        )
    }

    override fun onResponse(call: Call<NewLoginData>, response: Response<NewLoginData>) {
        response.body()?.let { responseData ->
            val status = RequestStatus.fromValue(responseData.status)
            if (status == RequestStatus.OK) {
                userApi.initDeviceApi(responseData.tscData!!)

                // The refresher replaces any earlier userRefresher. It takes the user id from the
                // response body and the password given to this callback.
                userApi.userRefresher = UserTokenRefresher(
                    userApi.appId,
                    responseData.tscData!!.tscUserId!!,
                    userApi.userService,
                    password,
                    userApi
                ).also {
                    it.token = responseData.tscData!!.accessToken!!
                    it.refreshToken = responseData.tscData!!.refreshToken!!
                    it.expiredTime(responseData.tscData!!.expiry!!)
                }

            }
            listener.onNotify(
                responseData,
                status,
                TscPreconditions.checkException(responseData.reason)
            )
            // Once the listener has heard of a body, the error-body and fallback notifications
            // below do not run.
            return
        }

        // Non-2xx replies arrive here. Their body is read as NewResponseData, whose field is
        // reasons, not reason.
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
        // Reached with neither body nor error body.
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = Exception("unknown")
        )
    }
}
