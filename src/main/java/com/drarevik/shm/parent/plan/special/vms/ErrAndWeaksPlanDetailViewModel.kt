/*
 * Connects a shared plan-detail controller to this app's networking and navigation. The controller
 * receives handleRequest and handleEvent as callbacks: requests lead to a POST to the plan detail
 * endpoint, and the envelope is unpacked in the Retrofit callback. Each outcome goes through one
 * onResult lambda, which stores the raw data JSON and the sourceType in state and then reports
 * back to the controller by request id. Navigation events read detailJsonState and
 * planSubTypeState. If an event arrives before a detail response has succeeded, those still hold
 * an empty string and the constructor's planSubType.
 */
package com.drarevik.shm.parent.plan.special.vms

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.showShortAppText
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
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailController
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailEvent
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailEventType
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailRequest
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.getKaiTiFontFamily
import com.tortetra.ui.theme.getRoundedFontFamily
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.Type

/**
 * kidId may be blank, in which case resolveKidId reads the user provider's current kid each time
 * it is needed.
 */
class ErrAndWeaksPlanDetailViewModel(
    private val categoryType: CategoryType,
    private val kidId: String,
    private val planId: String,
    private val planSubType: Int,
) : ViewModel() {

    companion object {
        /**
         * The path is both the POST target and the key under which the in-flight call is stored in
         * RetrofitUtil's call map.
         */
        const val PLAN_DETAIL_PATH = "api/app/v2/plan/detail"
    }

    /**
     * Holds the text of the response's data node, not the whole envelope, from the last successful
     * response whose data was non-blank; later blank or failed responses leave it unchanged.
     */
    val detailJsonState: MutableState<String> = mutableStateOf("")
    /**
     * Starts at the constructor value and is overwritten only when a detail response carries a
     * sourceType of 1 or 2.
     */
    private val planSubTypeState = mutableStateOf(planSubType)

    /**
     * The controller is given method references, so it can call back into this ViewModel for
     * network requests and user events.
     */
    val controller = ShareUiErrOrWeaksPlanDetailController(
        categoryType.toNotebookCategory(),
        planId,
        ShareUiFontFamilyCompose(getRoundedFontFamily()),
        ShareUiFontFamilyCompose(getKaiTiFontFamily()),
        ::handleRequest,
        ::handleEvent,
    )

    /**
     * Delegates entirely to the controller, which decides which requests to issue through
     * handleRequest.
     */
    fun requestInitialData() = controller.requestInitialData()

    private fun handleRequest(request: ShareUiErrOrWeaksPlanDetailRequest) {
        when (request.type) {
            ShareUiErrOrWeaksPlanDetailRequestType.Detail -> requestDetail(request)
        }
    }

    private fun handleEvent(event: ShareUiErrOrWeaksPlanDetailEvent) {
        when (event.type) {
            ShareUiErrOrWeaksPlanDetailEventType.Back -> ZNavigator.navigateBack()
            ShareUiErrOrWeaksPlanDetailEventType.AdjustPlan -> {
                // Arguments are read at the moment of the event, so the modify page gets whatever
                // detail JSON and sub type the last successful response produced.
                ZNavigator.navigateWithArguments(
                    "parent_err_book_plan_modify_page",
                    mapOf(
                        "categoryType" to categoryType,
                        "kidId" to resolveKidId(),
                        "planId" to planId,
                        "planSubType" to planSubTypeState.value,
                        "detailJson" to detailJsonState.value,
                    )
                )
            }
            ShareUiErrOrWeaksPlanDetailEventType.ViewFullStudyRecord -> {
                ZNavigator.navigateWithArguments(
                    "practice_record_list_page",
                    mapOf(
                        "kidId" to resolveKidId(),
                        "planId" to planId,
                        // 从事件或详情JSON中解析学科ID
                        "subjects" to buildSubjectList(event.payloadJson),
                    )
                )
            }
            // Switches to the first tab after navigating to home.
            ShareUiErrOrWeaksPlanDetailEventType.Practice -> {
                ZNavigator.navigateTo("home")
                ZNavigator.setTabIndex(0)
            }
        }
    }

    /**
     * The planId sent comes from the request object, not the constructor, so the controller
     * chooses which plan is fetched.
     */
    private fun requestDetail(request: ShareUiErrOrWeaksPlanDetailRequest) {
        val params = mapOf(
            "kidId" to resolveKidId(),
            "planId" to request.planId,
        )
        val serverApi = PLAN_DETAIL_PATH
        // 登录失效时通知用户模块
        val needLogout = true
        // 额外保留服务端 data 节点的原始JSON文本
        val parseRawData = true
        // Every outcome ends here. The result is always submitted to the controller with the
        // original requestId. When stringData is null, which holds for every failure built below,
        // the fixed fallback JSON text is submitted instead.
        val onResult: (NetWorkResponse<Any>) -> Unit = { response ->
            if (response.isSuccess) {
                // Blank data is skipped so a previously loaded detail is not wiped.
                response.stringData?.takeIf {
                    it.isNotBlank()
                }?.let {
                    detailJsonState.value = it
                    // 用详情中的 sourceType 回填 planSubType
                    parseSourceType(it)?.let { type -> planSubTypeState.value = type }
                }
            }
            controller.submitRequestResult(
                request.type,
                request.requestId,
                response.stringData ?: emptyResponseJsonOf(),
                response.isSuccess,
            )
            if (!response.isSuccess && response.msg.isNotBlank()) {
                // A toast is shown only for failures that carry a non-empty message; successes are
                // silent.
                response.msg.showShortAppText()
            }
        }
        // The call is registered under the path before enqueueing, and both callbacks remove it.
        val call = RetrofitUtil.getApiService().postBody(serverApi, params)
        RetrofitUtil.getCallMap().put(serverApi, call)
        call.enqueue(object : Callback<ResponseBody> {
            // Transport-level failures (no HTTP response at all) become code "-1000" with the
            // localized network error text.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove(serverApi)
                onResult(
                    NetWorkResponse(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure,
                    )
                )
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                RetrofitUtil.getCallMap()?.remove(serverApi)
                // Non-2xx HTTP statuses skip envelope parsing and are reported with the HTTP
                // status code and message.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        var dataMsg = ""
                        var dataCode = ""
                        try {
                            // The body stream can be read only once, so its text is kept and
                            // parsed twice: here into the envelope and below for the raw data
                            // node.
                            val bodyString = body.string()
                            val gson = Gson()
                            val baseResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
                            // The server date is recorded before branching, so every envelope code
                            // updates it.
                            ServerDateStore.updateServerDate(baseResponse.serverDate)
                            Logger.log("-----", "---tag:::" + serverApi + "---code::::" + baseResponse.code)
                            // For code "1001" the login-expired notice fires before the failure
                            // result; for "103"/"105" below the order is reversed.
                            if (baseResponse.code == "1001") {
                                if (needLogout) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                                onResult(
                                    NetWorkResponse(
                                        code = baseResponse.code,
                                        msg = baseResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = baseResponse.serverDate,
                                    )
                                )
                            } else if ((baseResponse.code == "103" || baseResponse.code == "105") &&
                                serverApi != "api/app/v1/user/signIn"
                            ) {
                                onResult(
                                    NetWorkResponse(
                                        code = baseResponse.code,
                                        msg = baseResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = baseResponse.serverDate,
                                    )
                                )
                                if (needLogout) {
                                    Interfaces.getUserProvider().onLoginExpired()
                                }
                            } else if (baseResponse.code == "2007") {
                                // Code "2007" always notifies the provider, without the needLogout
                                // check used by the other branches.
                                Interfaces.getUserProvider().onServerRejected()
                                onResult(
                                    NetWorkResponse(
                                        code = "2007",
                                        msg = baseResponse.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = baseResponse.serverDate,
                                    )
                                )
                            } else {
                                // A "badge" extra with a non-empty list replaces the provider's
                                // medal list wholesale; a null or empty list leaves the existing
                                // medals untouched.
                                val extra = baseResponse.extra
                                if (extra != null && extra.type == "badge") {
                                    val medals: Collection<MedalBean>? = extra.data
                                    if (!medals.isNullOrEmpty()) {
                                        Interfaces.getUserProvider().getMedalList().clear()
                                        Interfaces.getUserProvider().getMedalList().addAll(extra.data!!)
                                        Interfaces.getUserProvider().notifyMedalsChanged()
                                    }
                                }
                                // Capturing the server's code and message here means an exception
                                // later in this branch reports them instead of "-1001".
                                if (baseResponse.data != null) {
                                    dataMsg = baseResponse.msg
                                    dataCode = baseResponse.code
                                    // Round-tripping through toJson/fromJson with an Any type
                                    // token turns the data into Gson's generic maps, lists and
                                    // primitives.
                                    val type: Type = object : TypeToken<Any>() {}.type
                                    val data = gson.fromJson<Any>(gson.toJson(baseResponse.data), type)!!
                                    if (parseRawData) {
                                        // The raw data text is recovered from the original body.
                                        // Objects and arrays are re-serialized, primitives become
                                        // their string form, and JSON null becomes "". For
                                        // example, {"code":"0","data":{"subject":3}} yields
                                        // stringData {"subject":3}.
                                        val dataElement = JsonParser.parseString(bodyString).asJsonObject.get("data")
                                        val rawData = when {
                                            dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                            dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                            dataElement.isJsonPrimitive -> dataElement.asString
                                            dataElement.isJsonNull -> ""
                                            else -> ""
                                        }
                                        onResult(
                                            NetWorkResponse(
                                                code = baseResponse.code ?: "-1000",
                                                msg = baseResponse.msg ?: "",
                                                data = data,
                                                stringData = rawData,
                                                status = NetWorkStatus.Success,
                                                serverDate = baseResponse.serverDate,
                                            )
                                        )
                                    } else {
                                        onResult(
                                            NetWorkResponse(
                                                code = baseResponse.code ?: "-1000",
                                                msg = baseResponse.msg ?: "",
                                                data = data,
                                                status = NetWorkStatus.Success,
                                                serverDate = baseResponse.serverDate,
                                            )
                                        )
                                    }
                                } else {
                                    // A success without data carries no stringData, so onResult
                                    // submits the fallback JSON text to the controller.
                                    onResult(
                                        NetWorkResponse(
                                            code = baseResponse.code ?: "-1000",
                                            msg = baseResponse.msg ?: "",
                                            data = null,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseResponse.serverDate,
                                        )
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // The catch covers everything in the try block, including the onResult
                            // calls made there, so an exception thrown while handling a result
                            // also produces a Failure result.
                            Logger.log("RetrofitUtil", e.message ?: "")
                            onResult(
                                NetWorkResponse(
                                    code = if (dataCode.isEmpty()) "-1001" else dataCode,
                                    msg = if (dataMsg.isEmpty()) getString2(R.string.network_error) else dataMsg,
                                    status = NetWorkStatus.Failure,
                                )
                            )
                        }
                        // Returning here keeps a parsed body from also reaching the null-body
                        // failure below.
                        return
                    }
                    // A 2xx response with a null body is treated like a network error.
                    onResult(
                        NetWorkResponse(
                            code = "-1000",
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure,
                        )
                    )
                } else {
                    onResult(
                        NetWorkResponse(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                    )
                }
            }
        })
    }

    /**
     * 解析学习记录全量列表应使用的学科集合。
     * 优先从当前事件中携带的json里取 subject，其次用 detailJsonState 里的，均为空时兜底当前试卷分类。
     * @param[eventJson] 当前详情事件中可能携带的JSON数据
     */
    private fun buildSubjectList(eventJson: String): List<Int> {
        // The event payload wins over stored detail. An empty payload with detailJsonState
        // {"subject":5} yields [5]; with neither, the result is [categoryType.value].
        val fallback = listOf(categoryType.value)
        val fromEvent = parseSubject(eventJson)
        val fromState = parseSubject(detailJsonState.value)
        val resolved = listOfNotNull(fromEvent, fromState).firstOrNull()
        return resolved?.let { listOf(it) } ?: fallback
    }

    /**
     * 尝试从JSON数据中解析试卷的学科ID。
     * 服务端既可能放在 data 节点下，也可能平铺在根节点，两处都尝试。
     * @param[json] 服务端返回的JSON数据
     */
    private fun parseSubject(json: String): Int? {
        // Blank or malformed JSON yields null, because JSONObject's exception is caught by
        // runCatching.
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val dataObj = root.optJSONObject("data")
            // Only positive values count, since optInt returns 0 for a non-numeric value. For
            // {"data":{"subject":0},"subject":4} the data value is rejected and 4 is returned.
            val fromData = if (dataObj != null && dataObj.has("subject")) {
                dataObj.optInt("subject").takeIf { it > 0 }
            } else {
                null
            }
            // Returns from the runCatching lambda only, not from parseSubject, so getOrNull still
            // wraps the value.
            if (fromData != null) return@runCatching fromData
            // This root-level lookup is what matches detailJsonState, because that state holds the
            // data node itself.
            if (root.has("subject")) {
                root.optInt("subject").takeIf { it > 0 }
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Submitted to the controller whenever a response has no stringData, so the controller always
     * receives parseable JSON.
     */
    private fun emptyResponseJsonOf(): String =
        "{\"success\":false,\"code\":-1,\"msg\":\"\",\"data\":{}}"

    private fun resolveKidId(): String {
        // Reads the provider's state value and casts it to String whenever the constructor kidId
        // is blank or empty.
        return kidId.ifBlank { Interfaces.getUserProvider().kidIdState().value as String }
    }

    /**
     * 兼容读取详情接口返回的 sourceType。
     * 服务端既可能放在 data 节点下，也可能平铺在根节点，两处都尝试探询。
     * @param[json] 服务端返回的详情JSON
     */
    private fun parseSourceType(json: String): Int? {
        // Only 1 or 2 are accepted. A missing key gives optInt's 0 and falls through, so
        // {"sourceType":2} resolves to 2 via the root, while {"sourceType":3} gives null and
        // planSubTypeState is left unchanged.
        if (json.isBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val dataObj = root.optJSONObject("data")
            val fromData = dataObj?.optInt("sourceType")?.takeIf { it in 1..2 }
            if (fromData != null) return@runCatching fromData
            root.optInt("sourceType").takeIf { it in 1..2 }
        }.getOrNull()
    }
}
