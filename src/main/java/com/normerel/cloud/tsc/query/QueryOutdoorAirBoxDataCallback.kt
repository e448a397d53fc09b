package com.normerel.cloud.tsc.query

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.data.AirBoxData
import com.normerel.cloud.tsc.utils.TscPreconditions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is echoed unchanged to the listener. Server codes of 500 and up, null bodies and transport
 * failures all report IO_EXCEPTION.
 */
private class QueryOutdoorAirBoxDataCallback internal constructor(private val listener: ResponseListener1<Any, in AirBoxData>, private val tag: Any) : Callback<AirBoxData> {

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
