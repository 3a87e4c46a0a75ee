/*
 * Hosts the shared mistake-practice screen controller on Android. It builds the controller from
 * the screen's date, category, textbook, unit, lesson and kid, and answers the controller's
 * callbacks. Requests for the two range endpoints are posted as raw JSON through Retrofit, and the
 * server envelope is parsed into a (type, requestId, jsonString, success) result. That result goes
 * back to the controller on the main thread, and results produced before init assigns the
 * controller field are queued and flushed afterwards. Controller events drive back navigation,
 * starting a practice session and opening a stroke-order web page.
 */
package com.drarevik.pratices.ui.tools.errpractice

import Res.R
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.drarevik.pratices.ui.tools.errbook.toShareCategory
import com.tortetra.base.model.LocalWebPageParams
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R as NetworkR
import com.tortetra.network.constant.NetWorkConstant
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeController
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeEvent
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeEventType
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeRequest
import com.tortetra.zalretia.errpractice.ShareUiErrPracticeRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.getKaiTiFontFamily
import com.tortetra.ui.theme.getRoundedFontFamily
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Constructor values other than category and kidId are only used to build the controller; category
 * is kept for StartPractice, and kidId only feeds resolvedKidId.
 */
class ErrPracticeViewModel(
    private val category: CategoryType,
    private val kidId: String,
    date: String,
    textbookId: String,
    unitId: Int,
    lessonId: Int
) : ViewModel() {
    /**
     * Used by dispatchResult to move results that arrive on another thread back onto the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A blank kidId, such as "" or "  ", falls back to the current value of the user provider's
     * avatar state; the result is used both for the controller and for StartPractice.
     */
    private val resolvedKidId = if (kidId.isBlank()) Interfaces.getUserProvider().getAvatarState().value else kidId

    // Results that arrive before the controller has been assigned are queued here.
    private val pendingResults = mutableListOf<PendingRequestResult>()

    /**
     * Stays null until init assigns createdController, so dispatchResult queues anything that
     * arrives while the controller is still being built; mainHandler and pendingResults are
     * initialized before createdController, so they already exist if its callbacks run during
     * construction.
     */
    private var controller: ShareUiErrPracticeController? = null

    /**
     * The date is passed through only when isIsoDate accepts it, otherwise todayDateString() is
     * used; onRequest and onEvent are bound to this instance's handleRequest and handleEvent, so
     * all controller traffic comes back through this class.
     */
    val createdController = ShareUiErrPracticeController(
        date = date.takeIf(::isIsoDate) ?: todayDateString(),
        category = category.toShareCategory(),
        textbookId = textbookId,
        unitId = unitId,
        lessonId = lessonId,
        kidId = resolvedKidId,
        fontFamily = ShareUiFontFamilyCompose(getRoundedFontFamily()),
        hanZiFontFamily = ShareUiFontFamilyCompose(getKaiTiFontFamily()),
        onRequest = ::handleRequest,
        onEvent = ::handleEvent
    )

    /**
     * Runs after every property initializer above, so createdController already exists; assigning
     * it first and then flushing delivers queued results in the order they arrived.
     */
    init {
        controller = createdController
        flushPendingResults()
    }

    private fun flushPendingResults() {
        // Copies before clearing, so a result that dispatchResult queues again during the loop
        // lands in the now-empty list rather than in the one being iterated.
        val pending = pendingResults.toList()
        pendingResults.clear()
        pending.forEach(::dispatchResult)
    }

    /**
     * Maps each controller event type to one action; ViewPoetry needs nothing here because the
     * shared page handles it itself, so it is only logged.
     */
    private fun handleEvent(event: ShareUiErrPracticeEvent) {
        when (event.type) {
            ShareUiErrPracticeEventType.Back -> ZNavigator.popBackStack()
            ShareUiErrPracticeEventType.StartPractice -> {
                // The practice is launched with the category's value, the resolved kid, the
                // error-book range type and the payload JSON carried by the event, and the
                // ViewModel's scope is passed along.
                Interfaces.getPracticeProvider().startPractice(
                    PracticeParams(
                        categoryId = category.value,
                        childId = resolvedKidId,
                        practiceType = PracticeType.ERROR_BOOK_RANGE,
                        title = getString2(R.string.err_practice_title),
                        errPracticePayloadJson = event.payloadJson
                    ),
                    viewModelScope
                )
            }

            // Routed to showStrokeOrder, which opens nothing when the event carries no character.
            ShareUiErrPracticeEventType.ViewStroke -> showStrokeOrder(event)
            ShareUiErrPracticeEventType.ViewPoetry -> {
                Logger.debug(logTag, "ViewPoetry handled by shared page")
            }
        }
    }

    /**
     * Handles only the two range endpoints; any other path is logged and dropped, and no result is
     * then submitted for that requestId.
     */
    private fun handleRequest(request: ShareUiErrPracticeRequest) {
        // Paths are compared without a leading slash, so "/api/app/v2/mistake/notebook/range" and
        // "api/app/v2/mistake/notebook/range" both match rangePath, and the slash-free form is
        // what gets posted.
        val path = request.path.removePrefix("/")
        when (path) {
            rangeSelectorPath.removePrefix("/"), rangePath.removePrefix("/") -> {
                // With requestId 42 the key reads "err-practice-<type>-42"; it registers the call
                // in RetrofitUtil's call map and is removed again in both onResponse and
                // onFailure.
                val requestKey = "err-practice-${request.type}-${request.requestId}"
                // Whether auth failures reset the user state, and whether "data" is also kept as raw JSON.
                val resetOnAuthFailure = true
                val judgeData = true
                // The controller's payload JSON is sent unchanged as a UTF-8 JSON body.
                RetrofitUtil.getApiService().postRawBody(
                    path,
                    request.payloadJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                ).also {
                    // The call is put into the shared call map before enqueue, so it can be found
                    // by key while in flight.
                    RetrofitUtil.getCallMap().put(requestKey, it)
                }.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        RetrofitUtil.getCallMap()?.remove(requestKey)
                        // A non-2xx HTTP status becomes a Failure response carrying the HTTP
                        // status code and message, and the body is never read.
                        if (!response.isSuccessful) {
                            val failure = NetWorkResponse<Any>(
                                code = response.code().toString(),
                                msg = response.message() ?: "",
                                status = NetWorkStatus.Failure
                            )
                            // jsonString is the response's stringData or "" when that is null, and
                            // success needs both isSuccess and a non-null stringData; every result
                            // below is built the same way.
                            dispatchResult(
                                PendingRequestResult(
                                    type = request.type,
                                    requestId = request.requestId,
                                    jsonString = failure.stringData ?: "",
                                    success = failure.isSuccess && failure.stringData != null
                                )
                            )
                            return
                        }
                        // A successful status with no body is reported like a network error, with
                        // code "-1000" and the network error string.
                        val body = response.body() ?: run {
                            val failure = NetWorkResponse<Any>(
                                code = "-1000",
                                msg = getString2(NetworkR.string.network_error),
                                status = NetWorkStatus.Failure
                            )
                            dispatchResult(
                                PendingRequestResult(
                                    type = request.type,
                                    requestId = request.requestId,
                                    jsonString = failure.stringData ?: "",
                                    success = failure.isSuccess && failure.stringData != null
                                )
                            )
                            return
                        }
                        // These start empty and are filled only in the branch with a non-null data
                        // field; if something throws after that, the catch block reports the
                        // server's code and message instead of "-1001" and the generic network
                        // error.
                        var responseMsg: String? = ""
                        var responseCode: String? = ""
                        try {
                            // The body can be read only once, so its text is kept here; the
                            // data-extraction step parses it a second time.
                            val responseText = body.string()
                            val netWorkResponse = Gson().fromJson(responseText, NetWorkResponse::class.java)
                            // The server date from every parsed envelope is stored, whatever its
                            // code.
                            ServerDateStore.setServerDate(netWorkResponse.serverDate)
                            Logger.error("-----", "---tag:::$requestKey---code::::${netWorkResponse.code}")

                            // Codes are checked in order: "1001", then "103" or "105", then
                            // "2007"; any other code is handled as a normal reply.
                            when {
                                netWorkResponse.code == "1001" -> {
                                    if (resetOnAuthFailure) {
                                        // In this branch the user state is reset before the
                                        // failure is delivered, and the delivered response carries
                                        // no data.
                                        Interfaces.getUserProvider().resetStateInMain()
                                    }
                                    val failure = NetWorkResponse<Any>(
                                        code = netWorkResponse.code,
                                        msg = netWorkResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    dispatchResult(
                                        PendingRequestResult(
                                            type = request.type,
                                            requestId = request.requestId,
                                            jsonString = failure.stringData ?: "",
                                            success = failure.isSuccess && failure.stringData != null
                                        )
                                    )
                                }

                                (netWorkResponse.code == "103" || netWorkResponse.code == "105") && requestKey != "api/app/v1/user/signIn" -> {
                                    val failure = NetWorkResponse<Any>(
                                        code = netWorkResponse.code,
                                        msg = netWorkResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    dispatchResult(
                                        PendingRequestResult(
                                            type = request.type,
                                            requestId = request.requestId,
                                            jsonString = failure.stringData ?: "",
                                            success = failure.isSuccess && failure.stringData != null
                                        )
                                    )
                                    // Here the failure is dispatched first and the user state is
                                    // reset afterwards, the reverse of the "1001" branch.
                                    if (resetOnAuthFailure) {
                                        Interfaces.getUserProvider().resetStateInMain()
                                    }
                                }

                                netWorkResponse.code == "2007" -> {
                                    // Clears the guide status in the user provider before
                                    // reporting code "2007" as a failure.
                                    Interfaces.getUserProvider().clearGuideStatus()
                                    val failure = NetWorkResponse<Any>(
                                        code = "2007",
                                        msg = netWorkResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = netWorkResponse.serverDate
                                    )
                                    dispatchResult(
                                        PendingRequestResult(
                                            type = request.type,
                                            requestId = request.requestId,
                                            jsonString = failure.stringData ?: "",
                                            success = failure.isSuccess && failure.stringData != null
                                        )
                                    )
                                }

                                else -> {
                                    // Only an extra of type "badge" with a non-empty data list
                                    // replaces the provider's medal list and clears its kids; an
                                    // empty or missing list leaves both untouched.
                                    if (netWorkResponse.extra != null && netWorkResponse.extra?.type == "badge") {
                                        val medalBeans = netWorkResponse.extra?.data
                                        if (!medalBeans.isNullOrEmpty()) {
                                            Interfaces.getUserProvider().getMedals().clear()
                                            Interfaces.getUserProvider().getMedals().addAll(netWorkResponse.extra?.data!!)
                                            Interfaces.getUserProvider().clearKids()
                                        }
                                    }

                                    // A null data field still yields a Success response, but one
                                    // built without stringData.
                                    val netWorkResponseData = netWorkResponse.data
                                    dispatchResult(
                                        if (netWorkResponseData != null) {
                                            responseMsg = netWorkResponse.msg
                                            responseCode = netWorkResponse.code
                                            // Round-trips data through JSON into a plain Any, so
                                            // it ends up as generic Gson maps, lists or
                                            // primitives; the !! makes a null result throw into
                                            // the catch below.
                                            val responseType = object : TypeToken<Any>() {}.type
                                            val tData = Gson().fromJson<Any>(
                                                Gson().toJson(netWorkResponseData),
                                                responseType
                                            )!!
                                            if (judgeData) {
                                                // Takes data straight from the raw text so its JSON
                                                // reaches the controller as sent: an object or array
                                                // is re-serialized, a primitive goes through
                                                // asString so 5 becomes "5" and the JSON string
                                                // "abc" becomes abc without quotes, and JSON null
                                                // becomes "".
                                                val jElement = JsonParser.parseString(responseText).asJsonObject.get("data")
                                                val r = when {
                                                    jElement.isJsonObject -> Gson().toJson(jElement.asJsonObject)
                                                    jElement.isJsonArray -> Gson().toJson(jElement.asJsonArray)
                                                    jElement.isJsonPrimitive -> jElement.asString
                                                    jElement.isJsonNull -> ""
                                                    else -> ""
                                                }
                                                // The code falls back to "-1000" when the envelope
                                                // has none; stringData carries the extracted text,
                                                // which becomes the result's jsonString.
                                                val successResponse = NetWorkResponse<Any>(
                                                    code = netWorkResponse.code ?: "-1000",
                                                    msg = netWorkResponse.msg ?: "",
                                                    data = tData,
                                                    stringData = r,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = netWorkResponse.serverDate
                                                )
                                                PendingRequestResult(
                                                    type = request.type,
                                                    requestId = request.requestId,
                                                    jsonString = successResponse.stringData ?: "",
                                                    success = successResponse.isSuccess && successResponse.stringData != null
                                                )
                                            } else {
                                                val successResponse = NetWorkResponse<Any>(
                                                    code = netWorkResponse.code ?: "-1000",
                                                    msg = netWorkResponse.msg ?: "",
                                                    data = tData,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = netWorkResponse.serverDate
                                                )
                                                PendingRequestResult(
                                                    type = request.type,
                                                    requestId = request.requestId,
                                                    jsonString = successResponse.stringData ?: "",
                                                    success = successResponse.isSuccess && successResponse.stringData != null
                                                )
                                            }
                                        } else {
                                            // Built without stringData, so jsonString falls back
                                            // to "" whenever the response leaves stringData null.
                                            val emptySuccess = NetWorkResponse<Any>(
                                                code = netWorkResponse.code ?: "-1000",
                                                msg = netWorkResponse.msg ?: "",
                                                data = null,
                                                status = NetWorkStatus.Success,
                                                serverDate = netWorkResponse.serverDate
                                            )
                                            PendingRequestResult(
                                                request.type,
                                                request.requestId,
                                                emptySuccess.stringData ?: "",
                                                emptySuccess.isSuccess && emptySuccess.stringData != null
                                            )
                                        }
                                    )
                                }
                            }
                        } catch (error: Exception) {
                            // Any exception from reading, parsing or the branches above ends here
                            // and becomes one Failure result for this requestId.
                            Logger.error("RetrofitUtil", error.message ?: "")
                            val failure = NetWorkResponse<Any>(
                                code = if (responseCode.isNullOrEmpty()) "-1001" else responseCode,
                                msg = if (responseMsg.isNullOrEmpty()) getString2(NetworkR.string.network_error) else responseMsg,
                                status = NetWorkStatus.Failure
                            )
                            dispatchResult(
                                PendingRequestResult(
                                    type = request.type,
                                    requestId = request.requestId,
                                    jsonString = failure.stringData ?: "",
                                    success = failure.isSuccess && failure.stringData != null
                                )
                            )
                        }
                    }

                    // Transport errors, such as no connection or a cancelled call, are reported
                    // with code "-1000" and the generic network error string.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        RetrofitUtil.getCallMap()?.remove(requestKey)
                        val failure = NetWorkResponse<Any>(
                            code = "-1000",
                            msg = getString2(NetworkR.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                        dispatchResult(
                            PendingRequestResult(
                                request.type,
                                request.requestId,
                                failure.stringData ?: "",
                                failure.isSuccess && failure.stringData != null
                            )
                        )
                    }
                })
            }

            else -> {
                Logger.error(logTag, "Ignore unsupported request path=${request.path}")
            }
        }
    }

    /**
     * Takes the character from the event title, falling back to its content; when both are blank
     * nothing is opened.
     */
    private fun showStrokeOrder(event: ShareUiErrPracticeEvent) {
        val char = event.title.ifBlank { event.content }
        if (char.isBlank()) {
            Logger.error(logTag, "Skip ViewStroke because no character was provided")
            return
        }
        // Builds a localhost URL for a bundled assets page; Uri.Builder encodes each query value,
        // and a missing user or token gives an empty token parameter.
        val url = Uri.parse("http://localhost/assets/html/strokeOrderView/index.html")
            .buildUpon()
            .appendQueryParameter("token", Interfaces.getUserProvider().getUserInfo()?.authToken.orEmpty())
            .appendQueryParameter("char", char)
            .appendQueryParameter("type", "stroke")
            .appendQueryParameter("apiBase", NetWorkConstant.getBaseUrl())
            .build()
            .toString()
        // The web page gets the event title, this URL, and a JSON object whose content and
        // itemJson keys carry the event's fields.
        ZNavigator.navigateWithArguments(
            "local_webView_Page",
            mapOf(
                "params" to LocalWebPageParams(
                    title = event.title,
                    url = url,
                    webData = Gson().toJson(
                        mapOf(
                            "content" to event.content,
                            "itemJson" to event.itemJson
                        )
                    )
                )
            )
        )
    }

    // Delivers a result on the main thread, queueing it while the controller is not yet assigned.
    private fun dispatchResult(result: PendingRequestResult) {
        // Network callbacks can arrive on any thread; posting back to the main looper and retrying
        // means the code below only reads controller and changes pendingResults on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { dispatchResult(result) }
            return
        }
        val activeController = controller
        // A null controller means init has not assigned it yet, so the result waits in the queue
        // for flushPendingResults.
        if (activeController == null) {
            pendingResults += result
            return
        }
        activeController.submitRequestResult(
            type = result.type,
            requestId = result.requestId,
            jsonString = result.jsonString,
            success = result.success
        )
    }

    /**
     * Holds the four arguments of submitRequestResult, so a result can be queued and later
     * delivered unchanged.
     */
    private data class PendingRequestResult(
        val type: ShareUiErrPracticeRequestType,
        val requestId: Long,
        val jsonString: String,
        val success: Boolean
    )

    /**
     * The two paths handleRequest accepts; they keep their leading slash here and are compared
     * with it removed.
     */
    companion object {
        const val logTag = "ErrPracticeHost"
        const val rangeSelectorPath = "/api/app/v2/mistake/notebook/range/selector"
        const val rangePath = "/api/app/v2/mistake/notebook/range"
    }
}
