package com.tortetra.network.interceptor

import okhttp3.Interceptor

/**
 * 说明：常用拦截器接口
 */
interface BaseInterceptor : Interceptor
