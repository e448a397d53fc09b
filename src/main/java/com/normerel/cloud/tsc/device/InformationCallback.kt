/*
 * Delivers a device-information reply to the listener in one call, with the device id as key.
 * Transport errors, 5xx codes and unusable bodies all surface as IO_EXCEPTION. A body whose status
 * maps is forwarded with that status and the exception derived from its reason.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.device.data.InformationGetData
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.utils.TscPreconditions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class InformationCallback(private val listener: ResponseListener1<String, InformationGetData>, private val id: String) :
    Callback<InformationGetData> {
    override fun onFailure(call: Call<InformationGetData>, t: Throwable) {
        listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception(t))
    }

    override fun onResponse(
        call: Call<InformationGetData>,
        response: Response<InformationGetData>
    ) {
        // The body is not examined once the code reaches 500.
        if (response.code() >= 500) {
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
        } else {
            response.body()?.let {
                val status = RequestStatus.fromValue(it.status)
                // Leaving the lambda, rather than the method, lets an unmapped status reach the
                // fallback.
                if (status == null) return@let
                listener.onNotify(id, it, status, TscPreconditions.checkException(it.reason))
                return
            }
            // Covers the null body Retrofit returns for non-2xx codes below 500, as well as
            // unmapped statuses.
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
        }
    }
}
