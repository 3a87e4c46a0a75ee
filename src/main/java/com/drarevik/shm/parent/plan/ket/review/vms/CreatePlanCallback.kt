/*
 * Handles the reply to a plan-creation request and reduces every outcome (transport error, HTTP
 * error, empty body, special server codes, parse error or success) to a NetWorkResponse that
 * applyParsedPlanResponse turns into view-model state. Each callback first removes its tag from
 * RetrofitUtil.callMap. It then compares its requestNumber with model.planRequestCount, so that
 * only the latest request changes the model. When the request is current, isCreatingPlan is
 * cleared before the response is applied. Logout, kick-out and medal updates run whether or not
 * the request is still current.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.common.projectbase.model.MedalBean
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The tag keys the RetrofitUtil.callMap entry and is matched against the sign-in path.
 * logoutOnFail gates logout on codes 1001, 103 and 105. parseRaw adds the raw data text as
 * stringData.
 */
class CreatePlanCallback(
    private val tag: String,
    private val logoutOnFail: Boolean,
    private val parseRaw: Boolean,
    private val requestNumber: Int,
    private val model: KetReviewPlanCreateViewModel
) : Callback<okhttp3.ResponseBody> {

    override fun onFailure(call: Call<okhttp3.ResponseBody>, t: Throwable) {
        // The entry is removed before the staleness check, so a stale call still leaves the map.
        RetrofitUtil.callMap?.remove(tag)
        val fallback = NetWorkResponse<Any?>(
            code = "-1000",
            msg = R.string.network_error.getString2(),
            status = NetWorkStatus.Failure
        )
        // A reply whose number no longer matches is dropped. For example, request 3 arriving after
        // planRequestCount has moved to 4 changes nothing.
        if (requestNumber != model.planRequestCount) return
        model.isCreatingPlan = false
        applyParsedPlanResponse(model, fallback)
    }

    override fun onResponse(call: Call<okhttp3.ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        // A non-2xx reply carries its HTTP status code and message as a failure.
        if (!response.isSuccessful) {
            val apiResponse = NetWorkResponse<Any?>(
                code = response.code().toString(),
                msg = response.message().orEmpty(),
                status = NetWorkStatus.Failure
            )
            if (requestNumber != model.planRequestCount) return
            model.isCreatingPlan = false
            applyParsedPlanResponse(model, apiResponse)
            return
        }
        // A successful HTTP reply with no body is treated like a transport failure with code
        // -1000.
        val body = response.body() ?: run {
            val fb = NetWorkResponse<Any?>(
                code = "-1000",
                msg = R.string.network_error.getString2(),
                status = NetWorkStatus.Failure
            )
            if (requestNumber != model.planRequestCount) return
            model.isCreatingPlan = false
            applyParsedPlanResponse(model, fb)
            return
        }
        // These are filled only once the code checks pass. If a later step throws, the catch
        // reports the server's code and message. An earlier throw leaves them empty, so the catch
        // falls back to -1001 and the network error text.
        var parseFailureMsg = ""
        var parseFailureCode = ""
        try {
            val jsonString = body.string()
            val gson = Gson()
            val apiResponse = gson.fromJson(jsonString, NetWorkResponse::class.java) as NetWorkResponse<Any?>
            // The server date is stored before any code check, so error replies update it too.
            ServerDateStore.setServerDate(apiResponse.serverDate)
            Logger.error("-----", "---tag:::$tag---code::::${apiResponse.code}")
            when {
                apiResponse.code == "1001" -> {
                    if (logoutOnFail) {
                        Interfaces.userProvider.logout()
                    }
                    val fallbackResponse = NetWorkResponse<Any?>(
                        code = apiResponse.code,
                        msg = apiResponse.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = apiResponse.serverDate
                    )
                    if (requestNumber != model.planRequestCount) return
                    model.isCreatingPlan = false
                    applyParsedPlanResponse(model, fallbackResponse)
                    return
                }
                (apiResponse.code == "103" || apiResponse.code == "105") &&
                    tag != "api/app/v1/user/signIn" -> {
                    val fallbackResponse = NetWorkResponse<Any?>(
                        code = apiResponse.code,
                        msg = apiResponse.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = apiResponse.serverDate
                    )
                    // Only the UI update depends on the request being current; logout, when
                    // enabled, runs even for a stale reply.
                    if (requestNumber == model.planRequestCount) {
                        model.isCreatingPlan = false
                        applyParsedPlanResponse(model, fallbackResponse)
                    }
                    if (logoutOnFail) {
                        Interfaces.userProvider.logout()
                    }
                    return
                }
                apiResponse.code == "2007" -> {
                    // The kick-out runs before the staleness check, so it happens even for a stale
                    // reply.
                    Interfaces.userProvider.onKickedOut()
                    val fallbackResponse = NetWorkResponse<Any?>(
                        code = "2007",
                        msg = apiResponse.msg ?: "",
                        status = NetWorkStatus.Failure,
                        serverDate = apiResponse.serverDate
                    )
                    if (requestNumber != model.planRequestCount) return
                    model.isCreatingPlan = false
                    applyParsedPlanResponse(model, fallbackResponse)
                    return
                }
            }

            val extra = apiResponse.extra
            // A badge extra replaces the stored medals and refreshes them. A null or empty list
            // leaves the current medals untouched.
            if (extra != null && extra.type == "badge") {
                val data = extra.data
                val medalBeans = data as Collection<MedalBean>?
                if (!medalBeans.isNullOrEmpty()) {
                    Interfaces.userProvider.medals.clear()
                    Interfaces.userProvider.medals.addAll(medalBeans)
                    Interfaces.userProvider.updateMedals()
                }
            }
            // Missing data is still reported with status Success, but it carries no plan id, so
            // applyParsedPlanResponse takes its failure path.
            if (apiResponse.data == null) {
                val fallbackResponse = NetWorkResponse<Any?>(
                    code = apiResponse.code ?: "-1000",
                    msg = apiResponse.msg ?: "",
                    status = NetWorkStatus.Success,
                    serverDate = apiResponse.serverDate
                )
                if (requestNumber != model.planRequestCount) return
                model.isCreatingPlan = false
                applyParsedPlanResponse(model, fallbackResponse)
                return
            }

            parseFailureMsg = apiResponse.msg ?: ""
            parseFailureCode = apiResponse.code ?: ""
            // The data is re-serialized and read back as a String. A JSON string such as "p7"
            // comes back as p7. An object or array makes fromJson throw, which reaches the catch
            // with the server's code and message.
            val dataJson = gson.toJson(apiResponse.data)
            val type: Type = object : TypeToken<String>() {}.type
            val parsedData = gson.fromJson<Any>(dataJson, type) as Any
            if (parseRaw) {
                // The original text is parsed again to keep "data" exactly as sent. Objects and
                // arrays keep their JSON text, primitives become their string form, and null gives
                // an empty string.
                val rawJson = JsonParser.parseString(jsonString).asJsonObject
                val dataElement: JsonElement = rawJson["data"]
                val dataString: String = when {
                    dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                    dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                    dataElement.isJsonPrimitive -> dataElement.asString
                    dataElement.isJsonNull -> ""
                    else -> ""
                }
                val parsedResponse = NetWorkResponse<Any?>(
                    code = apiResponse.code ?: "-1000",
                    msg = apiResponse.msg ?: "",
                    data = parsedData,
                    stringData = dataString,
                    status = NetWorkStatus.Success,
                    serverDate = apiResponse.serverDate
                )
                if (requestNumber != model.planRequestCount) return
                model.isCreatingPlan = false
                applyParsedPlanResponse(model, parsedResponse)
                return
            }

            val parsedResponse = NetWorkResponse<Any?>(
                code = apiResponse.code ?: "-1000",
                msg = apiResponse.msg ?: "",
                data = parsedData,
                status = NetWorkStatus.Success,
                serverDate = apiResponse.serverDate
            )
            if (requestNumber != model.planRequestCount) return
            model.isCreatingPlan = false
            applyParsedPlanResponse(model, parsedResponse)
        } catch (e: Exception) {
            // Any exception lands here, including one thrown while reading the body.
            Logger.error("RetrofitUtil", e.message ?: "")
            val fallbackResponse = NetWorkResponse<Any?>(
                code = parseFailureCode.ifEmpty { "-1001" },
                msg = parseFailureMsg.ifEmpty { R.string.network_error.getString2() },
                status = NetWorkStatus.Failure
            )
            if (requestNumber != model.planRequestCount) return
            model.isCreatingPlan = false
            applyParsedPlanResponse(model, fallbackResponse)
        }
    }

    // A non-blank plan id on success publishes it; anything else marks the creation as failed and shows a toast.
    private fun applyParsedPlanResponse(model: KetReviewPlanCreateViewModel, response: NetWorkResponse<Any?>) {
        // A blank id such as "  " counts as no id.
        var planId = response.data as String?
        if (planId == null || planId.isBlank()) {
            planId = null
        }
        if (response.isSuccess() && planId != null) {
            // The id is published and the step moves to 2. The loading flag is left unchanged on
            // this path.
            model.createdPlanId.value = planId
            model.createStepState.intValue = 2
            return
        }
        // Step 3 marks the failure, and loading and creating are both switched off.
        model.createStepState.intValue = 3
        model.isCreateLoading.value = false
        model.isCreatingPlan = false
        // The server's message is shown only for a failed response with non-blank text. Otherwise,
        // including a success with no id, the generic create-plan-failed string is shown.
        showShortAppText(
            if (!response.isSuccess() && !response.msg.isBlank()) response.msg
            else Res.R.string.create_plan_failed.getString2()
        )
    }
}
