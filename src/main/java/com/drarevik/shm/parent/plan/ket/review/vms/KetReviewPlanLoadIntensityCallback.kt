/*
 * Handles the Retrofit reply for loading a kid's plan intensity options and turns every outcome
 * into a NetWorkResponse carrying a PlanStressBean. Network errors, HTTP errors, empty bodies,
 * server status codes and parse exceptions all end in handle, which updates
 * KetReviewPlanCreateViewModel. Some server codes also clear the session or report an expired
 * sign-in. A "badge" extra replaces the user's medals. handle drops replies from older requests,
 * reloads when the kid changed, and resets a past start date; otherwise it fills the intensity
 * list and seek bar points or shows a failure.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.stringRes
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * kidId, startDate and endDate record what this request was for; handle compares them with the
 * view model when the reply arrives.
 */
class KetReviewPlanLoadIntensityCallback(
    private val tag: String,
    private val clearSession: Boolean,
    private val parseExtra: Boolean,
    private val requestId: Int,
    private val model: KetReviewPlanCreateViewModel,
    private val kidId: String,
    private val startDate: String,
    private val endDate: String?,
    private val showDialog: Boolean
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed from the active-call registry before handling, so it is gone whatever
        // the outcome.
        RetrofitUtil.activeCalls?.remove(tag)
        handle(
            NetWorkResponse(
                code = "-1000",
                msg = stringRes(R.string.a),
                status = NetWorkStatus.Failure
            )
        )
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        RetrofitUtil.activeCalls?.remove(tag)
        if (!response.isSuccessful) {
            handle(
                NetWorkResponse(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            )
            return
        }
        val body = response.body()
        if (body == null) {
            handle(
                NetWorkResponse(
                    code = "-1000",
                    msg = stringRes(R.string.a),
                    status = NetWorkStatus.Failure
                )
            )
            return
        }
        // These stay empty until data is found, so an exception thrown earlier falls back to
        // "-1001" and the generic text in the catch block.
        var parsedCode: String? = ""
        var parsedMsg: String? = ""
        try {
            // string() consumes the body stream, so it is read once and the same text is reused by
            // dataAsString.
            val bodyString = body.string()
            val gson = Gson()
            val netWorkResponse = gson.fromJson(bodyString, NetWorkResponse::class.java)
            ServerDateStore.setServerDate(netWorkResponse.serverDate)
            Logger.error(
                "-----",
                "---tag:::$tag---code::::" + netWorkResponse.code
            )
            // Code 1001 is always a failure; the session is cleared only when clearSession was
            // requested.
            if (netWorkResponse.code == "1001") {
                if (clearSession) {
                    Interfaces.userProvider.clearSession()
                }
                handle(
                    NetWorkResponse(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                )
                return
            }
            // 103 and 105 are failures except for the sign-in tag, whose reply falls through to
            // the normal data handling below.
            if (netWorkResponse.code == "103" || netWorkResponse.code == "105") {
                if (tag != "api/app/v1/user/signIn") {
                    handle(
                        NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                    )
                    if (clearSession) {
                        Interfaces.userProvider.clearSession()
                    }
                    return
                }
            }
            // 2007 always reports an expired sign-in, whatever clearSession says.
            if (netWorkResponse.code == "2007") {
                Interfaces.userProvider.onSignInExpired()
                handle(
                    NetWorkResponse(
                        code = "2007",
                        msg = netWorkResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                )
                return
            }
            // Medals are replaced as a whole, and only by a non-empty list; a null or empty badge
            // list keeps the current medals.
            if (netWorkResponse.extra?.type == "badge") {
                val extraData = netWorkResponse.extra?.data
                if (extraData != null && extraData.isNotEmpty()) {
                    Interfaces.userProvider.medals.clear()
                    Interfaces.userProvider.medals.addAll(extraData)
                    Interfaces.userProvider.notifyMedalsChanged()
                }
            }
            // Converting data to JSON and back turns whatever generic form Gson gave the data
            // field into a typed PlanStressBean.
            if (netWorkResponse.data != null) {
                val data = netWorkResponse.msg
                val code = netWorkResponse.code
                val type: Type = object : TypeToken<PlanStressBean>() {}.type
                parsedMsg = data
                parsedCode = code
                // A null result throws here; the catch block then reports the server's code and
                // message, already stored above, as a failure.
                val result = gson.fromJson<PlanStressBean>(
                    gson.toJson(netWorkResponse.data),
                    type
                )!!
                // With parseExtra, the raw "data" JSON is also passed along as text next to the
                // typed bean.
                if (parseExtra) {
                    val extraString = dataAsString(bodyString)
                    handle(
                        NetWorkResponse(
                            code = code ?: "-1000",
                            msg = data ?: "",
                            data = result,
                            stringData = extraString,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                    )
                } else {
                    handle(
                        NetWorkResponse(
                            code = code ?: "-1000",
                            msg = data ?: "",
                            data = result,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate
                        )
                    )
                }
                return
            }
            // A reply without data still counts as success, but handle sends it to applyFailure
            // because data is null.
            handle(
                NetWorkResponse(
                    code = netWorkResponse.code ?: "-1000",
                    msg = netWorkResponse.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Success,
                    serverDate = netWorkResponse.serverDate
                )
            )
        } catch (ex: Exception) {
            Logger.error("RetrofitUtil", ex.message ?: "")
            handle(
                NetWorkResponse(
                    code = parsedCode?.takeIf { it.isNotEmpty() } ?: "-1001",
                    msg = parsedMsg?.takeIf { it.isNotEmpty() } ?: stringRes(R.string.a),
                    status = NetWorkStatus.Failure
                )
            )
        }
    }

    /**
     * Parses the body again and returns its "data" member as text. An object or array is
     * re-serialized, a primitive gives its plain value (for {"data":5} the result is "5"), and
     * JSON null gives "".
     */
    private fun dataAsString(bodyString: String): String {
        val extra = JsonParser.parseString(bodyString)
            .asJsonObject
            .get("data")
        return when {
            extra.isJsonObject -> Gson().toJson(extra.asJsonObject)
            extra.isJsonArray -> Gson().toJson(extra.asJsonArray)
            extra.isJsonPrimitive -> extra.asString
            else -> ""
        }
    }

    // Drops stale responses, then applies the result to the view model.
    private fun handle(result: NetWorkResponse<PlanStressBean>) {
        // A newer request has changed requestCounter, so this older reply returns without touching
        // the loading state.
        if (requestId != model.requestCounter) {
            return
        }
        model.loadingState.value = false
        // The kid changed while the call was in flight; these options belong to the old kid, so
        // they are reloaded instead of applied.
        if (kidId != model.kidId) {
            model.reloadIntensityOptions()
            return
        }
        val parsedStartDate = model.parseDateOf(startDate)
        // If the requested start date is now before today, today's date is selected instead and
        // this reply is discarded. A date that fails to parse skips this check.
        if (parsedStartDate != null && parsedStartDate.isBefore(model.todayDate)) {
            model.onStartDateSelected(model.todayText)
            return
        }
        val data = result.data
        // Both a failed reply and a successful reply with no data go to applyFailure.
        if (result.isSuccess() && data != null) {
            this.applyLoaded(data)
        } else {
            this.applyFailure(result)
        }
    }

    private fun applyLoaded(data: PlanStressBean) {
        // Points are sorted by ascending intensity so the seek bar runs from the lowest level to
        // the highest.
        val set = data.intensities.orEmpty()
            .sortedBy { it.intensity }
        // endDate must be non-null on this path; a null value throws.
        val startedAt = data.countDays(startDate, endDate!!)
        model.lastKidId = kidId
        model.previewStartDate = startDate
        model.previewEndDate = endDate
        model.previewLevel = startedAt
        model.intensityBeans.clear()
        model.intensityBeans.addAll(set)
        model.seekBarPoints.clear()
        // Position is (intensity − 1) / 3, so intensity 1 sits at 0 and intensity 4 at 1.0. The
        // value is intensity − 1, and a point is enabled only if its plan preview can be submitted
        // for startedAt.
        model.seekBarPoints.addAll(
            set.map { bean ->
                CustomSeekBarPoint(
                    (bean.intensity - 1) / 3f,
                    bean.intensity - 1,
                    bean.name.orEmpty(),
                    bean.buildPlanPreview(startedAt).canSubmit
                )
            }
        )
        // If the current preview is missing or cannot be submitted, the level jumps to the first
        // enabled point. For example, if only intensity 2 is enabled, the level becomes 1. If no
        // point is enabled, it falls back to 1.
        val previewFor = model.previewFor
        if (previewFor == null || !previewFor.canSubmit) {
            model.intensityLevel.intValue = model.seekBarPoints
                .firstOrNull { it.enabled }
                ?.value ?: 1
        }
        model.refreshWithDialog(showDialog)
    }

    private fun applyFailure(result: NetWorkResponse<PlanStressBean>) {
        // The plan cannot be started and the invalid dialog is shown. The toast shows the server
        // message only for a failed reply with non-blank text; otherwise it shows the generic t3
        // string.
        model.canStartState.value = false
        model.invalidDialogState.value = true
        showShortAppText(
            if (result.isSuccess() || result.msg.isNullOrBlank()) {
                stringRes(Res.R.string.t3)
            } else {
                result.msg
            }
        )
    }
}
