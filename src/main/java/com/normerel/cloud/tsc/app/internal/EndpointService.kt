package com.normerel.cloud.tsc.app.internal

import com.normerel.cloud.tsc.app.data.EndpointData
import retrofit2.Call
import retrofit2.http.GET

/**
 * The config server: one endpoint table per app flavour.
 */
internal interface EndpointService {
    @GET("config/plus")
    fun getPLUSEndpoint(): Call<EndpointData>

    @GET("config/tsc")
    fun getTSCEndpoint(): Call<EndpointData>

    @GET("config/green")
    fun getEdiGreenEndpoint(): Call<EndpointData>

    @GET("config/gs")
    fun getGSEndpoint(): Call<EndpointData>

    @GET("config/main")
    fun getEdiEndpoint(): Call<EndpointData>
}
