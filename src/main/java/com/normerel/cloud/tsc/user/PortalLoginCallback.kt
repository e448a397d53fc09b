package com.normerel.cloud.tsc.user

import android.util.Log
import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.LoginPortalData
import com.normerel.cloud.tsc.user.internal.UserTokenRefresher
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.google.gson.GsonBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Portal login callback. Unlike NewLoginCallback, the user id comes from the caller rather than
 * the response, and initDeviceApi receives the whole LoginPortalData.
 */
internal class PortalLoginCallback(private val listener : ResponseListener<LoginPortalData>,
                          private val password: String,
                          private val userId: String,private val userApi: UserApiImp): Callback<LoginPortalData> {
    override fun onFailure(call: Call<LoginPortalData>, t: Throwable) {
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = java.lang.Exception(t)
        )
    }

    override fun onResponse(call: Call<LoginPortalData>, response: Response<LoginPortalData>) {
        response.body()?.let { responseData ->
            val status = RequestStatus.fromValue(responseData.status)
            Log.e("123","RequestStatus =" +status+ " ")
            if (status == RequestStatus.OK) {
                userApi.initDeviceApi(responseData)
                // Installed before the listener is notified, so the listener sees the new tokens.
                // Tokens, refresh token and expiry are read from responseData.data.
                userApi.userRefresher = UserTokenRefresher(
                    userApi.appId,
                    userId,
                    userApi.userService,
                    password,
                    userApi
                ).also {
                    it.token = responseData.data!!.accessToken!!
                    it.refreshToken = responseData.data!!.refreshToken!!
                    it.expiredTime(responseData.data!!.expiry!!)
                }


            }
            Log.e("123","RequestStatus  end ")
            listener.onNotify(
                responseData,
                status,
                TscPreconditions.checkException(responseData.reason)
            )
            // A body is answered here once, even when its status is unmapped.
            return
        }

        // Error bodies are parsed as NewResponseData, which carries reasons in place of reason.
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
        // Reached with no body and no error body, or after an unmapped status.
        listener.onNotify(
            responseData = null,
            status = RequestStatus.IO_EXCEPTION,
            exception = Exception("unknown")
        )
    }
}
