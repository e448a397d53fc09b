/*
 * Runs air-box data queries against the cloud over HTTPS. The first query builds a Retrofit
 * QueryService, and building it in turn builds an OkHttpClient with custom TLS trust and hostname
 * checks from verifiedInformation. Each query method enqueues one request, and results arrive on
 * mainThreadExecutor. Each request ends in one listener.onNotify call. A parsed body whose status
 * RequestStatus recognizes is passed on with that status; server errors, empty bodies, unknown
 * statuses and transport failures all report IO_EXCEPTION with a null result.
 */
package com.normerel.cloud.tsc.query

import com.normerel.cloud.mainThreadExecutor
import com.normerel.cloud.CloudLogger
import com.normerel.cloud.interceptor.GzipRequestInterceptor
import com.normerel.cloud.interceptor.JsonInterceptor
import com.normerel.cloud.interceptor.OkHttpLoggingInterceptor
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.cloud.tsc.query.data.AirBoxHistoryData
import com.normerel.cloud.tsc.query.internal.QueryService
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.normerel.cloud.tsc.verify.NormerelHostnameVerifier
import com.normerel.cloud.tsc.verify.NormerelSslSocketFactory
import com.normerel.cloud.tsc.verify.VerifiedInformation

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * odm is sent in every outdoor open-data request, while the history query takes its own odm
 * parameter, which hides this field.
 */
internal class QueryApiImp internal constructor(
        endpoint: String?,
        private val verifiedInformation: VerifiedInformation,
        private val odm: Array<String>
) : QueryApi {

    init {
        // This logs when the object is constructed; no network objects exist until the first
        // query.
        CloudLogger.log("QueryApi", "INITIALIZED")
    }

    private companion object Constants {
        /**
         * Thirty seconds, used for the connect, read and write timeouts below.
         */
        const val callTimeoutInMilliseconds = 30000L
    }

    /**
     * Built on the first access to queryService. LazyThreadSafetyMode.NONE takes no lock, so two
     * threads making the first access at the same moment could each run this block.
     */
    private val okHttpClient: OkHttpClient by lazy(LazyThreadSafetyMode.NONE) {

        val normerelSslSocketFactory = NormerelSslSocketFactory(verifiedInformation)

        val builder = OkHttpClient.Builder()

        builder.connectTimeout(Constants.callTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
        builder.readTimeout(Constants.callTimeoutInMilliseconds, TimeUnit.MILLISECONDS)
        builder.writeTimeout(Constants.callTimeoutInMilliseconds, TimeUnit.MILLISECONDS)

        builder.hostnameVerifier(NormerelHostnameVerifier(endpoint, verifiedInformation.caPem))
        // The socket factory and the trust manager come from the same NormerelSslSocketFactory
        // instance, so both use the same verifiedInformation.
        builder.sslSocketFactory(normerelSslSocketFactory.getSslSocketFactory(), normerelSslSocketFactory.getX509TrustManger())

        val loggingInterceptor = if (CloudLogger.debug) {
            // This is reached only in debug builds.
            val interceptor = OkHttpLoggingInterceptor.getInterceptor()
            builder.addInterceptor(interceptor)
            interceptor
        } else null

        // OkHttp runs interceptors in the order they are added, so in debug builds the logging
        // interceptor sees a request before GzipRequestInterceptor and JsonInterceptor handle it.
        // In release builds the Gzip interceptor receives null.
        builder.addInterceptor(GzipRequestInterceptor(loggingInterceptor))
        builder.addInterceptor(JsonInterceptor())

        // This replaces the earlier connect timeout: connect becomes 20 s, while read and write
        // stay at 30 s.
        builder.connectTimeout(20, TimeUnit.SECONDS) // timeout
        builder.build()
    }

    private val queryService: QueryService by lazy(LazyThreadSafetyMode.NONE) {

        val builder = Retrofit.Builder() // Retrofit

        builder.baseUrl(endpoint)

        builder.client(okHttpClient)

        // Json Converter
        builder.addConverterFactory(GsonConverterFactory.create())
        // Retrofit posts onResponse and onFailure through this executor, so listeners run on it.
        builder.callbackExecutor(mainThreadExecutor)

        builder.build().create(QueryService::class.java)
    }

    /**
     * The body sets accessToken, startTime and endTime to null and sends requestType.value. The
     * ids array is handed back as the listener's first argument on every path.
     */
    override fun queryOutdoorAirBoxOpenData(requestType: RequestType, airboxType: Array<String>, ids: Array<String>, listener: ResponseListener1<Array<String>, in AirBoxDataOutdoor>) {
        queryService.queryOutDoorOpenData(AirBoxDataOutdoor(accessToken = null, odm = odm, requestType = requestType.value, type = airboxType, ids = ids, startTime = null, endTime = null)).apply {
            this.enqueue(object : Callback<AirBoxDataOutdoor> {
                override fun onResponse(call: Call<AirBoxDataOutdoor>, response: Response<AirBoxDataOutdoor>) {
                    // Example: a 503 reply reports IO_EXCEPTION without reading the body. A 404
                    // reply falls through instead; Retrofit's body() is null for non-2xx codes, so
                    // it also ends at the final IO_EXCEPTION call.
                    if (response.code() >= 500) {
                        listener.onNotify(ids, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
                    } else with(response.body()) {

                        if (this != null) {
                            val requestStatus = RequestStatus.Factory.fromValue(status)
                            // An unrecognized status is answered once, as IO_EXCEPTION below.
                            if (requestStatus != null) {
                                // The return keeps the fallback IO_EXCEPTION notification from
                                // firing as a second call.
                                listener.onNotify(ids, this, requestStatus, TscPreconditions.checkException(reason))
                                return
                            }
                        }
                        listener.onNotify(ids, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
                    }
                }

                override fun onFailure(call: Call<AirBoxDataOutdoor>, t: Throwable) {
                    // The transport Throwable becomes the cause of the reported exception.
                    listener.onNotify(ids, null, RequestStatus.IO_EXCEPTION, Exception(t))
                }
            })
        }
    }

    override fun queryOutdoorAirBoxHistoryData(id: String, odm: String, listener: ResponseListener1<String, in AirBoxHistoryData>) {
        // The body is built from the literal "airbox", the given id and the odm parameter, not the
        // constructor field. The id is echoed back to the listener.
        queryService.queryHistoryData(AirBoxHistoryData("airbox", id, odm)).apply {
            enqueue(object : Callback<AirBoxHistoryData> {
                override fun onResponse(call: Call<AirBoxHistoryData>, response: Response<AirBoxHistoryData>) {
                    if (response.code() >= 500) {
                        listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
                    } else with(response.body()) {

                        if (this != null) {
                            val requestStatus = RequestStatus.Factory.fromValue(status)
                            // An unrecognized status is answered once, as IO_EXCEPTION below.
                            if (requestStatus != null) {
                                listener.onNotify(id, this, requestStatus, TscPreconditions.checkException(reason))
                                return
                            }
                        }
                        listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("unknown"))
                    }
                }

                override fun onFailure(call: Call<AirBoxHistoryData>, t: Throwable) {
                    listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception(t))
                }
            })
        }
    }
}
