/*
 * Rewrites each outgoing request with a fixed set of client headers before passing it down the
 * chain: platform, content type, device and app details, user identity, a per-call request id and,
 * when available, a session token. header() replaces any earlier value with the same name, so
 * these names end up with the values set here. The exceptions are auth-token and user-id, which
 * keep a value the caller already put on the request.
 */
package com.tortetra.network.interceptor

import android.annotation.SuppressLint
import android.os.Build
import com.tortetra.common.extension.appContext
import com.tortetra.common.extension.getAppVersionName
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DeviceUtil
import com.tortetra.network.risk.DeviceReporter
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Highest 7-bit ASCII code; encodeNonAscii encodes any device name containing a character above
 * it.
 */
const val MAX_ASCII_CHAR = 127

/**
 * 自定义参数拦截器.
 * 给每个Request设置Header信息
 */
class ParamInterceptor : BaseInterceptor {
    @SuppressLint("LongLogTag")
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val newRequestBuilder = originalRequest.newBuilder()
        val authToken = originalRequest.header("auth-token")
        val userId = originalRequest.header("user-id")
        val userInfo = Interfaces.userProvider.getUserInfo()
        // 重写调用方法
        val urlBuilder = originalRequest.url.newBuilder()
        urlBuilder.scheme(originalRequest.url.scheme)
        urlBuilder.host(originalRequest.url.host)
        newRequestBuilder.url(urlBuilder.build())
        newRequestBuilder.method(originalRequest.method, originalRequest.body)
        originalRequest.headers
        newRequestBuilder.header("app-platform", "android")
        newRequestBuilder.header("Content-Type", "application/json; charset=utf-8")
        newRequestBuilder.header("device-id", DeviceUtil.getDeviceId())
        newRequestBuilder.header("app-version", appContext.getAppVersionName())
        newRequestBuilder.header("os-version", Build.VERSION.RELEASE)
        newRequestBuilder.header("device-name", encodeNonAscii(Build.MODEL))
        // Precedence is the request's own header, then the stored user info, then an empty string.
        newRequestBuilder.header("auth-token", authToken ?: userInfo?.authToken ?: "")
        newRequestBuilder.header("user-id", userId ?: userInfo?.userId ?: "")
        newRequestBuilder.header("app-nation", "cn")
        // 请求 id，保证唯一
        val requestId = UUID.randomUUID().toString()
        // A new UUID is generated on every intercept call.
        newRequestBuilder.header("request-id", requestId)
        // session-token is added only when DeviceReporter returns a token; otherwise the header is
        // left out.
        DeviceReporter.currentTokenOrNull()?.let {
            newRequestBuilder.header("session-token", it)
        }
        val newRequest = newRequestBuilder.build()
        return chain.proceed(newRequest)
    }


}
