/*
 * Backs a plan-modification screen whose UI lives in ShareUiErrAndWeaksPlanModifyController: the
 * controller sends data requests through handleRequest and user events through handleEvent, and
 * gets results back via submitRequestResult. Init and Detail requests are answered at once from
 * the detail JSON given at construction, while Preview, Update and StopPlan requests become POST
 * calls built by postRawRequest. Each network reply is parsed into a NetWorkResponse, checked for
 * server codes that trigger session handling, and passed to handleResponse, which turns it into
 * the JSON string the controller expects, shows error toasts and may navigate away. The
 * previewRequestId field ties these steps together so that only the latest preview result reaches
 * the controller.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.PlanType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyController
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyEvent
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyEventType
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyRequest
import com.tortetra.zalretia.planmodify.ShareUiErrAndWeaksPlanModifyRequestType
import com.tortetra.zalretia.style.ShareUiFontFamilyCompose
import com.tortetra.ui.theme.getRoundedFontFamily
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the category, kid, plan and detail JSON for one plan; kidId may be blank, in which case
 * resolveKidId reads the current kid from the user provider on every request.
 */
class ErrAndWeaksPlanModifyViewModel(
    private val categoryType: CategoryType,
    private val kidId: String,
    private val planId: String,
    private val planSubType: Int,
    private val detailJson: String
) : ViewModel() {

    private val gson = Gson()
    /**
     * Computed once, before the controller below is built, because both the controller's initial
     * detail and every Init or Detail answer read this same string.
     */
    private val processedDetail = addDailyOptions(detailJson)
    /**
     * The initial data request is made in the init block below, once the properties that
     * handleRequest reads are initialised.
     */
    val controller = ShareUiErrAndWeaksPlanModifyController(
        categoryType = categoryType.toNotebookCategory(),
        planId = planId,
        initialDetailJson = processedDetail,
        fontFamily = ShareUiFontFamilyCompose(getRoundedFontFamily()),
        requestSink = ::handleRequest,
        eventSink = ::handleEvent
    )
    /**
     * Id of the most recent Preview request that was sent; handleResponse compares against it to
     * drop replies from older previews.
     */
    private var previewRequestId: Long? = null

    init {
        controller.requestInitialData()
    }

    /**
     * Serves every request from the controller; Init and Detail never touch the network, while the
     * other three types each post a map body whose planId falls back to the constructor planId
     * when the payload's is blank.
     */
    private fun handleRequest(request: ShareUiErrAndWeaksPlanModifyRequest) {
        when (request.type) {
            ShareUiErrAndWeaksPlanModifyRequestType.Init,
            ShareUiErrAndWeaksPlanModifyRequestType.Detail -> {
                // A blank processed detail is reported as a failure with the fixed failureResponse
                // body instead of the empty string.
                controller.submitRequestResult(
                    type = request.type,
                    requestId = request.requestId,
                    jsonString = processedDetail.takeIf { it.isNotBlank() } ?: failureResponse(),
                    success = processedDetail.isNotBlank()
                )
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Preview -> {
                val payload = parseModifyPayload(request.payloadJson)
                // Days are deduplicated and sorted before sending, so a payload with practiceDays
                // [3, 1, 3] posts [1, 3].
                postRawRequest(
                    type = request.type,
                    requestId = request.requestId,
                    path = adjustPreviewPath,
                    body = mapOf(
                        "kidId" to resolveKidId(),
                        "planId" to payload.planId.ifBlank { planId },
                        "practiceDays" to payload.practiceDays.distinct().sorted()
                    )
                )
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Update -> {
                // An update is not sent while the preview is still pending or has failed; the
                // update is reported as failed to the controller straight away and the controller
                // is asked to retry its current request.
                if (controller.isPreviewPending || controller.isPreviewFailed) {
                    controller.submitRequestFailed(request.type, request.requestId)
                    controller.retryCurrentRequest()
                    return
                }
                val payload = parseModifyPayload(request.payloadJson)
                postRawRequest(
                    type = request.type,
                    requestId = request.requestId,
                    path = updatePath,
                    body = mapOf(
                        "kidId" to resolveKidId(),
                        "planId" to payload.planId.ifBlank { planId },
                        "planType" to PlanType.WEAK.type,
                        "practiceDays" to payload.practiceDays.distinct().sorted()
                    )
                )
            }

            ShareUiErrAndWeaksPlanModifyRequestType.StopPlan -> {
                // If the payload cannot be parsed, the stop request still goes out using the
                // default status from parseStopPlanPayload.
                val payload = parseStopPlanPayload(request.payloadJson)
                postRawRequest(
                    type = request.type,
                    requestId = request.requestId,
                    path = statusPath,
                    body = mapOf(
                        "kidId" to resolveKidId(),
                        "planId" to payload.planId.ifBlank { planId },
                        "planStatus" to payload.planStatus
                    )
                )
            }
        }
    }

    /**
     * Maps UI events to navigation and toasts; the fixed strings are success toasts, after which a
     * successful modify goes back one screen and a stopped plan returns to home.
     */
    private fun handleEvent(event: ShareUiErrAndWeaksPlanModifyEvent) {
        when (event.type) {
            ShareUiErrAndWeaksPlanModifyEventType.Back -> ZNavigator.navigateBack()
            ShareUiErrAndWeaksPlanModifyEventType.ShowToast -> {
                if (event.payloadJson.isNotBlank()) {
                    event.payloadJson.showShortAppText()
                }
            }

            ShareUiErrAndWeaksPlanModifyEventType.SubmitModifySuccess -> {
                "调整成功".showShortAppText()
                ZNavigator.navigateBack()
            }

            ShareUiErrAndWeaksPlanModifyEventType.StopPlanSuccess -> {
                "计划已终止".showShortAppText()
                ZNavigator.backToHome()
            }

            // These two events need no handling here because their work arrives through
            // handleRequest instead.
            ShareUiErrAndWeaksPlanModifyEventType.SubmitModify,
            ShareUiErrAndWeaksPlanModifyEventType.StopPlan -> Unit
        }
    }

    /**
     * If Gson throws while parsing, the payload falls back to the constructor planId with the
     * class's default remaining fields.
     */
    private fun parseModifyPayload(payloadJson: String): ModifyActionPayload {
        return runCatching {
            gson.fromJson(payloadJson, ModifyActionPayload::class.java)
        }.getOrDefault(ModifyActionPayload(planId = planId))
    }

    /**
     * On a parse exception the fallback keeps the constructor planId and uses a planStatus of -2.
     */
    private fun parseStopPlanPayload(payloadJson: String): StopPlanPayload {
        return runCatching {
            gson.fromJson(payloadJson, StopPlanPayload::class.java)
        }.getOrDefault(StopPlanPayload(planId = planId, planStatus = -2))
    }

    /**
     * The constructor kidId wins whenever it is not blank.
     */
    private fun resolveKidId(): String {
        return kidId.ifBlank { Interfaces.getUserProvider().currentKidId().value }
    }

    /**
     * Posts body to path and routes every outcome, whether HTTP error, empty body, server error
     * code, parse exception or transport failure, through handleResponse, so the preview filter
     * and the toasts apply alike to each.
     */
    private fun postRawRequest(
        type: ShareUiErrAndWeaksPlanModifyRequestType,
        requestId: Long,
        path: String,
        body: Map<String, Any?>
    ) {
        // Recorded before sending, so a newer preview sent while an older one is in flight makes
        // the older reply stale.
        if (type == ShareUiErrAndWeaksPlanModifyRequestType.Preview) {
            previewRequestId = requestId
        }
        // The call is stored in RetrofitUtil's call map under its path, so a second request to the
        // same path replaces the entry; both callbacks remove it again.
        RetrofitUtil.getApiService().post(path, body).also {
            RetrofitUtil.getCallMap().put(path, it)
        }.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                RetrofitUtil.getCallMap()?.remove(path)
                // A non-2xx HTTP status is reported with the status code as the error code, for
                // example "500", and the HTTP reason phrase as the message.
                if (!response.isSuccessful) {
                    failure(type, requestId, response.code().toString(), response.message().orEmpty())
                    return
                }
                // A successful status with no body is treated like a network error with code
                // -1000.
                val responseBody = response.body() ?: run {
                    failure(
                        type,
                        requestId,
                        "-1000",
                        R.string.network_error.getString2()
                    )
                    return
                }
                // Code and message of a parsed response, used as the error result if handling it fails
                var errorMsg = ""
                var errorCode = ""
                try {
                    // The body is read once into content because it is parsed twice below: into
                    // NetWorkResponse and again as a raw JSON tree.
                    val content = responseBody.string()
                    val responseGson = Gson()
                    val generModel = responseGson.fromJson(content, NetWorkResponse::class.java)
                    // The server date from every parsed reply is stored, including error replies.
                    ServerDateStore.setServerDate(generModel.serverDate)
                    Logger.error(
                        "-----",
                        "---tag:::" + path + "---code::::" + generModel.code
                    )
                    // Code 1001 starts the user provider's auth-failure handling before the failed
                    // result is delivered; for 103 and 105 below the result is delivered first and
                    // auth handling follows.
                    if (generModel.code == "1001") {
                        Interfaces.getUserProvider().handleAuthFailure()
                        val failed = NetWorkResponse<Any>(
                            code = generModel.code,
                            msg = generModel.msg.orEmpty(),
                            status = NetWorkStatus.Failure,
                            serverDate = generModel.serverDate
                        )
                        handleResponse(type, requestId, failed)
                    } else if ((generModel.code == "103" || generModel.code == "105") &&
                        path != "api/app/v1/user/signIn"
                    ) {
                        val failed = NetWorkResponse<Any>(
                            code = generModel.code,
                            msg = generModel.msg.orEmpty(),
                            status = NetWorkStatus.Failure,
                            serverDate = generModel.serverDate
                        )
                        handleResponse(type, requestId, failed)
                        Interfaces.getUserProvider().handleAuthFailure()
                    } else if (generModel.code == "2007") {
                        Interfaces.getUserProvider().handleServerCode2007()
                        // The 2007 result is delivered with that code, so handleResponse passes it
                        // on as a failure like any other.
                        val failed = NetWorkResponse<Any>(
                            code = "2007",
                            msg = generModel.msg.orEmpty(),
                            status = NetWorkStatus.Failure,
                            serverDate = generModel.serverDate
                        )
                        handleResponse(type, requestId, failed)
                    } else {
                        // A "badge" extra replaces the pending medals with the reply's list and
                        // notifies listeners, but only when that list is non-empty; an empty list
                        // leaves the old medals in place.
                        if (generModel.extra != null && generModel.extra?.type == "badge") {
                            if (!generModel.extra?.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().pendingMedals().clear()
                                Interfaces.getUserProvider().pendingMedals().addAll(generModel.extra?.data!!)
                                Interfaces.getUserProvider().notifyMedalsChanged()
                            }
                        }

                        // Only replies carrying data set errorMsg and errorCode, so an exception
                        // during the re-parsing below reports the server's own code and message.
                        if (generModel.data != null) {
                            errorMsg = generModel.msg
                            errorCode = generModel.code
                            val gModel: Any = responseGson.fromJson<Any>(
                                responseGson.toJson(generModel.data),
                                object : TypeToken<Any>() {}.type
                            )!!

                            // The raw tree is re-read so stringData keeps the data field exactly
                            // as JSON text, independent of the generic object produced above.
                            val jsonObject = JsonParser.parseString(content).asJsonObject
                            val dataElement = jsonObject.get("data") // 获取 data 字段
                            // For example, data {"a":1} becomes the text {"a":1}, data 5 becomes
                            // "5", and a JSON null becomes the empty string.
                            val data = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject) // 返回 JSON 字符串
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray) // 处理数组
                                dataElement.isJsonPrimitive -> dataElement.asString // 处理基本类型
                                dataElement.isJsonNull -> "" // 处理 null 值
                                else -> ""
                            }

                            val succeeded = NetWorkResponse<Any>(
                                code = generModel.code ?: "-1000",
                                msg = generModel.msg.orEmpty(),
                                data = gModel,
                                stringData = data,
                                status = NetWorkStatus.Success,
                                serverDate = generModel.serverDate
                            )
                            handleResponse(type, requestId, succeeded)
                        } else {
                            val succeeded = NetWorkResponse<Any>(
                                code = generModel.code ?: "-1000",
                                msg = generModel.msg.orEmpty(),
                                status = NetWorkStatus.Success,
                                serverDate = generModel.serverDate
                            )
                            handleResponse(type, requestId, succeeded)
                        }
                    }
                } catch (exception: Exception) {
                    // Without codes saved from a parsed reply, the error falls back to -1001 and
                    // the generic network error text.
                    Logger.error("RetrofitUtil", exception.message.orEmpty())
                    failure(
                        type,
                        requestId,
                        errorCode.ifEmpty { "-1001" },
                        errorMsg.ifEmpty { R.string.network_error.getString2() }
                    )
                }
            }

            // Transport failures such as timeouts or no connection all map to -1000 with the
            // generic network error text.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                RetrofitUtil.getCallMap()?.remove(path)
                failure(
                    type,
                    requestId,
                    "-1000",
                    R.string.network_error.getString2()
                )
            }
        })
    }

    /**
     * Converts a NetWorkResponse into the JSON text and success flag handed to the controller,
     * then shows the failure message and may navigate away.
     */
    private fun handleResponse(
        type: ShareUiErrAndWeaksPlanModifyRequestType,
        requestId: Long,
        response: NetWorkResponse<Any>
    ) {
        // Drop results of preview requests that a newer preview has replaced
        if (type == ShareUiErrAndWeaksPlanModifyRequestType.Preview && previewRequestId != requestId) {
            return
        }
        // Init and Detail are answered from the fixed fallback here, Preview forwards the raw data
        // text, and Update and StopPlan get a small envelope built from the code and message.
        controller.submitRequestResult(
            type = type,
            requestId = requestId,
            jsonString = when (type) {
                ShareUiErrAndWeaksPlanModifyRequestType.Init,
                ShareUiErrAndWeaksPlanModifyRequestType.Detail -> fallbackResponseFor(type)
                ShareUiErrAndWeaksPlanModifyRequestType.Preview -> response.stringData
                    ?: fallbackResponseFor(type)
                ShareUiErrAndWeaksPlanModifyRequestType.Update,
                ShareUiErrAndWeaksPlanModifyRequestType.StopPlan -> {
                    // A non-numeric code such as "-1000" still parses, while one like "abc"
                    // becomes -1; the message goes through gson.toJson so quotes are escaped,
                    // turning ok into "ok".
                    val code = response.code.toIntOrNull() ?: -1
                    val message = gson.toJson(response.msg)
                    """{"success":${response.isSuccess},"code":$code,"msg":$message,"data":null}"""
                }
            },
            success = response.isSuccess
        )
        // Each failure with a non-blank message is toasted, including the generic network error
        // text produced by failure.
        if (!response.isSuccess && response.msg.isNotBlank()) {
            response.msg.showShortAppText()
        }
        // Only failed Preview and Update replies can navigate: code 8013 goes back one screen and
        // 8031 returns to home; other codes stay on the screen.
        if (!response.isSuccess && type in listOf(
                ShareUiErrAndWeaksPlanModifyRequestType.Preview,
                ShareUiErrAndWeaksPlanModifyRequestType.Update
            )
        ) {
            when (response.code) {
                "8013" -> ZNavigator.navigateBack()
                "8031" -> ZNavigator.backToHome()
            }
        }
    }

    /**
     * Builds a Failure response without a server date and sends it down the same path as real
     * replies, so stale previews are dropped here too.
     */
    private fun failure(
        type: ShareUiErrAndWeaksPlanModifyRequestType,
        requestId: Long,
        code: String,
        msg: String
    ) {
        val failed = NetWorkResponse<Any>(
            code = code,
            msg = msg,
            status = NetWorkStatus.Failure
        )
        handleResponse(type, requestId, failed)
    }

    /**
     * Fixed failure body with success false, code -1 and an empty message, used when the detail
     * string is blank.
     */
    private fun failureResponse(): String {
        return """{"success":false,"code":-1,"msg":"","data":{}}"""
    }

    /**
     * Init, Detail and Preview fall back to an empty object as data.
     */
    private fun fallbackResponseFor(type: ShareUiErrAndWeaksPlanModifyRequestType): String {
        return when (type) {
            ShareUiErrAndWeaksPlanModifyRequestType.Init,
            ShareUiErrAndWeaksPlanModifyRequestType.Detail -> failureResponse()

            ShareUiErrAndWeaksPlanModifyRequestType.Preview -> {
                """{"success":false,"code":-1,"msg":"","data":{}}"""
            }

            // The modify and stop fallbacks carry an empty string as data instead of an object.
            ShareUiErrAndWeaksPlanModifyRequestType.Update,
            ShareUiErrAndWeaksPlanModifyRequestType.StopPlan -> {
                """{"success":false,"code":-1,"msg":"","data":""}"""
            }
        }
    }

    /**
     * Paths are relative to the Retrofit base URL and also serve as the keys under which calls sit
     * in the call map.
     */
    companion object {
        const val updatePath = "api/app/v2/plan/update"
        const val adjustPreviewPath = "api/app/v2/plan/adjust-preview"
        const val statusPath = "api/app/v2/plan/status"
    }
}
