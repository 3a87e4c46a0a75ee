/*
 * Fetches a brief report for the current kid and the given subject category, keeps it in Compose
 * state for the summary screen, and pushes it once into a WebView page by calling a named
 * JavaScript function. getSummaryData launches a coroutine that suspends in getSummary until the
 * Retrofit callback resumes it with a string, then updates the loading and empty flags. The
 * JavaScript call needs store() and bindWebView() to have run before a fetch completes, and
 * jsEvaluated then blocks repeat calls until setSent(false). load() skips the network and only
 * sets the summary and the empty flag.
 */
package com.drarevik.shm.parent.ui.practicesummary

import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * categoryType.value is sent as the subject of every request that getSummary builds.
 */
class PracticeSummaryViewModel(
    val categoryType: CategoryType,
    private val data: String? = null,
) : ViewModel() {

    /**
     * Last summary text. It is null until a load or fetch finishes, and after a fetch it is never
     * null: a fetch that yields nothing leaves an empty string.
     */
    var summary: String? = null

    /**
     * True when the last loaded or fetched summary is null or blank according to
     * isNullOrBlankText. It is written only after loading ends, so it stays false while the first
     * fetch is still running.
     */
    val isSummaryEmpty = mutableStateOf(false)
    /**
     * Also works as a re-entry guard: getSummaryData returns at once while this is true, so
     * overlapping fetches are dropped rather than queued.
     */
    val isLoading = mutableStateOf(false)

    val isReady = mutableStateOf(false)

    /**
     * Set once the summary has been pushed to the page, so a later fetch does not call the
     * JavaScript function again; setSent can clear or set it from outside.
     */
    var jsEvaluated = false

    /**
     * Name of the page function that receives the summary; while it is blank, no JavaScript is
     * run.
     */
    var jsFunctionName = ""

    /**
     * Target of evaluateJavascript. While it is null the push is skipped and jsEvaluated stays
     * false, so a later fetch can still deliver the summary.
     */
    var webView: WebView? = null

    // The names the summary page uses for the members here.
    val loading get() = isLoading
    val showError get() = isSummaryEmpty
    val payload: String? get() = summary
    /**
     * Starts a new fetch; it does nothing while one is already running because of the isLoading
     * guard.
     */
    fun reset() = getSummaryData()
    /**
     * Records the page function to call. It must be set before a fetch completes, because the push
     * happens only at that moment.
     */
    fun store(functionName: String) {
        jsFunctionName = functionName
    }
    fun bindWebView(view: WebView?) {
        webView = view
    }
    /**
     * Lets the page side mark the summary as delivered, or clear the mark so the next completed
     * fetch pushes it again.
     */
    fun setSent(sent: Boolean) {
        jsEvaluated = sent
    }

    /** Shows the summary the caller already holds instead of asking the server. */
    fun load(value: String) {
        // Unlike getSummaryData, this neither touches isLoading nor calls the page function.
        summary = value
        isSummaryEmpty.value = value.isNullOrBlankText()
    }

    fun getSummaryData() {
        if (isLoading.value) {
            return
        }
        // Runs on viewModelScope, so the flags change on that scope's main-thread dispatcher and
        // the work is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            isLoading.value = true
            // Every path in getSummary resumes with a string rather than throwing, so server and
            // network failures arrive here as a returned value, usually an empty one.
            summary = getSummary()
            isLoading.value = false
            isSummaryEmpty.value = summary.isNullOrBlankText()
            // The page is called only for a non-blank summary that has not been sent yet, and only
            // when both a function name and a WebView are present.
            if (isSummaryEmpty.value == false) {
                if (jsEvaluated == false) {
                    if (jsFunctionName.isNullOrBlankText().not() && webView != null) {
                        webView?.apply {
                            // With the function name show and the summary {"a":1}, this evaluates
                            // show({"a":1}); toJsArgument turns the summary into a valid argument.
                            // The result callback is null, so the page function's return value is
                            // ignored.
                            evaluateJavascript("$jsFunctionName(${toJsArgument(summary ?: "")});", null)
                        }
                        // Set only after an actual call, so a missing WebView or function name
                        // leaves the push pending for a later fetch.
                        jsEvaluated = true
                    }
                }
            }
        }
    }

    /**
     * Valid JSON is re-serialized so that objects, arrays and numbers reach the page as literals,
     * e.g. {"a":1} stays {"a":1}. Text that fails to parse, such as two bare words, falls back to
     * a quoted, escaped JSON string literal.
     */
    private fun toJsArgument(value: String): String =
        try {
            Gson().toJson(JsonParser.parseString(value))
        } catch (e: Exception) {
            Gson().toJson(value)
        }

    /**
     * Wraps one enqueued Retrofit call in a suspending function. The continuation is resumed with
     * the stringData of the NetWorkResponse built for the outcome, but only when that response
     * reports isSuccess and the stringData is not null; otherwise it is resumed with an empty
     * string.
     */
    private suspend fun getSummary(): String {
        var result = ""
        result = suspendCancellableCoroutine { con ->
            val tag = "api/app/v1/reports/brief"
            // The kid id is read once, when the request is built, so a kid switch during the fetch
            // does not change this request.
            val kidId = Interfaces.userProvider.currentKidId().value
            val subject = categoryType.value
            val briefCall = RetrofitUtil.getApi().postBody(
                url = tag,
                body = mapOf(
                    "kidId" to kidId,
                    "subject" to subject,
                )
            )
            // Registers the call in the shared map under its URL. A second fetch overwrites the
            // entry, and both callbacks remove it when the call ends.
            RetrofitUtil.getCallMap()!![tag] = briefCall

            briefCall.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (null != RetrofitUtil.getCallMap()) {
                        RetrofitUtil.getCallMap()!!.remove(tag)
                    }

                    // Only HTTP statuses 200 to 299 get here; any other status falls to the else
                    // branch below, which uses the HTTP code and message.
                    if (response.isSuccessful) {
                        // A successful HTTP response that has no body is treated as a network
                        // failure with code -1000.
                        val responseBody = response.body() ?: kotlin.run {
                            val netWorkResponse = NetWorkResponse<Any>(
                                code = "-1000",
                                msg = getString2(R.string.network_error),
                                status = NetWorkStatus.Failure,
                            )
                            if (netWorkResponse.isSuccess) {
                                if (netWorkResponse.stringData != null) {
                                    con.resume(netWorkResponse.stringData ?: "")
                                } else {
                                    con.resume("")
                                }
                            } else {
                                con.resume("")
                            }
                            return@onResponse
                        }
                        var msg = ""
                        var code = ""
                        try {
                            // The body can be read only once, so the raw string is kept and parsed
                            // twice: into NetWorkResponse here, and into a JsonObject for the data
                            // field further down.
                            val responseString = responseBody.string()
                            val isSignIn = true
                            val isAutoExtra = true

                            val gson = Gson()
                            val response3 = gson.fromJson(
                                responseString, NetWorkResponse::class.java
                            )
                            // Every parsed response updates the stored server date, including the
                            // responses with the special codes handled next.
                            ServerDateStore.setServerDate(response3.serverDate)
                            Logger.error("-----", "---tag:::" + tag + "---code::::" + response3.code)

                            // Code 1001 logs the user out and resumes with a Failure-status
                            // result; the badge and data handling below are skipped.
                            if (response3.code == "1001") {
                                if (isSignIn) {
                                    Interfaces.userProvider.logout()
                                }
                                val netWorkResponse = NetWorkResponse(
                                    code = response3.code,
                                    msg = response3.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = response3.serverDate
                                )
                                if (netWorkResponse.isSuccess) {
                                    if (netWorkResponse.stringData != null) {
                                        con.resume(netWorkResponse.stringData ?: "")
                                    } else {
                                        con.resume("")
                                    }
                                } else {
                                    con.resume("")
                                }
                                return
                            } else if ((response3.code == "103" || response3.code == "105") && tag != "api/app/v1/user/signIn") {
                                val netWorkResponse = NetWorkResponse(
                                    code = response3.code, msg = response3.msg ?: "", data = null, status = NetWorkStatus.Failure,
                                    serverDate = response3.serverDate,
                                )
                                if (netWorkResponse.isSuccess) {
                                    if (netWorkResponse.stringData != null) {
                                        con.resume(netWorkResponse.stringData ?: "")
                                    } else {
                                        con.resume("")
                                    }
                                } else {
                                    con.resume("")
                                }
                                if (isSignIn) {
                                    Interfaces.userProvider.logout()
                                }
                                return
                            } else if(response3.code == "2007") {
                                Interfaces.userProvider.handleUnreadNote()
                                val netWorkResponse = NetWorkResponse(
                                    code = "2007",
                                    msg = response3.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = response3.serverDate
                                )
                                if (netWorkResponse.isSuccess) {
                                    if (netWorkResponse.stringData != null) {
                                        con.resume(netWorkResponse.stringData ?: "")
                                    } else {
                                        con.resume("")
                                    }
                                } else {
                                    con.resume("")
                                }
                                return
                            }

                            // A badge extra with a non-empty data list replaces the whole medal
                            // list and then notifies listeners; an empty or missing list leaves
                            // the medals unchanged.
                            if (isAutoExtra) {
                                if (response3.extra?.type == "badge") {
                                    if(response3.extra?.data.isNullOrEmpty().not()) {
                                        Interfaces.userProvider.medalList().clear()
                                        Interfaces.userProvider.medalList().addAll(response3.extra?.data!!)
                                        Interfaces.userProvider.notifyMedalsChanged()
                                    }
                                }
                            }

                            // A response without data still resumes the caller. It gets Success
                            // status but no stringData is passed, so the result depends on the
                            // NetWorkResponse default and is an empty string when that default is
                            // null.
                            if (response3.data == null) {
                                val netWorkResponse = NetWorkResponse(
                                    code = response3.code ?: "-1000",
                                    msg = response3.msg ?: "",
                                    data = null,
                                    status = NetWorkStatus.Success,
                                    serverDate = response3.serverDate,
                                )
                                if (netWorkResponse.isSuccess) {
                                    if (netWorkResponse.stringData != null) {
                                        con.resume(netWorkResponse.stringData ?: "")
                                    } else {
                                        con.resume("")
                                    }
                                } else {
                                    con.resume("")
                                }
                            } else {
                                // msg and code are saved before the data is converted so that, if
                                // conversion throws, the catch block reports the server's values
                                // instead of the -1001 fallback.
                                msg = response3.msg ?: ""
                                code = response3.code ?: ""
                                // Round-trips data through JSON into an untyped Any, which Gson
                                // fills with maps, lists, strings, numbers or booleans.
                                val type: Type =
                                    object :
                                        TypeToken<Any>() {}.type
                                val model: Any = gson.fromJson(
                                    gson.toJson(response3.data), type
                                )
                                if (isAutoExtra) {
                                    val jsonObject: JsonObject =
                                        JsonParser.parseString(responseString).asJsonObject
                                    // The summary string comes from the raw JSON, not from model.
                                    // Objects and arrays are re-serialized compactly, a primitive
                                    // gives its text, and anything else gives an empty string.
                                    // Example: {"code":"0","data":{"text":"x"}} yields
                                    // {"text":"x"}, while "data":12 yields 12.
                                    val data: JsonElement = jsonObject["data"]
                                    val stringDate = if (data.isJsonObject) {
                                        // The "data" field represents a JSON object
                                        val jsonObjectData: JsonObject = data.asJsonObject
                                        // Convert the JSON object to a string
                                        Gson().toJson(jsonObjectData)
                                    } else if (data.isJsonArray) {
                                        // The "data" field represents a JSON array
                                        val jsonArrayData: JsonArray = data.asJsonArray
                                        // Convert the JSON array to a string
                                        Gson().toJson(jsonArrayData)
                                    } else if (data.isJsonPrimitive) {
                                        // The "data" field represents a JSON primitive value
                                        val primitiveData = data.asString
                                        // Convert the primitive value to a string
                                        primitiveData
                                    } else {
                                        ""
                                    }
                                    val netWorkResponse = NetWorkResponse(
                                        code = response3.code ?: "-1000",
                                        msg = response3.msg ?: "",
                                        data = model,
                                        stringData = stringDate,
                                        status = NetWorkStatus.Success,
                                        serverDate = response3.serverDate,
                                    )
                                    if (netWorkResponse.isSuccess) {
                                        if (netWorkResponse.stringData != null) {
                                            con.resume(netWorkResponse.stringData ?: "")
                                        } else {
                                            con.resume("")
                                        }
                                    } else {
                                        con.resume("")
                                    }
                                    return@onResponse

                                } else {
                                    val netWorkResponse = NetWorkResponse(
                                        code = response3.code ?: "-1000",
                                        msg = response3.msg ?: "",
                                        data = model,
                                        status = NetWorkStatus.Success,
                                        serverDate = response3.serverDate,
                                    )
                                    if (netWorkResponse.isSuccess) {
                                        if (netWorkResponse.stringData != null) {
                                            con.resume(netWorkResponse.stringData ?: "")
                                        } else {
                                            con.resume("")
                                        }
                                    } else {
                                        con.resume("")
                                    }
                                    return
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from reading or parsing ends up here. A code or
                            // message not yet filled falls back to -1001 or the network error
                            // text, and the caller is still resumed.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            if (code.isNullOrEmpty())
                                code = "-1001"
                            if (msg.isNullOrEmpty()) {
                                msg = getString2(R.string.network_error)
                            }
                            val netWorkResponse = NetWorkResponse<Any>(
                                code = code,
                                msg = msg,
                                status = NetWorkStatus.Failure,
                            )
                            if (netWorkResponse.isSuccess) {
                                if (netWorkResponse.stringData != null) {
                                    con.resume(netWorkResponse.stringData ?: "")
                                } else {
                                    con.resume("")
                                }
                            } else {
                                con.resume("")
                            }
                        }

                    } else {
                        // For a non-2xx status, the HTTP status code (for example 500) and the
                        // status message become the Failure result.
                        val netWorkResponse = NetWorkResponse<Any>(
                            code = response.code().toString() ?: "",
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                        if (netWorkResponse.isSuccess) {
                            if (netWorkResponse.stringData != null) {
                                con.resume(netWorkResponse.stringData ?: "")
                            } else {
                                con.resume("")
                            }
                        } else {
                            con.resume("")
                        }
                    }
                }

                // Transport failures, including a cancelled call, remove the map entry and resume
                // the caller with the -1000 network error result.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (null != RetrofitUtil.getCallMap()) {
                        RetrofitUtil.getCallMap()!!.remove(tag)
                    }
                    val netWorkResponse = NetWorkResponse<Any>(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure,
                    )
                    if (netWorkResponse.isSuccess) {
                        if (netWorkResponse.stringData != null) {
                            con.resume(netWorkResponse.stringData ?: "")
                        } else {
                            con.resume("")
                        }
                    } else {
                        con.resume("")
                    }
                }
            })
        }

        // Holds the string the continuation was resumed with; it is empty for every failure path.
        return result
    }

}
