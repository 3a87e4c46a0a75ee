/*
 * Backs a WebView page that shows one of four bundled local HTML pages, choosing the page URL and
 * whether to fetch data from the content type and the optional page parameters. loadWebData runs
 * in viewModelScope and picks one of the suspend fetchers. It stores the resulting JSON string in
 * webData, then pushes it into the page once by calling the JavaScript function named in
 * callbackName, provided webView is set. Compose state flags expose loading, refresh and error
 * status to the UI.
 */
package com.tortetra.base.ui.localweb

import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.base.model.LocalWebContentType
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.Logger
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

class CommonLocalWebViewModel(
    val contentType: LocalWebContentType,
    params: LocalWebPageParams? = null
) : ViewModel() {
    var webView: WebView? = null
    var signInfo: SignInfo? = null
    private val pageParams: LocalWebPageParams? = params
    /**
     * A non-blank url in the params is taken as a ready-made address: it replaces the built-in
     * asset URL and turns off fetching.
     */
    private val preloadedData: String? =
        params?.url?.takeIf { url -> !url.isNullOrBlankText() }
    val hasPreloadedData: Boolean = preloadedData != null
    /**
     * Example: with a url given and enableRemoteJsBridge false, hasPreloadedData is true and
     * canReload is false. With no url, canReload is always true.
     */
    val canReload: Boolean = !hasPreloadedData || params?.enableRemoteJsBridge == true
    /**
     * A fetch is needed only when there is no url, no webData was passed in, and the type has a
     * server source. The contract page never fetches. Example: HanZiWrite with both blank gives
     * true.
     */
    val requiresFetch: Boolean =
        !hasPreloadedData && params?.webData.isNullOrBlankText() && when (contentType) {
            LocalWebContentType.WebTypeContract -> false
            LocalWebContentType.WebTypeErrorPractice -> true
            LocalWebContentType.WebTypeHanZiWrite -> true
            LocalWebContentType.WebTypeLearnOverview -> true
        }
    /**
     * Every asset URL except the learning overview carries the API base. The HanZiWrite URL also
     * embeds the current kid id and session id, so a null sessionId is written into the query as
     * the text null.
     */
    val webUrl: String = if (hasPreloadedData) {
        preloadedData.orEmpty()
    } else {
        when (contentType) {
            LocalWebContentType.WebTypeContract -> "http://localhost/assets/html/contract/index.html?apiBase=${NetWorkConstant.baseUrl}"
            LocalWebContentType.WebTypeErrorPractice -> "http://localhost/assets/html/errpractice/index.html?apiBase=${NetWorkConstant.baseUrl}"
            LocalWebContentType.WebTypeHanZiWrite -> "http://localhost/assets/html/chineseWriteEnhance/index.html?kidId=${Interfaces.userProvider.kidIdState.value}&tempSessionId=${params?.sessionId}&apiBase=${NetWorkConstant.baseUrl}"
            LocalWebContentType.WebTypeLearnOverview -> "http://localhost/assets/html/learningOverview/index.html"
        }
    }
    /**
     * Title from the params, kept only when it passes the blank check, otherwise null.
     */
    val extraParam = params?.title?.takeIf { title -> !title.isNullOrBlankText() }

    /**
     * Holds the last fetched payload. An empty string means the fetch failed or returned nothing.
     */
    var webData: String = ""
    val fetchStarted = mutableStateOf(false)
    /**
     * Set while a fetch is running, not after it. loadWebData reads it to skip overlapping calls.
     */
    val dataLoaded = mutableStateOf(false)
    val refreshing = mutableStateOf(false)
    val hasError = mutableStateOf(false)
    /**
     * Name of the page's JavaScript function that receives webData. Injection is skipped while it
     * is blank.
     */
    var callbackName = ""
    /**
     * Becomes true after the data has been pushed once, so later loads do not call the page again.
     */
    val injected = mutableStateOf(false)

    /**
     * Wraps the callback-based Retrofit call in a suspend function. Success and failure each
     * resume once, failure with an empty string, so callers get no exception from the network
     * layer.
     */
    private suspend fun fetchSummary(): String = suspendCancellableCoroutine { continuation ->
        val call = RetrofitUtil.requestServiceAPI.postMap(
            "api/app/v1/reports/brief", mapOf(
                "kidId" to Interfaces.userProvider.kidIdState.value,
                "subject" to pageParams?.categoryType?.value
            ) as Map<String, Any>
        )
        // Register the pending call under its url
        RetrofitUtil.callMap["api/app/v1/reports/brief"] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                continuation.resume(response.body()?.string().orEmpty())
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                continuation.resume("")
            }
        })
    }

    /**
     * Requests the character-writing detail and round-trips the body through Gson as an untyped
     * value. Only text that parses to a non-null value is returned; anything else becomes an empty
     * string.
     */
    suspend fun fetchChineseWriteData(): String = suspendCancellableCoroutine {
            continuation ->
        val call = RetrofitUtil.requestServiceAPI.postMap(
            "api/app/v1/card/word/detail", mapOf(
                "kidId" to Interfaces.userProvider.kidIdState.value,
                "tempSessionId" to pageParams?.sessionId
            ) as Map<String, Any>
        )
        RetrofitUtil.callMap["api/app/v1/card/word/detail"] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val json = response.body()?.string().orEmpty()
                val data = runCatching {
                    Gson().fromJson<Any>(json, ChineseWriteDataType().type)
                }.getOrNull()
                continuation.resume(if (data == null) "" else Gson().toJson(data))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                continuation.resume("")
            }
        })
    }

    /**
     * Returns the memory-tips body for the session as raw text, or an empty string on failure.
     */
    suspend fun fetchErrPracticeData(): String = suspendCancellableCoroutine { continuation ->
        val call = RetrofitUtil.requestServiceAPI.postMap(
            "api/app/v1/practise/extend/review/memory-tips", mapOf(
                "sessionId" to pageParams?.sessionId
            ) as Map<String, Any>
        )
        RetrofitUtil.callMap["api/app/v1/practise/extend/review/memory-tips"] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                //记忆强化数据
                continuation.resume(response.body()?.string().orEmpty())
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                continuation.resume("")
            }
        })
    }

    /**
     * Fire-and-forget query for the session's sign info. refreshing is toggled only for manual
     * calls, so the automatic call from loadWebData shows no refresh indicator.
     */
    fun requestSignInfo(sessionId: String, isManual: Boolean) {
        if (isManual) {
            refreshing.value = true
        }
        val call = RetrofitUtil.requestServiceAPI.postMap(
            "api/app/v1/practise/query", mapOf(
                "kidId" to Interfaces.userProvider.kidIdState.value,
                "sessionId" to sessionId
            )
        )
        RetrofitUtil.callMap["api/app/v1/practise/query"] = call
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                response.body()?.string()?.let { json ->
                    runCatching {
                        // Reads the data field of the top-level object. A malformed body or a
                        // parse failure leaves signInfo at its previous value.
                        Gson().fromJson(JsonParser.parseString(json).asJsonObject["data"], SignInfo::class.java)
                    }.getOrNull()?.let { info ->
                        signInfo = info
                    }
                }
                // Cleared whether or not parsing succeeded, so the indicator cannot stay on after
                // a response.
                if (isManual) {
                    refreshing.value = false
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (isManual) {
                    refreshing.value = false
                }
            }
        })
    }

    fun loadWebData() {
        // Returns early when this page needs no fetch or a fetch is already running.
        if (!requiresFetch || dataLoaded.value) {
            return
        }
        viewModelScope.launch {
            if (Logger.isDebugEnabled()) {
                Logger.error(
                    "CommonLocalWebDiag",
                    "getWebData start type=${contentType.name} sessionId=${pageParams?.sessionId} category=${pageParams?.categoryType}"
                )
            }
            dataLoaded.value = true
            hasError.value = false
            val data = when (contentType) {
                LocalWebContentType.WebTypeLearnOverview -> fetchSummary()
                LocalWebContentType.WebTypeErrorPractice -> {
                    // Not awaited: the sign info request runs in parallel and may finish after
                    // webData is set.
                    requestSignInfo(pageParams?.sessionId.orEmpty(), isManual = false)
                    fetchErrPracticeData()
                }

                // The character data is wrapped under a charsData key before being passed to the
                // page.
                LocalWebContentType.WebTypeHanZiWrite -> "{charsData:${fetchChineseWriteData()}}"
                LocalWebContentType.WebTypeContract -> ""
            }
            webData = data
            // Reset after the fetch so a later call can load again, for example to retry after an
            // error.
            dataLoaded.value = false
            hasError.value = webData.isEmpty()
            if (Logger.isDebugEnabled()) {
                Logger.error(
                    "CommonLocalWebDiag",
                    "getWebData finish type=${contentType.name} success=${!hasError.value} dataLength=${webData.length} callback=$callbackName webViewReady=${webView != null}"
                )
            }
            // Pushes data only on success, only once, and only when both a callback name and a
            // WebView exist. Otherwise the result stays in webData.
            if (!hasError.value && !injected.value && !callbackName.isNullOrBlankText() && webView != null) {
                if (Logger.isDebugEnabled()) {
                    Logger.error(
                        "CommonLocalWebDiag",
                        "injectWebData callback=$callbackName dataLength=${webData.length}"
                    )
                }
                // Example: callbackName onData produces the script onData(<json>); so the payload
                // reaches the page as a JavaScript literal argument.
                webView?.evaluateJavascript("$callbackName($webData);", null)
                injected.value = true
            }
        }
    }
}
