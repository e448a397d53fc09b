/*
 * Performs one HTTP request as a Callable and blocks the calling thread until the server answers.
 * A non-null post sends that string as a JSON POST; otherwise the request is a GET. The result is
 * the response body on a 2xx status, or "Error" when the status is not 2xx or there is no body.
 * Both outcomes are reported through MainActivity.EntossMsgCallback, and exceptions thrown by
 * execute propagate to the caller.
 */
package com.garmetra.airbox.main.v2.cloud.air

import com.garmetra.airbox.MainActivity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.util.concurrent.Callable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 處理與 Server 的連線
 */
class AirCloudHttpConnection(
    private val okHttpClient: OkHttpClient,
    private val url: String,
    private val post: String?
) : Callable<String> {

    override fun call(): String {
        // Build Request
        val builder = Request.Builder()
        builder.url(url)
        // When post is null, no method is set, so OkHttp's builder default of GET applies.
        if (post != null) {
            val body = post.requestAsJson()
            builder.addHeader("Content-Type", "application/json")
            builder.post(body)
        }
        val request = builder.build()

        // Get Respond
        val call = okHttpClient.newCall(request)

        // The call is executed through the Firebase Performance wrapper so that the request is
        // recorded for monitoring.
        val response: Response = FirebasePerfOkHttpClient.execute(call)
        // This sentinel is returned when the status is not 2xx or the body is null.
        var result = "Error"
        if (response.isSuccessful) {
            val body = response.body
            if (body != null) {
                result = body.string()
            }
        } else {
            MainActivity.EntossMsgCallback("AirCloudHttpConnection NG response=$response")
        }
        MainActivity.EntossMsgCallback("AirCloudHttpConnection result=$result")
        // The response is closed after body.string() has read the whole body.
        response.close()
        return result
    }


    /**
     * String to JSON type
     */
    private fun String.requestAsJson() = toRequestBody("application/json".toMediaTypeOrNull())
}
