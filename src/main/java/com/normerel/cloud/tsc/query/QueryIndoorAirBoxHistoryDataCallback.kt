/*
 * Maps a Retrofit result for an AirBoxHistoryData request to one listener.onNotify call. A parsed
 * body with a status that RequestStatus recognizes is passed on with that status, and every other
 * outcome gives IO_EXCEPTION with a null result.
 */
package com.normerel.cloud.tsc.query

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.data.AirBoxHistoryData
import com.normerel.cloud.tsc.utils.TscPreconditions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is echoed back as the listener's first argument so callers can tell which request a result
 * belongs to.
 */
private class QueryIndoorAirBoxHistoryDataCallback(private val listener: ResponseListener1<Any, in AirBoxHistoryData>, private val tag: Any) : Callback<AirBoxHistoryData> {
    override fun onResponse(call: Call<AirBoxHistoryData>, response: Response<AirBoxHistoryData>) {
        // Codes of 500 and up never read the body. Lower non-2xx codes leave body() null and end
        // at the final IO_EXCEPTION call.
        if (response.code() >= 500) {
            listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
        } else with(response.body()) {
            if (this != null) {
                val requestStatus = RequestStatus.Factory.fromValue(status)
                // An unrecognized status is answered once, as IO_EXCEPTION below.
                if (requestStatus != null) {
                    // The body's reason is passed through checkException to form the exception
                    // argument. The return stops the fallback call below.
                    listener.onNotify(tag, this, requestStatus, TscPreconditions.checkException(reason))
                    return
                }
            }
            listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
        }
    }

    override fun onFailure(call: Call<AirBoxHistoryData>, t: Throwable) {
        // The failure's Throwable is kept as the cause.
        listener.onNotify(tag, null, RequestStatus.IO_EXCEPTION, Exception(t))
    }
}
