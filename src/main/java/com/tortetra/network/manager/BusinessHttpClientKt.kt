/*
 * Sets fixed timeouts on the given builder (30 s connect, 15 s read and write), appends the
 * parameter interceptor and then the optional log interceptor, and builds the client.
 */
package com.tortetra.network.manager

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

fun createHttpClient(
    builder: OkHttpClient.Builder, parameterInterceptor: Interceptor, logInterceptor: Interceptor?
): OkHttpClient {
    builder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
    builder.addInterceptor(parameterInterceptor)
    logInterceptor?.let { builder.addInterceptor(it) }
    return builder.build()
}
