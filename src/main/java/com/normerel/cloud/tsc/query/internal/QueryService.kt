/*
 * Declares two Retrofit POST calls to the query server; each posts a data object and reads the
 * reply into that same class, which thus serves as both request and response.
 */
package com.normerel.cloud.tsc.query.internal

import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.cloud.tsc.query.data.AirBoxHistoryData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The query server's calls, relative to its base URL.
 */
internal interface QueryService {
    @POST("query/outdoor")
    fun queryOutDoorOpenData(@Body body: AirBoxDataOutdoor): Call<AirBoxDataOutdoor>

    @POST("query/history")
    fun queryHistoryData(@Body body: AirBoxHistoryData): Call<AirBoxHistoryData>
}
