/*
 * Performs one blocking HTTP request through OkHttp, timed by Firebase Performance, and returns
 * the response body as text. As a Callable<String>, it can back a FutureTask<String> like the one
 * GetResultRunnable waits on.
 */
package com.normerel.cloud.tsc.app

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.util.concurrent.Callable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class StartHttpConnection(private val okHttpClient: OkHttpClient, private val url: String, private val post: String?) : Callable<String> {
    @Throws(Exception::class)
    override fun call(): String {
        val builder = Request.Builder()
        // 確認post是否為null
        builder.url(url)
        // A null post sends a GET; otherwise the string is sent as a JSON POST body.
        if (post != null) {
            val body = requestAsJson(post)
            builder.addHeader("Content-Type", "application/json")
            builder.post(body)
        }
        val response: Response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(builder.build()))
        // A non-2xx status and a missing body both return the literal "error" rather than
        // throwing; I/O exceptions from execute propagate to the caller.
        val resp = if (response.isSuccessful) response.body?.string() ?: "error" else "error"
        response.close()
        return resp
    }

    private fun requestAsJson(json: String) = json.toRequestBody("application/json".toMediaTypeOrNull())

    companion object {

    }
}
