package com.tortetra.network.manager

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

fun createHttpClient(
    builder: OkHttpClient.Builder, parameterInterceptor: Interceptor, logInterceptor: Interceptor?
): OkHttpClient {
    // Timeouts are fixed here in seconds: 30, then 15 and 15.
    builder.k(30, TimeUnit.SECONDS).j0(15, TimeUnit.SECONDS)
        .R0(15, TimeUnit.SECONDS)
    builder.c(parameterInterceptor)
    // A null logInterceptor is skipped.
    logInterceptor?.let { builder.c(it) }
    return builder.build()
}
