/*
 * Holds one lazily built OkHttpClient that every Retrofit instance and every direct call share.
 * The builder, interceptors and client are created on first use. The client is built from the
 * shared builder only once, so addInterceptor and setProxy must run before the first buildRetrofit
 * or newCall to take effect. The object also persists a release-host flag in MMKV.
 */
package com.tortetra.network.manager

import com.tortetra.common.util.defaultMmkv
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.interceptor.LogInterceptor
import com.tortetra.network.interceptor.ParamInterceptor
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    const val RELEASE_HOST_KEY = "releaseHostKey"

    /**
     * Starts from the stored value, or true when nothing was saved. Setting the same value does
     * nothing; a new value is stored and synced at once.
     */
    var releaseHostEnabled: Boolean = defaultMmkv.getBoolean(RELEASE_HOST_KEY, true)
        set(value) {
            if (field == value) {
                return
            }
            RetrofitManager.apply {
                field = value
                defaultMmkv.putBoolean(RELEASE_HOST_KEY, value)
                defaultMmkv.sync()
            }
        }

    private val logInterceptorLazy = lazy { createLogInterceptor() }
    private val paramInterceptorLazy = lazy { createParamInterceptor() }
    private val httpClientLazy = lazy { createDefaultHttpClient() }
    private val clientBuilderLazy = lazy { createClientBuilder() }
    private fun createClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
    private fun createDefaultHttpClient(): OkHttpClient = buildHttpClient()
    private fun createLogInterceptor(): LogInterceptor = LogInterceptor()
    private fun createParamInterceptor(): ParamInterceptor = ParamInterceptor()

    private val clientBuilder get() = clientBuilderLazy.value
    private val httpClient get() = httpClientLazy.value
    private val logInterceptor get() = logInterceptorLazy.value
    private val paramInterceptor get() = paramInterceptorLazy.value


    fun addInterceptor(interceptor: Interceptor) {
        // Interceptors added here run before the parameter interceptor, which is appended only
        // when the client is built.
        clientBuilder.addInterceptor(interceptor)
    }

    fun setProxy(hostName: String, port: Int) {
        // An empty host name leaves any earlier proxy setting unchanged.
        if (hostName.isEmpty()) {
            return
        }
        clientBuilder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(hostName, port)))
    }

    /**
     * 获取 Retrofit
     */
    fun buildRetrofit(): Retrofit {
        return Retrofit.Builder().baseUrl(NetWorkConstant.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient).build()
    }

    fun newCall(request: Request): Call = httpClient.newCall(request)

    private fun buildHttpClient(): OkHttpClient {
        // Passes null for the log interceptor, so the client carries the parameter interceptor
        // plus any added through addInterceptor.
        return createHttpClient(
            clientBuilder,
            paramInterceptor,
            null
        )
    }
}
