/*
 * Sends HTTP requests and file downloads through a shared Retrofit service and reports each
 * outcome to a caller-supplied callback. Each request builder creates a Call from
 * requestServiceAPI and passes it to sendRequest. sendRequest registers the call in callMap under
 * its tag, enqueues it, turns the HTTP result into a NetWorkResponse and removes the entry when it
 * finishes. Downloads go through download and downRequest, which write the body to a temp file on
 * a new thread and report progress along the way. cancel uses the same tag map for both kinds of
 * call, and switchReleaseHost rebuilds the service so that later calls use the other host.
 */
package com.tortetra.network.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.manager.RetrofitManager
import com.tortetra.network.model.NetWorkFileDownLoadResponse
import com.tortetra.network.model.NetWorkFileDownLoadStatus
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.network.request.RequestServiceAPI
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Callback

class RetrofitUtil {
    companion object {
        private const val TAG = "RetrofitUtil"

        @PublishedApi
        internal val gson: Gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * Maps each tag to its in-flight call and is shared by network callbacks and download
         * threads. A second request with the same tag overwrites the entry, so cancel then reaches
         * only the newest call. Completions use remove(tag, call), so an older call that finishes
         * late leaves a newer entry in place.
         */
        val callMap = ConcurrentHashMap<String, retrofit2.Call<ResponseBody>>()

        /**
         * Declared as var so switchReleaseHost can replace it; calls created before a switch keep
         * using the old service.
         */
        var requestServiceAPI: RequestServiceAPI = createRequestServiceAPI()

        private fun createRequestServiceAPI(): RequestServiceAPI {
            return RetrofitManager.buildRetrofit().create(RequestServiceAPI::class.java)
        }

        /**
         * Toggles instead of setting, so calling it twice returns to the starting host.
         */
        fun switchReleaseHost() {
            RetrofitManager.releaseHostEnabled = !RetrofitManager.releaseHostEnabled
            requestServiceAPI = createRequestServiceAPI()
        }

        /**
         * Failure callback of sendRequest: the request did not reach the server.
         */
        @PublishedApi
        internal fun <T> callBackFailed(callback: (NetWorkResponse<T>) -> Unit, tag: String) {
            Logger.error(TAG, "request failed: $tag")
            // Reports a transport failure with code "-1000", a localized message and no data.
            callback(NetWorkResponse(code = "-1000", msg = R.string.network_error.getString2(), netWorkStatus = NetWorkStatus.Failure))
        }

        /**
         * HTTP 401: the caller gets the failure and the user is sent to log in again.
         */
        @PublishedApi
        internal fun <T> callBackUnAuthorization(callback: (NetWorkResponse<T>) -> Unit, tag: String) {
            // Removes whatever call is registered under the tag. reLogin runs after the callback,
            // so the caller sees the 401 result first.
            callMap.remove(tag)
            callback(NetWorkResponse(code = "401", msg = R.string.request_failed.getString2(), netWorkStatus = NetWorkStatus.Failure))
            Interfaces.userProvider.reLogin()
        }

        /**
         * Other names callers use for callMap, requestServiceAPI and cancel.
         */
        @JvmName("callMapAlias")
        fun getCallMap() = callMap
        fun callMap() = callMap
        fun callCache() = callMap
        fun getRequestMap() = callMap
        val call get() = callMap
        @get:JvmName("pendingCallsValue")
        val pendingCalls get() = callMap
        fun pendingCalls() = callMap
        fun getPendingCalls() = callMap
        @get:JvmName("callsValue")
        val calls get() = callMap
        fun getCalls() = callMap
        val activeCalls get() = callMap
        fun activeCalls() = callMap
        @get:JvmName("apiServiceValue")
        val apiService get() = requestServiceAPI
        fun apiService() = requestServiceAPI
        fun getApiService() = requestServiceAPI
        @get:JvmName("serviceValue")
        val service get() = requestServiceAPI
        fun service() = requestServiceAPI
        fun getService() = requestServiceAPI
        @get:JvmName("apiValue")
        val api get() = requestServiceAPI
        fun api() = requestServiceAPI
        fun getApi() = requestServiceAPI
        fun getServer() = requestServiceAPI
        fun retrofit() = requestServiceAPI
        /**
         * Returns the companion object itself.
         */
        fun getInstance() = this
        /**
         * Only builds a call through post; nothing here enqueues it or adds it to callMap.
         */
        fun api(url: String, body: Any?) = requestServiceAPI.post(url, body)
        fun cancelRequest(tag: String) = cancel(tag)
        fun cancelCall(tag: String) = cancel(tag)
        fun cancelByTag(tag: String) = cancel(tag)
        fun cancelDownload(tag: String) = cancel(tag)

        /**
         * Public entry for downloads; it forwards to download with an empty query map. It is told
         * apart from the private downloadFile by its parameters.
         */
        fun downloadFile(
            urlString: String,
            filePath: String,
            tag: String = urlString,
            callback: (NetWorkFileDownLoadResponse) -> Unit,
        ): retrofit2.Call<ResponseBody> = download(urlString, filePath, tag, callback = callback)

        /**
         * An unknown tag does nothing. If the call has not completed, OkHttp reports the
         * cancellation through onFailure, so a sendRequest caller receives the "-1000" failure.
         */
        fun cancel(tag: String) {
            callMap?.let { map ->
                map[tag]?.let {
                    it.cancel()
                    map.remove(tag)
                }
            }
        }

        // Pretty-prints a JSON string; returns the input unchanged if it cannot be parsed
        @PublishedApi
        internal fun formatJson(content: String): String {
            // For example, {"a":1} comes back spread over several indented lines.
            return runCatching { gson.toJson(JsonParser.parseString(content)) }.getOrDefault(content)
        }

        /**
         * T is reified so the TypeTokens below capture the full generic type at each call site.
         * The callback is noinline because the anonymous Callback object stores it.
         */
        inline fun <reified T> sendRequest(
            tag: String,
            call: retrofit2.Call<ResponseBody>,
            isStringData: Boolean = false,
            noinline callback: (NetWorkResponse<T>) -> Unit,
            autoReLogin: Boolean = true,
        ) {
            // The call is registered before enqueue, so cancel can find it at once.
            callMap[tag] = call

            call.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                    callBackFailed(callback, tag)
                    callMap.remove(tag, call)
                }
                override fun onResponse(
                    call: retrofit2.Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    // The anonymous TypeToken subclass keeps a type such as
                    // NetWorkResponse<List<X>> instead of the erased NetWorkResponse.
                    val responseType = object : TypeToken<NetWorkResponse<T>>() {}.type//生成对应出类型
                    val body = response.body()?.string() //注意body和string只能调用一次，第一次调用有值，后面调用都是null.
                    // Only JSON mode reformats the body; string mode passes the raw text on.
                    val json = if (!isStringData && body != null) formatJson(body) else body
                    // String mode wraps a successful non-null body as code "200". JSON mode parses
                    // a successful body as the whole envelope, and a parse exception reports
                    // "-1000" and stops. In either mode, an unsuccessful response whose HTTP
                    // reason phrase contains "START" becomes a START result; anything else gives
                    // null.
                    val netWorkResponse: NetWorkResponse<T>? = if (isStringData) {
                        if (response.isSuccessful && body != null) {
                            NetWorkResponse<String>(success = true, msg = "", code = "200", data = body) as NetWorkResponse<T>
                        } else if (response.message().contains("START")) {
                            NetWorkResponse<T>(success = false, msg = response.message(), code = "START", data = null)
                        } else {
                            null
                        }
                    } else if (response.isSuccessful)
                        runCatching { gson.fromJson<NetWorkResponse<T>>(json, responseType) }.getOrElse {
                            callBackFailed(callback, tag)
                            callMap.remove(tag, call)
                            return
                        }
                    else if (response.message().contains("START"))
                        NetWorkResponse<T>(success = false, msg = response.message(), code = "START", data = null)
                    else null

                    // If the call was cancelled after the response arrived, only a non-null parsed
                    // response is delivered. None of the branches below run: no re-login, no medal
                    // update and no error-body handling.
                    if (call.isCanceled) {
                        netWorkResponse?.let { callback.invoke(it) }
                        callMap.remove(tag, call)
                        return
                    }

                    if (response.isSuccessful) {
                        if (netWorkResponse == null) {
                            // Reached when the envelope is null, for instance when Gson returns
                            // null. The body is then parsed straight as T, and a null body gives
                            // null data.
                            val simpleData: T? = when {
                                body == null -> null
                                isStringData -> body as T
                                else -> {
                                    if (json != null) gson.fromJson<T>(json, object : TypeToken<T>() {}.type) else null
                                }
                            }
                            // The code comes from the HTTP status, such as "200" or "204".
                            callback.invoke(
                                NetWorkResponse(
                                    success = true,
                                    msg = "",
                                    code = response.code().toString(),
                                    data = simpleData
                                )
                            )
                        } else {
                            // A "badge" extra replaces the medals and shows them, as on the other request paths.
                            netWorkResponse.extra?.takeIf { it.type == "badge" && !it.data.isNullOrEmpty() }?.let { extra ->
                                Interfaces.userProvider.getMedalList().apply { clear(); addAll(extra.data!!) }
                                Interfaces.userProvider.notifyMedalChanged()
                            }
                            callback.invoke(netWorkResponse)
                        }
                    } else if (response.message().contains("START")) {
                        callback.invoke(NetWorkResponse(success = false, code = "START", msg = response.message(), data = null))
                    } else if (response.code() == 401 && autoReLogin) {
                        callBackUnAuthorization(callback, tag)
                    } else {
                        // The error body can be read once; an IOException leaves errorJson null,
                        // and the HTTP message is used instead.
                        var errorJson: String? = null
                        try {
                            errorJson = response.errorBody()?.string()
                        } catch (exception: IOException) {
                            exception.printStackTrace()
                        }
                        if (!errorJson.isNullOrEmpty()) {
                            callMap.remove(tag, call)
                            // Known codes are matched as substrings anywhere in the error body,
                            // and the caller gets that code with a fixed message. Any other
                            // non-empty body goes back as msg with the HTTP status. Each branch
                            // returns after removing the entry itself.
                            if (errorJson.contains("190009904")) {
                                callback.invoke(
                                    NetWorkResponse(
                                        success = false,
                                        code = "190009904",
                                        msg = "被封禁",
                                        data = null
                                    )
                                )
                                return
                            } else if (errorJson.contains("190009905")) {
                                callback.invoke(
                                    NetWorkResponse(
                                        success = false,
                                        code = "190009905",
                                        msg = "非法注册",
                                        data = null
                                    )
                                )
                                return
                            } else {
                                callback.invoke(
                                    NetWorkResponse(
                                        msg = errorJson,
                                        code = response.code().toString(),
                                        success = false,
                                        data = null
                                    )
                                )
                                return
                            }
                        }
                        // Example: a 500 with an empty error body yields code "500" and the reason
                        // phrase as msg.
                        callback.invoke(
                            NetWorkResponse(
                                msg = response.message(),
                                code = response.code().toString(),
                                success = false,
                                data = null
                            )
                        )
                    }
                    // Reached by every path that did not return early.
                    callMap.remove(tag, call)
                }
            })
        }

        /**
         * Because the tag defaults to the URL, two concurrent requests to the same URL share one
         * callMap entry unless callers pass distinct tags.
         */
        inline fun <reified T> get(
            url: String,
            tag: String = url,
            map: Map<String, Any> = mapOf(),
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            val call = requestServiceAPI.getQuery(url, map)
            sendRequest<T>(tag, call, callback = callback)
        }

        inline fun <reified T> post(
            url: String,
            tag: String = url,
            body: Map<String, Any>? = null,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            val call = requestServiceAPI.postQuery(url, body)
            // Always JSON mode with automatic re-login on 401.
            sendRequest<T>(tag, call, false, callback)
        }

        /**
         * Besides postRawBody, the only builder that exposes both isStringData and autoReLogin.
         */
        inline fun <reified T> postBody(
            url: String,
            tag: String = url,
            body: Map<String, Any>? = null,
            isStringData: Boolean = false,
            autoReLogin: Boolean = true,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            val call = requestServiceAPI.postMap(url, body ?: emptyMap())   // Retrofit refuses a null @Body
            sendRequest<T>(tag, call, isStringData, callback, autoReLogin)
        }

        inline fun <reified T> postBodyWithHeaders(
            url: String,
            tag: String = url,
            headers: Map<String, String>,
            body: Map<String, Any>? = null,
            isStringData: Boolean = false,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            val call = requestServiceAPI.postWithHeaders(url, headers, body)
            // Headers are supplied per call; re-login on 401 stays on.
            sendRequest<T>(tag, call, isStringData, callback)
        }

        inline fun <reified T> postForm(
            url: String,
            tag: String = url,
            fields: Map<String, String>? = null,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            val call = requestServiceAPI.postForm(url, fields)
            sendRequest<T>(tag, call, callback = callback)
        }

        inline fun <reified T> postFormWithFile(
            url: String,
            tag: String = url,
            parts: Map<String, RequestBody>? = null,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            // Parts are keyed by part name; null becomes an empty map.
            val call = requestServiceAPI.uploadMultipart(url, parts ?: emptyMap())
            sendRequest<T>(tag, call, callback = callback)
        }

        inline fun <reified T> postRawBody(
            url: String,
            tag: String = url,
            jsonBody: String,
            isStringData: Boolean = false,
            autoReLogin: Boolean = true,
            noinline callback: (NetWorkResponse<T>) -> Unit,
        ) {
            // The JSON string is sent exactly as given, with a UTF-8 JSON content type, and is not
            // validated here.
            val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val call = requestServiceAPI.postRawBody(url, requestBody)
            sendRequest<T>(tag, call, isStringData, callback, autoReLogin)
        }

        fun download(
            url: String,
            path: String,
            tag: String = url,
            map: Map<String, Any> = mapOf(),
            callback: (NetWorkFileDownLoadResponse) -> Unit,
        ): retrofit2.Call<ResponseBody> {
            // Returns the call so the caller can cancel it directly as well as by tag.
            return downRequest(tag, path, requestServiceAPI.downloadStream(url, map), callback)
        }

        private fun downRequest(
            tag: String,
            path: String,
            downLoad: retrofit2.Call<ResponseBody>,
            callback: (NetWorkFileDownLoadResponse) -> Unit
        ): retrofit2.Call<ResponseBody> {
            callMap[tag] = downLoad
            // A default response is sent as a start signal on the caller's thread before the call
            // is enqueued.
            callback(NetWorkFileDownLoadResponse())
            downLoad.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                    Logger.errorWithThrowable(TAG, "download request failed", t)
                    // Transport failure reports DownLoadFailure with 0 progress and code "-1000".
                    callback(NetWorkFileDownLoadResponse(NetWorkFileDownLoadStatus.DownLoadFailure, 0f, R.string.download_failed.getString2(), "-1000"))
                    callMap.remove(tag, call)
                }

                override fun onResponse(
                    call: retrofit2.Call<ResponseBody>,
                    response: retrofit2.Response<ResponseBody>
                ) {
                    // Writing to disk is moved off the Retrofit callback thread, so every progress
                    // and result callback from downloadFile arrives on this new thread. The
                    // finally removes the tag even if a callback throws.
                    Thread {
                        try {
                            downloadFile(call, response, path, callback)
                        } finally {
                            callMap.remove(tag, call)
                        }
                    }.start()
                }
            })
            return downLoad
        }

        private fun downloadFile(
            call: retrofit2.Call<ResponseBody>,
            response: retrofit2.Response<ResponseBody>,
            path: String,
            callback: (NetWorkFileDownLoadResponse) -> Unit
        ) {
            // A call cancelled before streaming returns without any callback.
            if (call.isCanceled) return
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val targetFile = File(path)
                targetFile.parentFile?.mkdirs()

                // Download into a hidden temp file next to the target, then rename it into place
                val tempFile = File(targetFile.parentFile, ".${targetFile.name}.${UUID.randomUUID()}.part")
                try {
                    val buffer = ByteArray(2048)
                    var progress = 0L
                    val sum = body.contentLength()

                    val inputStream = body.byteStream()
                    inputStream.use { input ->
                        FileOutputStream(tempFile).use { tempStream ->
                            while (true) {
                                if (call.isCanceled) throw IOException("Download cancelled")
                                val length = input.read(buffer)
                                if (length == -1) break
                                tempStream.write(buffer, 0, length)
                                progress += length
                                // The percentage is a float: 1024 of 4096 bytes gives 25.0. With
                                // an unknown length (contentLength -1), every chunk reports 0. A
                                // callback fires after each read of up to 2048 bytes.
                                val r = if (sum > 0) progress * 100f / sum else 0f
                                callback(NetWorkFileDownLoadResponse(NetWorkFileDownLoadStatus.DownLoading, r, "", "-1000"))
                            }
                            tempStream.flush()
                        }
                    }

                    // Rejects empty downloads and, when the length is known, any byte-count
                    // mismatch; with length -1 only the empty check applies.
                    if (progress <= 0 || (sum >= 0 && progress != sum)) {
                        throw IOException("Incomplete download: expected=$sum actual=$progress")
                    }
                    if (call.isCanceled) throw IOException("Download cancelled")
                    // The existing target is deleted first because File.renameTo may fail when the
                    // destination exists.
                    if (targetFile.exists() && !targetFile.delete()) {
                        throw IOException("Unable to replace destination file")
                    }
                    if (!tempFile.renameTo(targetFile)) {
                        throw IOException("Unable to finalize downloaded file")
                    }
                    callback(NetWorkFileDownLoadResponse(NetWorkFileDownLoadStatus.DownLoadSuccess, 100f, "", "-1000"))
                } catch (e: Exception) {
                    // Any failure, including cancellation during streaming, deletes the temp file
                    // and reports DownLoadFailure with the localized message.
                    tempFile.delete()
                    Logger.errorWithThrowable(TAG, "download failed", e)
                    callback(NetWorkFileDownLoadResponse(NetWorkFileDownLoadStatus.DownLoadFailure, 0f, R.string.download_failed.getString2(), "-1000"))
                }
            } else {
                Logger.error(TAG, "download response failed: ${response.message()}")
                // A non-2xx status or missing body reports the HTTP message and status code
                // instead of "-1000".
                callback(NetWorkFileDownLoadResponse(NetWorkFileDownLoadStatus.DownLoadFailure, 0f, response.message(), response.code().toString()))
            }
        }
    }

}
