/*
 * Logs each HTTP call in two entries: a request summary written before the call goes down the
 * chain, and a response summary written after it returns. One StringBuilder serves both entries
 * and is cleared in between. The start time is taken first, so the response entry shows the full
 * round trip. A failure while building the request entry is logged and the call still proceeds,
 * and the response is returned as received.
 */
package com.tortetra.network.interceptor

import android.annotation.SuppressLint
import com.tortetra.common.util.Logger
import com.tortetra.network.util.RetrofitUtil
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer

/**
 * 描述：日志拦截器
 */
class LogInterceptor : BaseInterceptor {

    @SuppressLint("LongLogTag")
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = StringBuilder()
        val startNs = System.nanoTime()
        val request = chain.request()
        try {
            builder.append("Request method:" + request.method + "\n")
            builder.append("Request url：" + request.url + "\n")
            // Only POST requests get body logging. Form fields are joined as name=value pairs
            // separated by '&', e.g. a=1&b=2, and the raw body is then also written into a buffer
            // and decoded.
            if (request.method == "POST") {
                builder.append("Request form:")
                //尝试打印FormBody的数据
                if (request.body is FormBody) {
                    val formBody: FormBody = request.body as FormBody
                    val formCount: Int = formBody.size
                    for (i in 0 until formCount) {
                        builder.append(formBody.name(i) + "=" + formBody.value(i))
                        if (i != formBody.size - 1) {
                            builder.append("&")
                        }
                    }
                }
                if (request.body != null) {
                    val buffer = Buffer()

                    try {
                        request.body!!.writeTo(buffer)
                    } catch (e: IOException) {
                        Logger.logException(e)
                    }

                    // Decodes with the charset named by the content type, falling back to UTF-8; a
                    // JSON subtype is pretty-printed through RetrofitUtil.formatJson before it is
                    // appended.
                    var charset = Charset.forName("UTF-8")
                    val contentType = request.body!!.contentType()
                    if (contentType != null) {
                        charset = contentType.charset(charset)!!
                    }
                    var data = buffer.readString(charset)
                    if (contentType?.subtype?.contains("json", true) == true) {
                        data = RetrofitUtil.formatJson(data)
                    }
                    builder.append("\nRequest ContentType:")
                        .append(request.body?.contentType())
                        .append("\nRequest ContentLength:")
                        .append(request.body?.contentLength())
                        .append("\nRequest body String:\n")
                        .append(data)
                }
            }

            builder.append("\nRequest header:").append(request.headers)
            Logger.error("LogInterceptor", builder.toString())
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // The request entry is written above, so it appears even if proceed throws; everything
        // below runs only when proceed returns.
        val response = chain.proceed(request)
        builder.clear()
        // Elapsed time is nanoseconds divided by 1e6, so 2,500,000 ns prints as 2.5ms.
        builder.append("Response Url:").append(response.request?.url)
            .append("\n")
            .append("Response ContentType:").append(response.body?.contentType())
            .append("\n")
            .append("Response ContentLength:")
            .append(response.body?.contentLength())
            .append("\n")
            .append("Response time: " + (System.nanoTime() - startNs) / 1e6 + "ms\n")
            .append("Response code:" + response.code + "\n")
            .append("Response header:" + response.headers + "\n")
        //得到body的Mediatype，如果是Json格式类型，就格式化后打出
        val mediaType = response.body?.contentType()
        if (mediaType.toString().contains("application/json")) {
            // peekBody copies at most 1048576 bytes (1 MiB) without consuming the real body, so
            // the caller can still read it in full; a larger body is cut at that size in the log
            // only.
            val body: ResponseBody = response.peekBody(1048576)
            builder.append("Response body:\n" + RetrofitUtil.formatJson(body.string()) + "\n")
        }
        Logger.info("LogInterceptor", builder.toString())
        return response
    }

}
