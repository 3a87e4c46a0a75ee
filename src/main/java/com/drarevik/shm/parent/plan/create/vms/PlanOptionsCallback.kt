/*
 * Handles the reply to a plan-options request and turns every outcome into a NetWorkResponse of
 * PlanStressBean: a non-2xx status, an empty body, codes 1001, 103/105 and 2007, missing data,
 * parsed data, an exception, or a transport failure. Each outcome then goes through the same
 * view-model update. That update runs only while requestId still equals viewModel.requestCount, so
 * an older request's reply cannot overwrite a newer one. On success it stores the date range and
 * day count, sorts the intensities, rebuilds seekBarPoints and moves intensityLevel to an enabled
 * point before calling updatePreview; otherwise it clears loading and shows a toast.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.ket.review.vms.buildPlanPreview
import com.drarevik.shm.parent.plan.ket.review.vms.countDays
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the plan options response and refreshes the intensity seek bar of the view model.
 */
class PlanOptionsCallback(
    private val tag: String,
    private val clearSession: Boolean,
    private val extractDataString: Boolean,
    private val requestId: Int,
    private val viewModel: ReviewPlanCreateViewModel,
    private val startDate: String?,
    private val endDate: String?,
) : Callback<ResponseBody> {
    /**
     * Runs for every HTTP reply, whether or not its status is 2xx. The checks run in this order:
     * HTTP status, empty body, code 1001, codes 103/105, code 2007, badge extras, null data, then
     * typed data with or without the raw data string. Each path builds one NetWorkResponse and
     * returns after the guarded update. Anything that throws inside the try below, including the
     * view-model updates on the server-code paths, is handled by the catch block.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removes this request's entry from the shared callMap before any branch runs, so the
        // entry is gone even when parsing later throws.
        RetrofitUtil.callMap?.remove(tag)
        // Retrofit's isSuccessful covers HTTP codes 200 to 299; any other status goes to the else
        // block at the end, which reports the HTTP code and message.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply without a body is reported with code -1000 and the R.string.a text, the
            // same values onFailure uses.
            if (body == null) {
                val failureResponse = NetWorkResponse<PlanStressBean?>(
                    code = "-1000",
                    msg = getString2(R.string.a),
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = null,
                )
                // Only the reply to the latest request may touch the view model; a reply whose
                // requestId differs from requestCount is dropped silently and leaves loading
                // unchanged.
                if (requestId == viewModel.requestCount) {
                    viewModel.loading.value = false
                    val successData = failureResponse.data
                    // data is null on this path, so this check cannot pass and control goes to the
                    // toast branch.
                    if (failureResponse.isSuccess && successData != null) {
                        val levels = (successData.intensities ?: emptyList())
                            .sortedBy { it.intensity }
                        val maxDays = successData.countDays(startDate!!, endDate!!)
                        viewModel.lastStartDate = startDate
                        viewModel.lastEndDate = endDate
                        viewModel.previewLimit = maxDays
                        viewModel.dayCount.longValue = maxDays.toLong()
                        viewModel.intensityOptions.addAll(levels)
                        viewModel.seekBarPoints.clear()
                        viewModel.seekBarPoints.addAll(levels.map {
                            CustomSeekBarPoint(
                                position = (it.intensity - 1) / 3f,
                                value = it.intensity - 1,
                                pointName = it.name.orEmpty(),
                                enabled = it.buildPlanPreview(maxDays).canSubmit
                            )
                        })
                        if (viewModel.seekBarPoints.isNotEmpty()) {
                            if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                            }
                        } else {
                            viewModel.intensityLevel.intValue = 1
                        }

                        viewModel.updatePreview()
                        viewModel.isRefreshInitFromNav.value = true
                    } else {
                        // The toast shows the response's own message when the response is not
                        // successful and the message is not blank; otherwise it shows the
                        // Res.R.string.t3 text, as for any reply whose msg is blank.
                        showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                    }
                }
            } else {
                // retCode and retMsg stay empty until the reply has passed the null-data check;
                // the catch block uses them and falls back to -1001 and the R.string.a text while
                // they are still empty.
                var retCode = ""
                var retMsg = ""
                try {
                    // The body stream is read once into a string; the same text is parsed again
                    // below when extractDataString is set.
                    val json = body.string()
                    val currentTag = tag
                    // One Gson instance serves both the envelope parse and the later conversion of
                    // data.
                    val gson = Gson()
                    // The envelope is parsed with the raw class, so data is left in Gson's generic
                    // JSON form and converted to PlanStressBean later.
                    val netWorkResponse: NetWorkResponse<*> =
                        gson.fromJson(json, NetWorkResponse::class.java)
                    // The server date is stored for every parsed envelope before any code check,
                    // so error replies update it too.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::" + currentTag + "---code::::" + netWorkResponse.code)
                    // Code 1001 calls userProvider.logout() only when clearSession is set, and
                    // does so before the view model is told. The reply is then reported as a
                    // failure with the server's message, and the method returns.
                    if (netWorkResponse.code == "1001") {
                        if (clearSession) {
                            Interfaces.userProvider.logout()
                        }
                        val failureResponse = NetWorkResponse<PlanStressBean?>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate,
                        )
                        // data is null here, so this update only clears loading and shows the
                        // toast.
                        if (requestId == viewModel.requestCount) {
                            viewModel.loading.value = false
                            val successData = failureResponse.data
                            if (failureResponse.isSuccess && successData != null) {
                                val levels = (successData.intensities ?: emptyList())
                                    .sortedBy { it.intensity }
                                val maxDays = successData.countDays(startDate!!, endDate!!)
                                viewModel.lastStartDate = startDate
                                viewModel.lastEndDate = endDate
                                viewModel.previewLimit = maxDays
                                viewModel.dayCount.longValue = maxDays.toLong()
                                viewModel.intensityOptions.addAll(levels)
                                viewModel.seekBarPoints.clear()
                                viewModel.seekBarPoints.addAll(levels.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity - 1,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(maxDays).canSubmit
                                    )
                                })
                                if (viewModel.seekBarPoints.isNotEmpty()) {
                                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                    }
                                } else {
                                    viewModel.intensityLevel.intValue = 1
                                }

                                viewModel.updatePreview()
                                viewModel.isRefreshInitFromNav.value = true
                            } else {
                                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                            }
                        }
                        return
                    }
                    // Codes 103 and 105 are failures, except for the sign-in request
                    if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && currentTag != "api/app/v1/user/signIn") {
                        val failureResponse = NetWorkResponse<PlanStressBean?>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate,
                        )
                        // Like the 1001 path, only loading and the toast follow, because data is
                        // null.
                        if (requestId == viewModel.requestCount) {
                            viewModel.loading.value = false
                            val successData = failureResponse.data
                            if (failureResponse.isSuccess && successData != null) {
                                val levels = (successData.intensities ?: emptyList())
                                    .sortedBy { it.intensity }
                                val maxDays = successData.countDays(startDate!!, endDate!!)
                                viewModel.lastStartDate = startDate
                                viewModel.lastEndDate = endDate
                                viewModel.previewLimit = maxDays
                                viewModel.dayCount.longValue = maxDays.toLong()
                                viewModel.intensityOptions.addAll(levels)
                                viewModel.seekBarPoints.clear()
                                viewModel.seekBarPoints.addAll(levels.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity - 1,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(maxDays).canSubmit
                                    )
                                })
                                if (viewModel.seekBarPoints.isNotEmpty()) {
                                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                    }
                                } else {
                                    viewModel.intensityLevel.intValue = 1
                                }
                                viewModel.updatePreview()
                                viewModel.isRefreshInitFromNav.value = true
                            } else {
                                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                            }
                        }
                        // For 103 and 105 the logout, when clearSession is set, comes after the
                        // view model has been updated, the reverse of the 1001 order.
                        if (clearSession) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    } else if (netWorkResponse.code == "2007") {
                        Interfaces.userProvider.onSessionExpired()
                        val failureResponse = NetWorkResponse<PlanStressBean?>(
                            code = "2007",
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate,
                        )
                        // data is null here as well, so only loading and the toast follow.
                        if (requestId == viewModel.requestCount) {
                            viewModel.loading.value = false
                            val successData = failureResponse.data
                            if (failureResponse.isSuccess && successData != null) {
                                val levels = (successData.intensities ?: emptyList())
                                    .sortedBy { it.intensity }
                                val maxDays = successData.countDays(startDate!!, endDate!!)
                                viewModel.lastStartDate = startDate
                                viewModel.lastEndDate = endDate
                                viewModel.previewLimit = maxDays
                                viewModel.dayCount.longValue = maxDays.toLong()
                                viewModel.intensityOptions.addAll(levels)
                                viewModel.seekBarPoints.clear()
                                viewModel.seekBarPoints.addAll(levels.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity - 1,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(maxDays).canSubmit
                                    )
                                })
                                if (viewModel.seekBarPoints.isNotEmpty()) {
                                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                    }
                                } else {
                                    viewModel.intensityLevel.intValue = 1
                                }
                                viewModel.updatePreview()
                                viewModel.isRefreshInitFromNav.value = true
                            } else {
                                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                            }
                        }
                        return
                    }
                    // Any reply that gets past the session codes may carry a badge extra, whether
                    // or not data is present.
                    val extra = netWorkResponse.extra
                    if (extra != null && extra.type == "badge") {
                        val badgeData = extra.data
                        // A non-empty badge list replaces the provider's medals in full and then
                        // triggers refreshMedals; an empty or missing list leaves the medals as
                        // they are.
                        if (!badgeData.isNullOrEmpty()) {
                            Interfaces.userProvider.run {
                                medals.clear()
                                // This reads back the same list already checked as non-empty
                                // through badgeData.
                                medals.addAll(extra.data!!)
                                refreshMedals()
                            }
                        }
                    }
                    // A reply without data is reported with status Success but data null; a
                    // missing code becomes -1000 and a missing message an empty string.
                    if (netWorkResponse.data == null) {
                        var code = netWorkResponse.code
                        if (code == null) {
                            code = "-1000"
                        }
                        var msg = netWorkResponse.msg
                        if (msg == null) {
                            msg = ""
                        }
                        val failureResponse = NetWorkResponse<PlanStressBean?>(
                            code = code,
                            msg = msg,
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate,
                        )
                        // Because data is null, the update only clears loading and shows the
                        // toast.
                        if (requestId == viewModel.requestCount) {
                            viewModel.loading.value = false
                            val successData = failureResponse.data
                            if (failureResponse.isSuccess && successData != null) {
                                val levels = (successData.intensities ?: emptyList())
                                    .sortedBy { it.intensity }
                                val maxDays = successData.countDays(startDate!!, endDate!!)
                                viewModel.lastStartDate = startDate
                                viewModel.lastEndDate = endDate
                                viewModel.previewLimit = maxDays
                                viewModel.dayCount.longValue = maxDays.toLong()
                                viewModel.intensityOptions.addAll(levels)
                                viewModel.seekBarPoints.clear()
                                viewModel.seekBarPoints.addAll(levels.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity - 1,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(maxDays).canSubmit
                                    )
                                })
                                if (viewModel.seekBarPoints.isNotEmpty()) {
                                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                    }
                                } else {
                                    viewModel.intensityLevel.intValue = 1
                                }

                                viewModel.updatePreview()
                                viewModel.isRefreshInitFromNav.value = true
                            } else {
                                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                            }
                        }
                        return
                    }
                    // From here on, an exception is reported with the server's own code and
                    // message instead of the -1001 defaults.
                    retCode = netWorkResponse.code
                    retMsg = netWorkResponse.msg
                    // data is written back to JSON and read again with a TypeToken, turning the
                    // generic structure into a PlanStressBean; if Gson yields null, the !! throws
                    // and the catch block reports the failure.
                    val successData = gson.fromJson<PlanStressBean?>(
                        gson.toJson(netWorkResponse.data),
                        object : TypeToken<PlanStressBean?>() {
                        }.type
                    )!!
                    // When extractDataString is set, the data part of the raw body is also kept as
                    // a string beside the typed bean.
                    if (extractDataString) {
                        // The raw text is parsed a second time to get the data element exactly as
                        // the server sent it.
                        val jsonObject = JsonParser.parseString(json).asJsonObject
                        val dataElement = jsonObject.get("data")
                        // Objects and arrays are serialized back to JSON text, and a primitive
                        // gives its string form, so a JSON string "abc" yields abc without quotes.
                        // JSON null or any other kind gives an empty string.
                        val dataJson = when {
                            dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                            dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                            dataElement.isJsonPrimitive -> dataElement.asString
                            dataElement.isJsonNull -> ""
                            else -> ""
                        }
                        // stringData carries that text together with the typed data; the update
                        // that follows is the same as on the plain data path.
                        val failureResponse = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = successData,
                            stringData = dataJson,
                            status = NetWorkStatus.Success,
                            serverDate = netWorkResponse.serverDate,
                        )
                        // Same staleness guard and update as on the plain data path below, applied
                        // to the same parsed PlanStressBean.
                        if (requestId == viewModel.requestCount) {
                            viewModel.loading.value = false
                            val successData = failureResponse.data
                            if (failureResponse.isSuccess && successData != null) {
                                val levels = (successData.intensities ?: emptyList())
                                    .sortedBy { it.intensity }
                                val maxDays = successData.countDays(startDate!!, endDate!!)
                                viewModel.lastStartDate = startDate
                                viewModel.lastEndDate = endDate
                                viewModel.previewLimit = maxDays
                                viewModel.dayCount.longValue = maxDays.toLong()
                                viewModel.intensityOptions.addAll(levels)
                                viewModel.seekBarPoints.clear()
                                viewModel.seekBarPoints.addAll(levels.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity - 1,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(maxDays).canSubmit
                                    )
                                })
                                if (viewModel.seekBarPoints.isNotEmpty()) {
                                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                    }
                                } else {
                                    viewModel.intensityLevel.intValue = 1
                                }

                                viewModel.updatePreview()
                                viewModel.isRefreshInitFromNav.value = true
                            } else {
                                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                            }
                        }
                        return
                    }
                    // Without extractDataString the response holds only the typed data; a null
                    // code becomes -1000 and a null message an empty string.
                    val failureResponse = NetWorkResponse(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        data = successData,
                        status = NetWorkStatus.Success,
                        serverDate = netWorkResponse.serverDate,
                    )
                    // The typed data is applied only when requestId still equals requestCount, as
                    // on every other path.
                    if (requestId == viewModel.requestCount) {
                        // loading is cleared before the data is checked, so it stops whether the
                        // data is applied or a toast is shown.
                        viewModel.loading.value = false
                        val successData = failureResponse.data
                        // The data is applied only when the response reports isSuccess and carries
                        // a PlanStressBean.
                        if (failureResponse.isSuccess && successData != null) {
                            // Missing intensities count as an empty list, and sorting by intensity
                            // orders the points ascending, so intensities 3, 1, 2 become 1, 2, 3.
                            val levels = (successData.intensities ?: emptyList())
                                .sortedBy { it.intensity }
                            // countDays gives the day count for the range; both dates must be
                            // non-null here, or the !! throws and the catch block reports a
                            // failure with the server's code and message.
                            val maxDays = successData.countDays(startDate!!, endDate!!)
                            // The range is stored in the view model together with the previewLimit
                            // and dayCount derived from it.
                            viewModel.lastStartDate = startDate
                            viewModel.lastEndDate = endDate
                            viewModel.previewLimit = maxDays
                            viewModel.dayCount.longValue = maxDays.toLong()
                            // intensityOptions receives the sorted levels through addAll without
                            // being cleared first, unlike seekBarPoints on the next line.
                            viewModel.intensityOptions.addAll(levels)
                            // The old points are cleared, so the bar shows only the levels from
                            // this reply.
                            viewModel.seekBarPoints.clear()
                            // Each level maps to one point with position = (intensity - 1) / 3f
                            // and value = intensity - 1, so intensities 1 to 4 sit at 0, 0.33,
                            // 0.67 and 1.0 with values 0 to 3. A point is enabled only when
                            // buildPlanPreview(maxDays) for that level reports canSubmit, and a
                            // null name becomes an empty label.
                            viewModel.seekBarPoints.addAll(levels.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity - 1,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(maxDays).canSubmit
                                )
                            })
                            // The current intensityLevel is kept only if an enabled point has that
                            // value; otherwise it moves to the first enabled point, or to 1 if no
                            // point is enabled. For example, level 2 with points 0 and 1 enabled
                            // and point 2 disabled moves to 0.
                            if (viewModel.seekBarPoints.isNotEmpty()) {
                                if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                    viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                }
                            } else {
                                // With no levels at all, the selection falls back to 1.
                                viewModel.intensityLevel.intValue = 1
                            }

                            // updatePreview runs after intensityLevel is settled, so the preview
                            // uses the final selection.
                            viewModel.updatePreview()
                            // isRefreshInitFromNav is set last, after the points and the preview
                            // are in place.
                            viewModel.isRefreshInitFromNav.value = true
                        } else {
                            showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                        }
                    }
                } catch (e: Exception) {
                    // Errors from parsing, conversion or the update are logged under RetrofitUtil
                    // and reported as a failure; retCode and retMsg decide whether the server's
                    // code and message or -1001 and the R.string.a text are used.
                    Logger.error("RetrofitUtil", e.message.orEmpty())
                    val failureResponse = NetWorkResponse<PlanStressBean?>(
                        code = retCode.ifEmpty { "-1001" },
                        msg = retMsg.ifEmpty { getString2(R.string.a) },
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = null,
                    )
                    // The staleness guard applies here too, so an exception in a stale reply shows
                    // no toast.
                    if (requestId == viewModel.requestCount) {
                        viewModel.loading.value = false
                        val successData = failureResponse.data
                        if (failureResponse.isSuccess && successData != null) {
                            val levels = (successData.intensities ?: emptyList())
                                .sortedBy { it.intensity }
                            val maxDays = successData.countDays(startDate!!, endDate!!)
                            viewModel.lastStartDate = startDate
                            viewModel.lastEndDate = endDate
                            viewModel.previewLimit = maxDays
                            viewModel.dayCount.longValue = maxDays.toLong()
                            viewModel.intensityOptions.addAll(levels)
                            viewModel.seekBarPoints.clear()
                            viewModel.seekBarPoints.addAll(levels.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity - 1,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(maxDays).canSubmit
                                )
                            })
                            if (viewModel.seekBarPoints.isNotEmpty()) {
                                if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                                    viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                                }
                            } else {
                                viewModel.intensityLevel.intValue = 1
                            }

                            viewModel.updatePreview()
                            viewModel.isRefreshInitFromNav.value = true
                        } else {
                            showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                        }
                    }
                }
            }
        } else {
            // A non-2xx status such as 500 is reported with code "500" and the HTTP reason phrase
            // as its message; the body is not read.
            val failureResponse = NetWorkResponse<PlanStressBean?>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                data = null,
                status = NetWorkStatus.Failure,
                serverDate = null,
            )
            // Stale non-2xx replies are ignored in the same way as on the other paths.
            if (requestId == viewModel.requestCount) {
                viewModel.loading.value = false
                val successData = failureResponse.data
                if (failureResponse.isSuccess && successData != null) {
                    val levels = (successData.intensities ?: emptyList())
                        .sortedBy { it.intensity }
                    val maxDays = successData.countDays(startDate!!, endDate!!)
                    viewModel.lastStartDate = startDate
                    viewModel.lastEndDate = endDate
                    viewModel.previewLimit = maxDays
                    viewModel.dayCount.longValue = maxDays.toLong()
                    viewModel.intensityOptions.addAll(levels)
                    viewModel.seekBarPoints.clear()
                    viewModel.seekBarPoints.addAll(levels.map {
                        CustomSeekBarPoint(
                            position = (it.intensity - 1) / 3f,
                            value = it.intensity - 1,
                            pointName = it.name.orEmpty(),
                            enabled = it.buildPlanPreview(maxDays).canSubmit
                        )
                    })
                    if (viewModel.seekBarPoints.isNotEmpty()) {
                        if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                            viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                        }
                    } else {
                        viewModel.intensityLevel.intValue = 1
                    }

                    viewModel.updatePreview()
                    viewModel.isRefreshInitFromNav.value = true
                } else {
                    showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
                }
            }
        }
    }

    /**
     * Retrofit calls this when the request could not complete, such as on a network error or a
     * cancelled call. The map entry is removed, and the failure is reported with code -1000 and
     * the R.string.a text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(tag)
        val failureResponse = NetWorkResponse<PlanStressBean?>(
            code = "-1000",
            msg = getString2(R.string.a),
            data = null,
            status = NetWorkStatus.Failure,
            serverDate = null,
        )
        // A failure of an older request is dropped, so it cannot clear the loading state of the
        // current one.
        if (requestId == viewModel.requestCount) {
            viewModel.loading.value = false
            val successData = failureResponse.data
            if (failureResponse.isSuccess && successData != null) {
                val levels = (successData.intensities ?: emptyList())
                    .sortedBy { it.intensity }
                val maxDays = successData.countDays(startDate!!, endDate!!)
                viewModel.lastStartDate = startDate
                viewModel.lastEndDate = endDate
                viewModel.previewLimit = maxDays
                viewModel.dayCount.longValue = maxDays.toLong()
                viewModel.intensityOptions.addAll(levels)
                viewModel.seekBarPoints.clear()
                viewModel.seekBarPoints.addAll(levels.map {
                    CustomSeekBarPoint(
                        position = (it.intensity - 1) / 3f,
                        value = it.intensity - 1,
                        pointName = it.name.orEmpty(),
                        enabled = it.buildPlanPreview(maxDays).canSubmit
                    )
                })
                if (viewModel.seekBarPoints.isNotEmpty()) {
                    if (!viewModel.seekBarPoints.any { it.value == viewModel.intensityLevel.intValue && it.enabled }) {
                        viewModel.intensityLevel.intValue = viewModel.seekBarPoints.firstOrNull { it.enabled }?.value ?: 1
                    }
                } else {
                    viewModel.intensityLevel.intValue = 1
                }

                viewModel.updatePreview()
                viewModel.isRefreshInitFromNav.value = true
            } else {
                showShortAppText(if (!failureResponse.isSuccess && failureResponse.msg.isNotBlank()) failureResponse.msg else getString2(Res.R.string.t3))
            }
        }
    }
}
