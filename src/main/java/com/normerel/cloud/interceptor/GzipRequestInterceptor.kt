package com.normerel.cloud.interceptor

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Sends request bodies gzip-compressed (Content-Encoding: gzip). logging is the debug logger
 * added before this interceptor, or null; it already sees the plain body, so nothing more is done
 * with it here.
 */
class GzipRequestInterceptor(logging: Interceptor?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(request.method, object : RequestBody() {
                override fun contentType(): MediaType? = body.contentType()

                override fun contentLength(): Long = -1

                override fun writeTo(sink: BufferedSink) {
                    GzipSink(sink).buffer().use { body.writeTo(it) }
                }
            })
            .build())
    }
}
