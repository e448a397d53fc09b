package com.normerel.cloud.interceptor

import com.normerel.cloud.CloudLogger
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The debug HTTP logger: requests and replies with their JSON bodies, written to CloudLogger.
 */
object OkHttpLoggingInterceptor {
    fun getInterceptor(): Interceptor =
        HttpLoggingInterceptor { CloudLogger.log("OkHttp", "", it) }
            .setLevel(HttpLoggingInterceptor.Level.BODY)
}
