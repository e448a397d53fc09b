package com.normerel.cloud.tsc.query

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.data.AirBoxData
import com.normerel.cloud.tsc.utils.TscPreconditions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is returned to the listener untouched as the first argument on every path, including
 * transport failure in onFailure.
 */
private class QueryIndoorAirBoxDataCallback(private val listener: ResponseListener1<Any, in AirBoxData>, private val tag: Any) : Callback<AirBoxData> {

    override fun onResponse(call: Call<AirBoxData>, response: Response<AirBoxData>) {
        if (response.code() >= 500) {
            listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception("unknown")) // io
        } else with(response.body()) {

            if (this != null) {
                val requestStatus = RequestStatus.Factory.fromValue(status)
                // An unrecognized status is answered once, as IO_EXCEPTION below.
                if (requestStatus != null) {
                    listener.onNotify(tag, this, requestStatus, TscPreconditions.checkException(reason))
                    return
                }
            }
            listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
        }
    }

    override fun onFailure(call: Call<AirBoxData>, t: Throwable) {
        listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception(t))
    }
}
