/*
 * Handles the reply to an intensity-options request made for a plan-detail view model. It either
 * applies the returned intensities to the seek bar or shows a short message. Every path, whether
 * transport failure, HTTP error, empty body, parse exception or one of several server codes, does
 * the same things in order. It removes the tag from RetrofitUtil's pending calls, builds a
 * NetWorkResponse, stops if requestSeq no longer equals the view model's intensityRequestSeq,
 * clears previewPending, and then runs the same apply-or-report step. Applying sorts the
 * intensities, records previewDate and previewIntensity, appends intensities and seek-bar points,
 * moves intensityLevel onto an enabled point if needed, and calls refreshPreview last. Some server
 * codes also clear or expire the user session.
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
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is the key removed from the pending-call map and is compared with the sign-in tag. resetUser
 * decides whether codes 1001, 103 and 105 clear the session. parseData decides whether the raw
 * data text is kept as stringData. requestSeq is the sequence number of the request this callback
 * answers. selectedDate is the date passed to countDays, and refreshPreview is passed unchanged to
 * viewModel.refreshPreview.
 */
internal class LoadIntensityOptionsCallback(
    private val tag: String,
    private val resetUser: Boolean,
    private val parseData: Boolean,
    private val requestSeq: Int,
    private val viewModel: KetReviewPlanDetailViewModel,
    private val selectedDate: String,
    private val refreshPreview: Boolean,
) :
    Callback<ResponseBody> {
    /**
     * Called when no HTTP response arrives. It builds a Failure response with code -1000 and the
     * request-failed string, then runs the same stale check and apply-or-report step as
     * onResponse.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // 从map中移除call
        RetrofitUtil.pendingCalls()?.remove(tag)
        val response = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_request_failed),
            status = NetWorkStatus.Failure
        )
        // results of an outdated request are ignored
        if (requestSeq != viewModel.intensityRequestSeq) return
        // previewPending is cleared only for the current request. A stale reply returns first and
        // leaves the flag as the newer request set it.
        viewModel.previewPending.value = false
        // The cast is to a nullable type, so null data gives a null bean instead of an exception.
        // Non-null data of another type would throw ClassCastException.
        val planStressBean = response.data as PlanStressBean?
        if (response.isSuccess && planStressBean != null) {
            // Null intensities become an empty list. Sorting is ascending by intensity, so
            // intensities 3, 1, 2 are applied as 1, 2, 3, which also fixes the order of the
            // seek-bar points.
            val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
            // today is formatted with the view model's own formatter. countDays receives today and
            // selectedDate as strings, and its result is both stored and passed to every
            // intensity's buildPlanPreview.
            val today = viewModel.dateFormatter.format(viewModel.currentDate)
            val previewIntensity = planStressBean.countDays(today, selectedDate)
            // Both preview fields are written before the lists change and before refreshPreview is
            // called at the end of this block.
            viewModel.previewDate = selectedDate
            viewModel.previewIntensity = previewIntensity
            // Entries are appended with addAll; this callback never clears intensities or
            // seekBarPoints itself.
            viewModel.intensities.addAll(list)
            viewModel.seekBarPoints.addAll(list.map {
                // position maps intensity onto the bar as (intensity - 1) / 3, so intensity 1
                // gives 0, 2 gives about 0.333 and 4 gives 1. value is the zero-based level, so
                // intensity 3 gives 2. A point is enabled only when its preview reports canSubmit.
                CustomSeekBarPoint(
                    position =
                        ((it.intensity - 1) / 3f),
                    value = (it.intensity - 1),
                    pointName = it.name ?: "",
                    enabled = it.buildPlanPreview(previewIntensity).canSubmit
                )
            })
            // The current level is kept if some enabled point has that value. Otherwise it moves
            // to the first enabled point in sorted order. Example: values 0, 1, 2 with enabled
            // false, true, true and a level of 0 end with the level at 1. If no point is enabled,
            // the level stays unchanged.
            if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                viewModel.intensityLevel.value =
                    viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
            }
            // Called last, after the preview fields, lists and level above are updated.
            viewModel.refreshPreview(refreshPreview)
        } else {
            // The server message is shown only for a non-successful response with a non-blank msg.
            // In every other case the generic network_error string is shown.
            showShortAppText(
                when {
                    !response.isSuccess && !response.msg.isNullOrBlank() -> response.msg
                    else -> getString2(Res.R.string.network_error)
                }
            )
            // Code 8031 also opens the login screen, after the message has been shown.
            if (response.code == "8031") {
                ZNavigator.navigateToLogin()
            }
        }
    }


    /**
     * Retrofit treats status 200 to 299 as successful, and those replies are decoded from the
     * body. Any other status goes to the final else branch.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // 从map中移除call
        RetrofitUtil.pendingCalls()?.remove(tag)
        when {
            response.isSuccessful -> {
                // A null body skips this block and falls through to the run block below.
                response.body()?.let {
                    // Declared outside the try so the catch block can report a server code and
                    // message already read. They are assigned only after result.data is known to
                    // be non-null.
                    var code: String? = ""
                    var msg: String? = ""
                    try {
                        // string() reads the whole body once. The same json text is reused below
                        // for the parseData pass instead of reading the body again.
                        val json = it.string()
                        val gson = Gson()
                        // Parsing with the raw NetWorkResponse class leaves data in Gson's generic
                        // map or list form, not as a PlanStressBean. That is why the data is
                        // converted again further down.
                        val result = gson.fromJson(json, NetWorkResponse::class.java)

                        // The server date is stored before any code check, so every parsed reply
                        // updates it, error codes included.
                        ServerDateStore.setServerDate(result.serverDate)
                        Logger.error("-----", "---tag:::" + tag + "---code::::" + result.code)
                        // Codes are checked in order: 1001, then 103 or 105 outside sign-in, then
                        // 2007. Anything else, success included, goes to the last branch.
                        when {
                            result.code == "1001" -> {
                                // For 1001 the session is cleared before the stale check, so this
                                // happens even when the reply is outdated.
                                if (resetUser) {
                                    Interfaces.getUserProvider().clearSession()
                                }
                                // Built with null data and Failure status from the server's code,
                                // message and date.
                                val res =
                                    NetWorkResponse<Any>(result.code, result.msg ?: "", null, status = NetWorkStatus.Failure, serverDate = result.serverDate)
                                // A return here leaves onResponse entirely, skipping all of the
                                // handling below.
                                if (requestSeq != viewModel.intensityRequestSeq) return
                                viewModel.previewPending.value = false
                                val planStressBean = res.data as PlanStressBean?
                                if (res.isSuccess && planStressBean != null) {
                                    // Same apply step as every other branch; it needs a non-null
                                    // bean from res.data.
                                    val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                    val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                    val previewIntensity = planStressBean.countDays(today, selectedDate)
                                    viewModel.previewDate = selectedDate
                                    viewModel.previewIntensity = previewIntensity
                                    viewModel.intensities.addAll(list)
                                    viewModel.seekBarPoints.addAll(list.map { it ->
                                        CustomSeekBarPoint(
                                            position =
                                                ((it.intensity - 1) / 3f),
                                            value = (it.intensity - 1),
                                            pointName = it.name ?: "",
                                            enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                        )
                                    })
                                    if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                        viewModel.intensityLevel.value =
                                            viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                    }
                                    viewModel.refreshPreview(refreshPreview)
                                } else {
                                    // The message comes from the server's msg when it is
                                    // non-blank, otherwise the generic string.
                                    showShortAppText(
                                        when {
                                            !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                            else -> getString2(Res.R.string.network_error)
                                        }
                                    )
                                    if (res.code == "8031") {
                                        ZNavigator.navigateToLogin()
                                    }
                                }
                            }

                            (result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn" -> {
                                val res = NetWorkResponse<Any>(
                                    result.code,
                                    result.msg ?: "",
                                    null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = result.serverDate
                                )
                                // This branch uses an if instead of an early return, so the
                                // clearSession call after it still runs for a stale reply. Here
                                // the session is cleared after the UI update, not before.
                                if (requestSeq == viewModel.intensityRequestSeq) {
                                    viewModel.previewPending.value = false
                                    val planStressBean = res.data as PlanStressBean?
                                    if (res.isSuccess && planStressBean != null) {
                                        val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                        val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                        val previewIntensity = planStressBean.countDays(today, selectedDate)
                                        viewModel.previewDate = selectedDate
                                        viewModel.previewIntensity = previewIntensity
                                        viewModel.intensities.addAll(list)
                                        viewModel.seekBarPoints.addAll(list.map {
                                            CustomSeekBarPoint(
                                                position =
                                                    ((it.intensity - 1) / 3f),
                                                value = (it.intensity - 1),
                                                pointName = it.name ?: "",
                                                enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                            )
                                        })
                                        // Falls back to the first enabled point when the current
                                        // level is missing or disabled.
                                        if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                            viewModel.intensityLevel.value =
                                                viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                        }
                                        viewModel.refreshPreview(refreshPreview)
                                    } else {
                                        showShortAppText(
                                            when {
                                                !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                                else -> getString2(Res.R.string.network_error)
                                            }
                                        )
                                        if (res.code == "8031") {
                                            ZNavigator.navigateToLogin()
                                        }
                                    }
                                }
                                // Runs for both current and stale replies, but only when resetUser
                                // is set.
                                if (resetUser) {
                                    Interfaces.getUserProvider().clearSession()
                                }
                            }

                            // onSessionExpired is called for every 2007 reply, before the stale
                            // check and regardless of resetUser.
                            result.code == "2007" -> {
                                Interfaces.getUserProvider().onSessionExpired()
                                // The code is written as the literal "2007", which equals
                                // result.code in this branch.
                                val res = NetWorkResponse<Any>(
                                    "2007",
                                    result.msg ?: "",
                                    null,
                                    status = NetWorkStatus.Failure,
                                    serverDate = result.serverDate
                                )
                                // Outdated replies stop here, after the session has already been
                                // expired.
                                if (requestSeq != viewModel.intensityRequestSeq) return
                                viewModel.previewPending.value = false
                                val planStressBean = res.data as PlanStressBean?
                                if (res.isSuccess && planStressBean != null) {
                                    val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                    val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                    val previewIntensity = planStressBean.countDays(today, selectedDate)
                                    viewModel.previewDate = selectedDate
                                    viewModel.previewIntensity = previewIntensity
                                    viewModel.intensities.addAll(list)
                                    viewModel.seekBarPoints.addAll(list.map {
                                        CustomSeekBarPoint(
                                            position =
                                                ((it.intensity - 1) / 3f),
                                            value = (it.intensity - 1),
                                            pointName = it.name ?: "",
                                            enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                        )
                                    })
                                    if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                        viewModel.intensityLevel.value =
                                            viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                    }
                                    viewModel.refreshPreview(refreshPreview)
                                } else {
                                    showShortAppText(
                                        when {
                                            !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                            else -> getString2(Res.R.string.network_error)
                                        }
                                    )
                                    if (res.code == "8031") {
                                        ZNavigator.navigateToLogin()
                                    }
                                }
                            }

                            else -> {
                                // A badge extra replaces the provider's medal list wholesale, but
                                // only when its data is non-empty. A null or empty data keeps the
                                // existing medals, and refreshBadges runs only after a
                                // replacement.
                                if (result.extra?.type == "badge") {
                                    if (!result.extra?.data.isNullOrEmpty()) {
                                        Interfaces.getUserProvider().getMedals().clear()
                                        Interfaces.getUserProvider()
                                            .getMedals()
                                            .addAll(result.extra?.data!!)
                                        Interfaces.getUserProvider().refreshBadges()
                                    }
                                }

                                // A reply with no data is marked Success but carries null data, so
                                // the apply step cannot build points. The return below then skips
                                // the typed parse.
                                if (result.data == null) {
                                    val res = NetWorkResponse<Any>(
                                        code = result.code ?: "-1000",
                                        msg = result.msg ?: "",
                                        data = null,
                                        serverDate = result.serverDate,
                                        status = NetWorkStatus.Success,
                                    )
                                    // Stale check for the no-data case.
                                    if (requestSeq != viewModel.intensityRequestSeq) return
                                    viewModel.previewPending.value = false
                                    val planStressBean = res.data as PlanStressBean?
                                    if (res.isSuccess && planStressBean != null) {
                                        val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                        val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                        val previewIntensity = planStressBean.countDays(today, selectedDate)
                                        viewModel.previewDate = selectedDate
                                        viewModel.previewIntensity = previewIntensity
                                        viewModel.intensities.addAll(list)
                                        viewModel.seekBarPoints.addAll(list.map {
                                            CustomSeekBarPoint(
                                                position =
                                                    ((it.intensity - 1) / 3f),
                                                value = (it.intensity - 1),
                                                pointName = it.name ?: "",
                                                enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                            )
                                        })
                                        if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                            viewModel.intensityLevel.value =
                                                viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                        }
                                        viewModel.refreshPreview(refreshPreview)
                                    } else {
                                        // Reached because the bean is null even though the status
                                        // is Success.
                                        showShortAppText(
                                            when {
                                                !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                                else -> getString2(Res.R.string.network_error)
                                            }
                                        )
                                        if (res.code == "8031") {
                                            ZNavigator.navigateToLogin()
                                        }
                                    }
                                    // Ends onResponse so the conversion below only ever sees
                                    // non-null data.
                                    return
                                }
                                // From here on, an exception reports the server's code and message
                                // instead of the -1001 default.
                                msg = result.msg
                                code = result.code
                                // TypeToken supplies the full PlanStressBean type for the second
                                // parse.
                                val type = object : TypeToken<PlanStressBean>() {}.type
                                // Round trip: the generic data is serialized back to JSON and
                                // parsed as PlanStressBean. A null result makes !! throw, and the
                                // catch below turns that into a Failure response.
                                val dataResponse = gson.fromJson<Any>(gson.toJson(result.data), type)!!

                                // parseData adds only stringData. data is the same typed bean
                                // either way, and the apply step reads only data.
                                if (parseData) {
                                    // Reparses the original json text to get the data element as
                                    // the server sent it.
                                    val jsonResObject = JsonParser.parseString(json).asJsonObject
                                    val dataJsonElement = jsonResObject.get("data")
                                    // Objects and arrays become compact JSON text through a fresh
                                    // Gson. A primitive becomes its string form, so a number 5
                                    // gives "5", and a JSON null gives an empty string.
                                    var dataStr: String = when {
                                        dataJsonElement.isJsonObject -> {
                                            val jsonObject = dataJsonElement.asJsonObject
                                            Gson().toJson(jsonObject)
                                        }

                                        dataJsonElement.isJsonArray -> {
                                            val jsonArray = dataJsonElement.asJsonArray
                                            Gson().toJson(jsonArray)
                                        }

                                        dataJsonElement.isJsonPrimitive -> {
                                            dataJsonElement.asString
                                        }

                                        dataJsonElement.isJsonNull -> {
                                            ""
                                        }

                                        else -> {
                                            ""
                                        }
                                    }
                                    // Carries both the typed bean and the raw text of the data
                                    // field.
                                    val res = NetWorkResponse(
                                        code = result.code ?: "-1000",
                                        msg = result.msg ?: "",
                                        data = dataResponse,
                                        serverDate = result.serverDate,
                                        stringData = dataStr,
                                        status = NetWorkStatus.Success,
                                    )
                                    // Stale check for the parseData path.
                                    if (requestSeq != viewModel.intensityRequestSeq) return
                                    viewModel.previewPending.value = false
                                    val planStressBean = res.data as PlanStressBean?
                                    if (res.isSuccess && planStressBean != null) {
                                        val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                        val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                        val previewIntensity = planStressBean.countDays(today, selectedDate)
                                        viewModel.previewDate = selectedDate
                                        viewModel.previewIntensity = previewIntensity
                                        viewModel.intensities.addAll(list)
                                        viewModel.seekBarPoints.addAll(list.map {
                                            CustomSeekBarPoint(
                                                position =
                                                    ((it.intensity - 1) / 3f),
                                                value = (it.intensity - 1),
                                                pointName = it.name ?: "",
                                                enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                            )
                                        })
                                        if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                            viewModel.intensityLevel.value =
                                                viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                        }
                                        viewModel.refreshPreview(refreshPreview)
                                    } else {
                                        showShortAppText(
                                            when {
                                                !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                                else -> getString2(Res.R.string.network_error)
                                            }
                                        )
                                        if (res.code == "8031") {
                                            ZNavigator.navigateToLogin()
                                        }
                                    }
                                } else {
                                    // Same response as the parseData path, without stringData.
                                    val res = NetWorkResponse(
                                        code = result.code ?: "-1000",
                                        msg = result.msg ?: "",
                                        data = dataResponse,
                                        serverDate = result.serverDate,
                                        status = NetWorkStatus.Success,
                                    )
                                    // Stale check for the path without parseData.
                                    if (requestSeq != viewModel.intensityRequestSeq) return
                                    viewModel.previewPending.value = false
                                    val planStressBean = res.data as PlanStressBean?
                                    if (res.isSuccess && planStressBean != null) {
                                        // Null intensities inside a valid bean still give an empty
                                        // list, so no points are added.
                                        val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                                        val today = viewModel.dateFormatter.format(viewModel.currentDate)
                                        val previewIntensity = planStressBean.countDays(today, selectedDate)
                                        viewModel.previewDate = selectedDate
                                        viewModel.previewIntensity = previewIntensity
                                        viewModel.intensities.addAll(list)
                                        viewModel.seekBarPoints.addAll(list.map {
                                            CustomSeekBarPoint(
                                                position =
                                                    ((it.intensity - 1) / 3f),
                                                value = (it.intensity - 1),
                                                pointName = it.name ?: "",
                                                enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                            )
                                        })
                                        if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                            viewModel.intensityLevel.value =
                                                viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                                        }
                                        viewModel.refreshPreview(refreshPreview)
                                    } else {
                                        showShortAppText(
                                            when {
                                                !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                                else -> getString2(Res.R.string.network_error)
                                            }
                                        )
                                        if (res.code == "8031") {
                                            ZNavigator.navigateToLogin()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Catches any exception from reading the body, parsing, converting the
                        // data or applying the result, and logs its message.
                        Logger.error("RetrofitUtil", e.message ?: "")
                        // Example: if conversion fails after code "0" was read, "0" is kept. If
                        // parsing fails first, code is still empty and becomes "-1001". The
                        // message falls back to the request-failed string in the same way.
                        code = if (code.isNullOrEmpty()) "-1001" else code
                        msg = if (msg.isNullOrEmpty()) getString2(R.string.network_request_failed) else msg
                        // Always a Failure response without data, so it can only report a message.
                        val res = NetWorkResponse<Any>(code, msg, status = NetWorkStatus.Failure)
                        // Stale replies are still dropped on the error path.
                        if (requestSeq != viewModel.intensityRequestSeq) return
                        viewModel.previewPending.value = false
                        val planStressBean = res.data as PlanStressBean?
                        if (res.isSuccess && planStressBean != null) {
                            val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                            val today = viewModel.dateFormatter.format(viewModel.currentDate)
                            val previewIntensity = planStressBean.countDays(today, selectedDate)
                            viewModel.previewDate = selectedDate
                            viewModel.previewIntensity = previewIntensity
                            viewModel.intensities.addAll(list)
                            viewModel.seekBarPoints.addAll(list.map {
                                CustomSeekBarPoint(
                                    position =
                                        ((it.intensity - 1) / 3f),
                                    value = (it.intensity - 1),
                                    pointName = it.name ?: "",
                                    enabled = it.buildPlanPreview(previewIntensity).canSubmit
                                )
                            })
                            if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                                viewModel.intensityLevel.value =
                                    viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                            }
                            viewModel.refreshPreview(refreshPreview)
                        } else {
                            showShortAppText(
                                when {
                                    !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                    else -> getString2(Res.R.string.network_error)
                                }
                            )
                            if (res.code == "8031") {
                                ZNavigator.navigateToLogin()
                            }
                        }
                    }
                } ?: kotlin.run {
                    // A 2xx reply with a null body is treated like onFailure: code -1000 with the
                    // request-failed string.
                    val res = NetWorkResponse<Any>(
                        code = "-1000",
                        msg = getString2(R.string.network_request_failed),
                        status = NetWorkStatus.Failure
                    )
                    // Stale check for the empty-body case.
                    if (requestSeq != viewModel.intensityRequestSeq) return
                    viewModel.previewPending.value = false
                    val planStressBean = res.data as PlanStressBean?
                    if (res.isSuccess && planStressBean != null) {
                        val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                        val today = viewModel.dateFormatter.format(viewModel.currentDate)
                        val previewIntensity = planStressBean.countDays(today, selectedDate)
                        viewModel.previewDate = selectedDate
                        viewModel.previewIntensity = previewIntensity
                        viewModel.intensities.addAll(list)
                        viewModel.seekBarPoints.addAll(list.map {
                            CustomSeekBarPoint(
                                position =
                                    ((it.intensity - 1) / 3f),
                                value = (it.intensity - 1),
                                pointName = it.name ?: "",
                                enabled = it.buildPlanPreview(previewIntensity).canSubmit
                            )
                        })
                        if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                            viewModel.intensityLevel.value =
                                viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                        }
                        viewModel.refreshPreview(refreshPreview)
                    } else {
                        showShortAppText(
                            when {
                                !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                                else -> getString2(Res.R.string.network_error)
                            }
                        )
                        if (res.code == "8031") {
                            ZNavigator.navigateToLogin()
                        }
                    }
                }
            }

            else -> {
                // For a non-2xx reply the HTTP status becomes the code string, for example 500
                // becomes "500". The reason phrase becomes the message, or an empty string if it
                // is null.
                val res = NetWorkResponse<Any>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
                // Stale check for HTTP errors.
                if (requestSeq != viewModel.intensityRequestSeq) return
                viewModel.previewPending.value = false
                val planStressBean = res.data as PlanStressBean?
                if (res.isSuccess && planStressBean != null) {
                    val list = (planStressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                    val today = viewModel.dateFormatter.format(viewModel.currentDate)
                    val previewIntensity = planStressBean.countDays(today, selectedDate)
                    viewModel.previewDate = selectedDate
                    viewModel.previewIntensity = previewIntensity
                    viewModel.intensities.addAll(list)
                    viewModel.seekBarPoints.addAll(list.map {
                        CustomSeekBarPoint(
                            position =
                                ((it.intensity - 1) / 3f),
                            value = (it.intensity - 1),
                            pointName = it.name ?: "",
                            enabled = it.buildPlanPreview(previewIntensity).canSubmit
                        )
                    })
                    if (viewModel.seekBarPoints.none { it.value == viewModel.intensityLevel.value && it.enabled }) {
                        viewModel.intensityLevel.value =
                            viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensityLevel.value
                    }
                    viewModel.refreshPreview(refreshPreview)
                } else {
                    // With an empty reason phrase the generic network_error string is shown
                    // instead.
                    showShortAppText(
                        when {
                            !res.isSuccess && !res.msg.isNullOrBlank() -> res.msg
                            else -> getString2(Res.R.string.network_error)
                        }
                    )
                    // Matches only if the HTTP status itself is rendered as "8031".
                    if (res.code == "8031") {
                        ZNavigator.navigateToLogin()
                    }
                }
            }
        }
    }
}
