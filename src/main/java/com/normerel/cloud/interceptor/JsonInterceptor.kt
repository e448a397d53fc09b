package com.normerel.cloud.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every request as JSON: the cloud servers take and give JSON bodies only.
 */
class JsonInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder()
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build())
}
