/*
 * Backs a practice-record list screen: a shared controller drives paging and UI, and this
 * ViewModel answers its data requests and its events. When the controller asks for a session-log
 * page, the request is sent as a POST carrying the kid, date, subjects, paging and plan filters.
 * The Retrofit callback turns each outcome (network failure, HTTP error, business error code,
 * parse error or success) into a JSON string plus a success flag. That pair goes back through
 * submitRequestResult with the request's id. Before each hand-off, parseRecords scans the string
 * and caches each session's subject, while click and back events become navigation calls.
 */
package com.drarevik.pratices.ui.tools.record.list

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.record.ShareUiPracticeRecordListController
import com.tortetra.zalretia.record.ShareUiPracticeRecordListEvent
import com.tortetra.zalretia.record.ShareUiPracticeRecordListEventType
import com.tortetra.zalretia.record.ShareUiPracticeRecordListRequest
import com.tortetra.zalretia.record.ShareUiPracticeRecordListRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.getRoundedFontFamily
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type

/**
 * kidId may be blank, in which case the current kid is used; date and planId may be null, which
 * the controller receives as empty strings, though requestSessionLog sends date as given.
 */
class PracticeRecordListViewModel(
    private val kidId: String,
    private val date: String?,
    val title: String?,
    private val subjects: List<Int>,
    private val planId: String?
) : ViewModel() {

    /**
     * Maps sessionId to subject number; only parseRecords writes it, so it grows with each page
     * loaded and nothing in this class removes entries, and a repeated sessionId keeps the last
     * subject seen.
     */
    private val sessionSubjects = mutableMapOf<String, Int>()
    /**
     * resolveKidId() runs once here, at construction, so the controller and session clicks keep
     * the kid resolved at that moment.
     */
    private val resolvedKidId: String = resolveKidId()
    /**
     * Must stay below resolvedKidId because property initializers run in declaration order; the
     * two function references are how the controller calls back, handleRequest for data and
     * handleEvent for user actions.
     */
    val controller = ShareUiPracticeRecordListController(
        resolvedKidId,
        date.orEmpty(),
        planId.orEmpty(),
        subjects,
        PAGE_SIZE,
        ShareUiFontFamilyCompose(getRoundedFontFamily()),
        ::handleRequest,
        ::handleEvent
    )

    /**
     * 优先使用传入的 kidId，为空时取当前孩子的 kidId。
     */
    private fun resolveKidId(): String {
        // A kidId made only of spaces counts as blank and falls through to the user provider.
        if (kidId.isNotBlank()) return kidId
        return Interfaces.getUserProvider().getCurrentKidId().value
    }

    /**
     * 处理共享页面事件：返回或跳转到练习详情。
     */
    private fun handleEvent(event: ShareUiPracticeRecordListEvent) {
        // SessionClick events also carry the subject and sessionId that are forwarded to the
        // detail page.
        when (event.type) {
            ShareUiPracticeRecordListEventType.SessionClick -> {
                // The kid id is the one resolved at construction, the same one the controller
                // loaded, so the detail matches the clicked session.
                ZNavigator.navigateWithArguments(
                    "practice_record_detail_page",
                    mapOf(
                        "kidId" to resolvedKidId,
                        "subject" to event.subject,
                        "sessionId" to event.sessionId,
                        "title" to "练习详情"
                    )
                )
            }

            ShareUiPracticeRecordListEventType.Back -> ZNavigator.navigateBack()
        }
    }

    /**
     * Dispatches the controller's data requests by type; requestId is passed back unchanged with
     * the result in every branch of the callback.
     */
    private fun handleRequest(request: ShareUiPracticeRecordListRequest) {
        when (request.type) {
            ShareUiPracticeRecordListRequestType.SessionLog -> requestSessionLog(request)
        }
    }

    /**
     * 请求练习时间线,把解析结果交给 Compose 内核刷新。
     */
    private fun requestSessionLog(request: ShareUiPracticeRecordListRequest) {
        // Inside the anonymous Callback, this refers to the callback, so the ViewModel is captured
        // here for parseRecords, controller and emptyResponseJson.
        val viewModel = this
        // Every filter comes from the controller's request except date, which is the constructor
        // value and may be null rather than the empty string the controller was given.
        val body = mapOf(
            "kidId" to request.kidId,
            "date" to date,
            "subjects" to request.subjects,
            "pageNum" to request.pageNum,
            "pageSize" to request.pageSize,
            "planId" to request.planId,
            "startDate" to request.startDate,
            "endDate" to request.endDate
        )
        val call: Call<ResponseBody> =
            RetrofitUtil.getApiService().post(SESSION_LOG_PATH, body)
        // The call is stored under the path string, and each completion below removes whatever is
        // stored under that key.
        RetrofitUtil.getCallMap().put(SESSION_LOG_PATH, call)
        // Every path through both callbacks ends in submitRequestResult, preceded by parseRecords
        // when stringData is present.
        call.enqueue(object : Callback<ResponseBody?> {

            /**
             * 网络请求失败后，统一返回给页面的空结构。
             */
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (RetrofitUtil.getCallMap() != null) {
                    RetrofitUtil.getCallMap().remove(SESSION_LOG_PATH)
                }
                // Transport failures such as no connection, timeout or cancellation report code
                // -1000 with the network_error text; stringData is not passed, so the controller
                // receives emptyResponseJson when that field is null.
                val netWorkResponse = NetWorkResponse<String>(
                    code = CODE_NETWORK_CCOURRER,
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                viewModel.controller.submitRequestResult(
                    request.type,
                    request.requestId,
                    netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                    netWorkResponse.isSuccess()
                )
            }

            /**
             * 请求成功后，按平台公共协议拆分 NetWorkResponse 与业务 data。
             */
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (RetrofitUtil.getCallMap() != null) {
                    RetrofitUtil.getCallMap().remove(SESSION_LOG_PATH)
                }

                // msg and code stay empty unless the data branch sets them; the catch block reads
                // them, so an exception after that point keeps the server's code and message
                // instead of -1001.
                var msg = ""
                var code = ""
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    // A 2xx reply with no body is reported like a transport failure, with code
                    // -1000.
                    if (responseBody == null) {
                        val netWorkResponse = NetWorkResponse<String>(
                            code = CODE_NETWORK_CCOURRER,
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                        netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                        viewModel.controller.submitRequestResult(
                            request.type,
                            request.requestId,
                            netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                            netWorkResponse.isSuccess()
                        )
                        return
                    }
                    try {
                        // These locals are fixed: tag is the session-log path, so the sign-in
                        // exclusion below never applies, and isPostRequest and parseRawData are
                        // both true.
                        val tag: String = SESSION_LOG_PATH
                        val isPostRequest = true
                        val parseRawData = true
                        // string() reads and closes the body, so the text is kept here and parsed
                        // a second time further down for the raw data element.
                        val test = responseBody.string()
                        val tkey: Type = object : TypeToken<Any?>() {}.getType()
                        val gson = Gson()
                        var netWorkResponse: NetWorkResponse<Any?> =
                            gson.fromJson(test, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                        // The server date is stored before any code check, so error replies update
                        // it too.
                        ServerDateStore.setServerDate(netWorkResponse.serverDate)
                        Logger.error("-----", "---tag:::" + tag + "---code::::" + netWorkResponse.code)
                        // Login expiry: the user provider is told first, then the page gets a
                        // failure result with no data.
                        if (netWorkResponse.code == CODE_LOGIN_EXPIRE) {
                            if (isPostRequest) {
                                Interfaces.getUserProvider().onLoginExpired()
                            }
                            netWorkResponse = NetWorkResponse(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg.orEmpty(),
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                            netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                            viewModel.controller.submitRequestResult(
                                request.type,
                                request.requestId,
                                netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                                netWorkResponse.isSuccess()
                            )
                            return
                        }
                        // Codes 103 and 105 are handled like expiry, but here the result is
                        // submitted before onLoginExpired is called.
                        if (netWorkResponse.code == CODE_LOGIN_VAILDATION_ERROR || netWorkResponse.code == CODE_NO_ROLE) {
                            if (tag != "api/app/v1/user/signIn") {
                                netWorkResponse = NetWorkResponse(
                                    code = netWorkResponse.code,
                                    msg = netWorkResponse.msg.orEmpty(),
                                    data = null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = netWorkResponse.serverDate
                                )
                                netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                                viewModel.controller.submitRequestResult(
                                    request.type,
                                    request.requestId,
                                    netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                                    netWorkResponse.isSuccess()
                                )
                                if (isPostRequest) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                return
                            }
                        }
                        // Code 2007 triggers onRoleChanged before the failure is submitted, and
                        // the result keeps 2007 as its code.
                        if (netWorkResponse.code == CODE_DIFF_ROLE_FAKE) {
                            Interfaces.getUserProvider().onRoleChanged()
                            netWorkResponse = NetWorkResponse<Any?>(
                                code = CODE_DIFF_ROLE_FAKE,
                                msg = netWorkResponse.msg.orEmpty(),
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = netWorkResponse.serverDate
                            )
                            netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                            viewModel.controller.submitRequestResult(
                                request.type,
                                request.requestId,
                                netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                                netWorkResponse.isSuccess()
                            )
                            return
                        }
                        if (netWorkResponse.extra != null) {
                            val extra = netWorkResponse.extra
                            // Only an extra of type badge is handled; calling equals on the
                            // literal copes with a null type.
                            if (extra != null && "badge".equals(extra.type)) {
                                val dataList: Collection<MedalBean>? = extra.data as Collection<MedalBean>?
                                if (dataList != null && !dataList.isEmpty()) {
                                    // Reached only with a non-empty list: the stored medals are
                                    // replaced wholesale rather than merged, then onMedalsUpdated
                                    // is called.
                                    Interfaces.getUserProvider().getMedals().clear()
                                    Interfaces.getUserProvider().getMedals().addAll(extra.data!! as Collection<MedalBean>)
                                    Interfaces.getUserProvider().onMedalsUpdated()
                                }
                            }
                        }
                        // Any code other than the four handled above reaches this point and is
                        // built with status Success, whether or not data is present.
                        if (netWorkResponse.data != null) {
                            msg = netWorkResponse.msg.orEmpty()
                            code = netWorkResponse.code.orEmpty()
                            // Round-tripping through Gson with a TypeToken of Any? turns data into
                            // plain maps, lists and primitives; the !! throws into the catch if
                            // that yields null.
                            val result = gson.fromJson<Any?>(gson.toJson(netWorkResponse.data), tkey)!!
                            val netWorkResponseData: NetWorkResponse<Any?>
                            if (parseRawData) {
                                // data is read again from the raw text, so the controller gets
                                // numbers as the server wrote them: a count of 3 stays 3, where
                                // the Any round trip above would give 3.0.
                                val element: JsonElement =
                                    JsonParser.parseString(test).getAsJsonObject().get("data")
                                var data = ""
                                // Objects and arrays become compact JSON text, a string primitive
                                // becomes its bare value without quotes, and JSON null becomes an
                                // empty string, which parseRecords ignores and the ?: below does
                                // not replace.
                                if (element.isJsonObject()) {
                                    val jsonObject: JsonObject = element.getAsJsonObject()
                                    data = Gson().toJson(jsonObject)
                                } else if (element.isJsonArray()) {
                                    val jsonArray: JsonArray = element.getAsJsonArray()
                                    data = Gson().toJson(jsonArray)
                                } else if (element.isJsonPrimitive()) {
                                    data = element.getAsString()
                                } else if (element.isJsonNull()) {
                                    data = ""
                                }
                                // A missing server code falls back to -1000 even though the status
                                // is Success.
                                netWorkResponseData = NetWorkResponse(
                                    code = netWorkResponse.code ?: CODE_NETWORK_CCOURRER,
                                    msg = netWorkResponse.msg.orEmpty(),
                                    status = NetWorkStatus.Success,
                                    data = result,
                                    stringData = data,
                                    serverDate = netWorkResponse.serverDate
                                )
                                // parseRecords expects data shaped as
                                // pageResult.items[].records[]; other shapes are skipped silently,
                                // and the controller still receives the same string.
                                netWorkResponseData.stringData?.let { viewModel.parseRecords(it) }
                                viewModel.controller.submitRequestResult(
                                    request.type,
                                    request.requestId,
                                    netWorkResponseData.stringData ?: viewModel.emptyResponseJson(),
                                    netWorkResponseData.isSuccess()
                                )
                            } else {
                                netWorkResponseData = NetWorkResponse(
                                    code = netWorkResponse.code ?: CODE_NETWORK_CCOURRER,
                                    msg = netWorkResponse.msg.orEmpty(),
                                    status = NetWorkStatus.Success,
                                    data = result,
                                    serverDate = netWorkResponse.serverDate
                                )
                                netWorkResponseData.stringData?.let { viewModel.parseRecords(it) }
                                viewModel.controller.submitRequestResult(
                                    request.type,
                                    request.requestId,
                                    netWorkResponseData.stringData ?: viewModel.emptyResponseJson(),
                                    netWorkResponseData.isSuccess()
                                )
                            }
                            return
                        }
                        // Reply without data: still status Success; stringData is not passed, so
                        // the controller gets emptyResponseJson when that field is null.
                        val networkResponse = NetWorkResponse<Any?>(
                            code = netWorkResponse.code ?: CODE_NETWORK_CCOURRER,
                            msg = netWorkResponse.msg.orEmpty(),
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                        networkResponse.stringData?.let { viewModel.parseRecords(it) }
                        viewModel.controller.submitRequestResult(
                            request.type,
                            request.requestId,
                            networkResponse.stringData ?: viewModel.emptyResponseJson(),
                            networkResponse.isSuccess()
                        )
                    } catch (ex: Exception) {
                        // Logs the exception message, empty if there is none, and reports a
                        // failure using whichever msg and code survived from above.
                        val message: String = ex.message ?: ""
                        Logger.error("RetrofitUtil", message)
                        if (code.isEmpty()) {
                            code = "-1001"
                        }
                        if (msg.isEmpty()) {
                            msg = getString2(R.string.network_error)
                        }
                        val netWorkResponse = NetWorkResponse<Any?>(
                            code = code,
                            msg = msg,
                            status = NetWorkStatus.Failure
                        )
                        netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                        viewModel.controller.submitRequestResult(
                            request.type,
                            request.requestId,
                            netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                            netWorkResponse.isSuccess()
                        )
                    }
                    return
                }
                // Non-2xx HTTP replies: a 404, for example, gives code "404" and the status line's
                // reason phrase, which may be empty; the body is not read.
                val statusCode: String = response.code().toString()
                val reasonPhrase: String = response.message().orEmpty()
                val netWorkResponse = NetWorkResponse<Any?>(
                    code = statusCode,
                    msg = reasonPhrase,
                    status = NetWorkStatus.Failure
                )
                netWorkResponse.stringData?.let { viewModel.parseRecords(it) }
                viewModel.controller.submitRequestResult(
                    request.type,
                    request.requestId,
                    netWorkResponse.stringData ?: viewModel.emptyResponseJson(),
                    netWorkResponse.isSuccess()
                )
            }
        })
    }

    /**
     * 解析接口返回的练习记录，缓存 sessionId 对应的科目。
     */
    private fun parseRecords(jsonString: String) {
        // Blank input, including the empty string produced from a JSON-null data, returns at once.
        if (jsonString.isBlank()) return
        // runCatching swallows the JSONException thrown when the text is not a JSON object, such
        // as an array or bare string; the returns inside this inline lambda leave parseRecords
        // itself.
        runCatching {
            val data: JSONObject = JSONObject(jsonString)
            val pageResult: JSONObject = data.optJSONObject("pageResult") ?: return
            val items: JSONArray = pageResult.optJSONArray("items") ?: return
            // Each items entry is a date group holding its sessions under records; non-object
            // entries and groups without records are skipped.
            for (dateIndex: Int in 0 until items.length()) {
                val item: JSONObject = items.optJSONObject(dateIndex) ?: continue
                val sessions: JSONArray = item.optJSONArray("records") ?: continue
                // 没有科目编号时按科目名称换算
                for (sessionIndex: Int in 0 until sessions.length()) {
                    val session: JSONObject = sessions.optJSONObject(sessionIndex) ?: continue
                    val sessionId: String = session.optString("sessionId")
                    // subject 3 is used directly, while 0, a negative number or a missing or
                    // non-numeric value (optInt yields 0) falls back to subjectNameToId on
                    // subjectName.
                    val subject: Int = session.optInt("subject", 0).takeIf { it > 0 }
                        ?: subjectNameToId(session.optString("subjectName"))
                    // A session without an id, or whose subject still resolves to 0 or less, is
                    // not cached.
                    if (sessionId.isNotBlank() && subject > 0) {
                        sessionSubjects[sessionId] = subject
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Page size handed to the controller; the request body sends request.pageSize, not this
         * constant.
         */
        private const val PAGE_SIZE = 20

        /**
         * Used as the POST path, the call-map key and the log tag.
         */
        private const val SESSION_LOG_PATH = "api/app/v2/reports/session/log"

        // 后端返回的特殊业务错误
        private const val CODE_DIFF_ROLE_FAKE: String = "2007"
        private const val CODE_LOGIN_VAILDATION_ERROR: String = "103"
        private const val CODE_LOGIN_EXPIRE: String = "1001"
        private const val CODE_NO_ROLE: String = "105"
        /**
         * Local code for transport failures, missing bodies and replies that omit a code; parse
         * failures use -1001 instead.
         */
        private const val CODE_NETWORK_CCOURRER: String = "-1000"
    }

    /**
     * 请求结果缺少 stringData 时使用的兜底响应。
     */
    private fun emptyResponseJson(): String {
        // Passed straight to the controller; parseRecords is never run on this string.
        return """{"success":false,"code":-1,"msg":"","data":{}}"""
    }
}
