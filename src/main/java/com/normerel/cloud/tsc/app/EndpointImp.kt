/*
 * Fetches endpoint configuration over HTTP and hands the decoded EndpointData to a
 * ResponseListener. The constructor's endPoint string picks which EndpointService call getEndpoint
 * makes. The Retrofit service behind those calls is built once, on first use, with fixed timeouts,
 * a JSON interceptor and, when CloudLogger.debug is set, a logging interceptor. Each of the five
 * branches enqueues its call asynchronously and reports in the same way: the body with an "ok" or
 * "fail" status on any HTTP reply, or null with "fail" when the call itself fails.
 */
package com.normerel.cloud.tsc.app

import com.normerel.cloud.mainThreadExecutor
import android.util.Log
import com.normerel.cloud.CloudLogger
import com.normerel.cloud.interceptor.JsonInterceptor
import com.normerel.cloud.interceptor.OkHttpLoggingInterceptor
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.app.data.EndpointData
import com.normerel.cloud.tsc.app.internal.EndpointService
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.etx.handle.api.Safety
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class EndpointImp(private val endPoint: String?) : EndpointApi {


    /**
     * Created on the first getEndpoint call, not at construction; LazyThreadSafetyMode.NONE skips
     * locking, so that first access must come from a single thread.
     */
    private val endpointService: EndpointService by lazy(LazyThreadSafetyMode.NONE) {
        // All three timeouts share TIMEOUT_MS, 30000 ms, so a connect, read or write that stalls
        // for 30 seconds ends the call in onFailure.
        val builder = OkHttpClient.Builder()
            .connectTimeout(Constants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(Constants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(Constants.TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // Added before the logging interceptor, so it runs first in the application interceptor
        // chain.
        builder.addInterceptor(JsonInterceptor())

        if (CloudLogger.debug)
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())


        Log.e("yoyo", "EndpointImp, url = $endPoint")
        // The base URL comes from the settings (Safety), this placeholder when none is given.
        // endPoint only selects which service call is made below.
        val retrofit: Retrofit.Builder = Retrofit.Builder()
            .baseUrl(Safety.setting("normerel.config.url").ifEmpty { "https://config.cloudvendor.example/" })
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(mainThreadExecutor)

        // The callbackExecutor set above makes Retrofit run onResponse and onFailure on
        // mainThreadExecutor, so listener.onNotify is called there.
        retrofit.build().create(EndpointService::class.java)
    }

    override fun getEndpoint(listener: ResponseListener<in EndpointData>) {
        // Matched by exact, case-sensitive string; a null endPoint or any other value falls
        // through to getEdiEndpoint.
        when (endPoint) {
            "edigreenplus" -> {
                endpointService.getPLUSEndpoint().enqueue(object : Callback<EndpointData> {
                    // Retrofit calls this for any HTTP reply; a non-2xx one, whose body() is null,
                    // is passed on as "fail".
                    override fun onResponse(call: Call<EndpointData>, response: Response<EndpointData>) {
                        listener.onNotify(response.body(), RequestStatus.fromValue(if (response.isSuccessful) "ok" else "fail"), null)
                    }

                    override fun onFailure(call: Call<EndpointData>, t: Throwable) {
                        // Network errors, timeouts, cancellation or a body Gson cannot parse land
                        // here; the Throwable is not passed on, and the listener gets null data
                        // with a "fail" status.
                        listener.onNotify(null, RequestStatus.fromValue("fail"), null)
                    }
                })
            }
            "normerel" -> {
                endpointService.getTSCEndpoint().enqueue(object : Callback<EndpointData> {
                    override fun onResponse(call: Call<EndpointData>, response: Response<EndpointData>) {
                        listener.onNotify(response.body(), RequestStatus.fromValue(if (response.isSuccessful) "ok" else "fail"), null)
                    }

                    override fun onFailure(call: Call<EndpointData>, t: Throwable) {
                        listener.onNotify(null, RequestStatus.fromValue("fail"), null)
                    }
                })
            }
            "edigreen" -> {
                endpointService.getEdiGreenEndpoint().enqueue(object : Callback<EndpointData> {
                    override fun onResponse(call: Call<EndpointData>, response: Response<EndpointData>) {
                        listener.onNotify(response.body(), RequestStatus.fromValue(if (response.isSuccessful) "ok" else "fail"), null)
                    }

                    override fun onFailure(call: Call<EndpointData>, t: Throwable) {
                        listener.onNotify(null, RequestStatus.fromValue("fail"), null)
                    }
                })
            }
            "smartvision" -> {
                endpointService.getGSEndpoint().enqueue(object : Callback<EndpointData> {
                    override fun onResponse(call: Call<EndpointData>, response: Response<EndpointData>) {
                        listener.onNotify(response.body(), RequestStatus.fromValue(if (response.isSuccessful) "ok" else "fail"), null)
                    }

                    override fun onFailure(call: Call<EndpointData>, t: Throwable) {
                        listener.onNotify(null, RequestStatus.fromValue("fail"), null)
                    }
                })
            }

            else -> {
                endpointService.getEdiEndpoint().enqueue(object : Callback<EndpointData> {
                    override fun onResponse(call: Call<EndpointData>, response: Response<EndpointData>) {
                        listener.onNotify(response.body(), RequestStatus.fromValue(if (response.isSuccessful) "ok" else "fail"), null)
                    }

                    override fun onFailure(call: Call<EndpointData>, t: Throwable) {
                        listener.onNotify(null, RequestStatus.fromValue("fail"), null)
                    }
                })
            }
        }
    }

    /**
     * Named Constants so GetResultRunnable can reach the timeout as
     * EndpointImp.Constants.TIMEOUT_MS.
     */
    companion object Constants {
        const val TIMEOUT_MS = 30000L

    }


    init {
        // Runs at construction, before any network setup, since endpointService stays unbuilt
        // until first used.
        CloudLogger.log("EndpointApi", "INITIALIZED")
    }
}
