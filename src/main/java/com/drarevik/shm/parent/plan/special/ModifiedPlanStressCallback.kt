/*
 * Applies the answer to one plan-stress request to a ReviewPlanDetailViewModel, turning the
 * server's intensity levels into seek bar points and a chosen intensity. Each outcome is first
 * wrapped in a NetWorkResponse: a transport failure, a non-2xx status, an empty body, a server
 * code, missing data, a parse error or a good payload. The same handling then runs on it. That
 * handling drops a response whose seq no longer matches requestSeq, ends isPreviewLoading, and
 * toasts when there is no success or no PlanStressBean. Otherwise it counts plan days, rebuilds
 * the points, picks an intensity and calls callUpdatePreview(newView = true). Before that, both
 * callbacks remove the call's RetrofitUtil.callMap entry, and a parsed body updates
 * ServerDateStore, which the handling then reads as today.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.create.vms.PlanStressBean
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
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for a single plan-stress request. tag is the key of this call in RetrofitUtil.callMap
 * and is also compared with the sign-in path. seq is matched against viewModel.requestSeq so only
 * the newest request is applied. endDate must be ISO date text that LocalDate.parse accepts.
 * clearLogin gates session clearing on codes 1001, 103 and 105. extractData picks the branch that
 * also keeps the raw data JSON as a string.
 */
class ModifiedPlanStressCallback(
    private val tag: String,
    private val clearLogin: Boolean,
    private val extractData: Boolean,
    private val seq: Int,
    private val viewModel: ReviewPlanDetailViewModel,
    private val endDate: String,
) : Callback<ResponseBody> {
    /**
     * Runs when no HTTP answer arrived, such as on a timeout or a lost connection. With no body to
     * read, a failure response with code "-1000" is built and fed through the shared handling.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops the finished call from the shared call map so the map no longer tracks it. The
        // null check is needed because the map itself may be unset.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap!!.remove(tag)
        }

        val response = NetWorkResponse<Any>("-1000", getString2(R.string.a), status = NetWorkStatus.Failure)
        // A response to an older request is ignored. Returning before isPreviewLoading is touched
        // keeps the newer request's loading state on, so this check must stay ahead of every state
        // write.
        if (seq != viewModel.requestSeq) return
        // Cleared before the success check so loading ends on both the toast path and the data
        // path.
        viewModel.isPreviewLoading.value = false
        // Casting to a nullable type lets a null data value pass through as null. A non-null value
        // of some other type would throw ClassCastException.
        val bean = response.data as PlanStressBean?
        if (response.isSuccess().not() || bean == null) {
            // The response's own msg is shown only when the response failed and msg has text. A
            // failure with a blank msg, or a success without a bean, falls back to the generic
            // string.
            val msg = if (response.isSuccess().not() && response.msg.isNullOrBlank().not()) {
                response.msg ?: ""
            } else {
                getString2(Res.R.string.t3)
            }
            showShortAppText(msg)
            return
        }

        // A null intensity list becomes empty. Sorting ascending by intensity is what lets
        // firstOrNull { it.enabled } below pick the lowest enabled level.
        val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
        // today comes from the server date store, not the device clock, so day counts follow the
        // server's calendar.
        viewModel.today.value = ServerDateStore.instance.serverDate
        // days is passed to every point's buildPlanPreview, so whether a level is enabled depends
        // on the plan length as well as the level.
        val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
        // Inclusive day count from today to endDate, clamped at zero. An endDate three days after
        // today gives 3 + 1 = 4, while an endDate two days before today gives -2 + 1 = -1, stored
        // as 0. LocalDate.parse needs ISO text such as yyyy-MM-dd, so a null today, turned into an
        // empty string, throws here.
        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
            .coerceAtLeast(0L)
            .toInt()
        // Stored next to the points so the view model keeps the end date and day count these
        // points were computed from.
        viewModel.originalEndDate = endDate
        viewModel.planDays = days
        viewModel.intensityBeans.addAll(intensities)
        // Points are replaced rather than appended, so a repeated response does not stack
        // duplicate seek bar points.
        viewModel.intensityPoints.clear()
        viewModel.intensityPoints.addAll(
            intensities.map {
                // Position maps the level onto the bar: 1 gives 0, 2 gives 0.333 and 4 gives 1.0.
                // The float divisor keeps the fraction, and a level above 4 would land past 1.0. A
                // point is enabled only when the preview for that level over this plan length
                // reports canSubmit.
                CustomSeekBarPoint(
                    position = (it.intensity - 1) / 3f,
                    value = it.intensity,
                    pointName = it.name.orEmpty(),
                    enabled = it.buildPlanPreview(days).canSubmit,
                )
            },
        )

        // Keep the current intensity if its point is still enabled. Otherwise switch to the
        // lowest enabled level, which is the first one because the points are sorted ascending. If
        // no level is enabled, the old value stays. Either way the preview is rebuilt with newView
        // = true.
        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
            viewModel.callUpdatePreview(newView = true)
            return
        } else {
            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
        }
        viewModel.callUpdatePreview(newView = true)
    }

    /**
     * Runs whenever the server answered. isSuccessful is true only for HTTP 2xx. Every branch
     * below builds a NetWorkResponse and then repeats the handling used in onFailure.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap!!.remove(tag)
        }

        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx answer with no body is handled like a transport failure, with code "-1000".
            if (body == null) {
                val result = NetWorkResponse<Any>("-1000", getString2(R.string.a), status = NetWorkStatus.Failure)
                // Same stale-request guard as in onFailure, and for the same reason it precedes
                // every state write.
                if (seq != viewModel.requestSeq) return
                viewModel.isPreviewLoading.value = false
                val bean = result.data as PlanStressBean?
                if (result.isSuccess().not() || bean == null) {
                    val msg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                        result.msg ?: ""
                    } else {
                        getString2(Res.R.string.t3)
                    }
                    showShortAppText(msg)
                    return
                }

                // The beans and the seek bar points below keep the order of this sorted list.
                val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                viewModel.today.value = ServerDateStore.instance.serverDate
                val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                    .coerceAtLeast(0L)
                    .toInt()
                viewModel.originalEndDate = endDate
                viewModel.planDays = days
                viewModel.intensityBeans.addAll(intensities)
                viewModel.intensityPoints.clear()
                viewModel.intensityPoints.addAll(
                    intensities.map {
                        CustomSeekBarPoint(
                            position = (it.intensity - 1) / 3f,
                            value = it.intensity,
                            pointName = it.name.orEmpty(),
                            enabled = it.buildPlanPreview(days).canSubmit,
                        )
                    },
                )

                if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                    viewModel.callUpdatePreview(newView = true)
                    return
                } else {
                    viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                }
                viewModel.callUpdatePreview(newView = true)
            } else {
                // msg and code start empty and are filled only just before the bean conversion.
                // That lets the catch block tell a failure after the envelope parsed, which
                // reports the server's code and msg, from one before it, which falls back to
                // "-1001".
                var msg: String? = ""
                var code: String? = ""
                try {
                    // body.string() reads and closes the OkHttp body stream, so it can be read
                    // only once. bodyStr is therefore kept and parsed again below for extractData
                    // instead of reading the body a second time.
                    val bodyStr = body.string()
                    msg = ""
                    code = ""
                    val gson = Gson()
                    // Parsing into the raw NetWorkResponse class leaves data as Gson's generic
                    // tree values (maps, lists, numbers) rather than a PlanStressBean. The typed
                    // conversion happens further down.
                    val networkResponse = gson.fromJson(bodyStr, NetWorkResponse::class.java)
                    // The server date is saved before any code is checked, so every handling path
                    // below reads this response's date as today.
                    ServerDateStore.instance.setServerDate(networkResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::" + networkResponse.code)

                    // For code 1001 the session is cleared only when the caller asked for it, and
                    // the server msg goes through the shared handling. The return skips the badge
                    // and data steps.
                    if (networkResponse.code == "1001") {
                        if (clearLogin) {
                            Interfaces.userProvider.clearLogin()
                        }
                        val result = NetWorkResponse<Any>(
                            networkResponse.code,
                            networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate,
                        )
                        // clearLogin has already run above, so a stale 1001 response still clears
                        // the session even though nothing else is applied.
                        if (seq != viewModel.requestSeq) return
                        viewModel.isPreviewLoading.value = false
                        val bean = result.data as PlanStressBean?
                        if (result.isSuccess().not() || bean == null) {
                            val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                result.msg ?: ""
                            } else {
                                getString2(Res.R.string.t3)
                            }
                            showShortAppText(errMsg)
                            return
                        }

                        val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                        viewModel.today.value = ServerDateStore.instance.serverDate
                        val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                            .coerceAtLeast(0L)
                            .toInt()
                        viewModel.originalEndDate = endDate
                        viewModel.planDays = days
                        viewModel.intensityBeans.addAll(intensities)
                        viewModel.intensityPoints.clear()
                        viewModel.intensityPoints.addAll(
                            intensities.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(days).canSubmit,
                                )
                            },
                        )

                        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                            viewModel.callUpdatePreview(newView = true)
                            return
                        } else {
                            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                        }
                        viewModel.callUpdatePreview(newView = true)
                        return
                    } else if (networkResponse.code == "2007") {
                        // Code 2007 always logs out, whatever clearLogin says.
                        Interfaces.userProvider.logout()
                        val result = NetWorkResponse<Any>(
                            "2007",
                            networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate,
                        )
                        // The logout above has already happened even if this response is now
                        // discarded as stale.
                        if (seq != viewModel.requestSeq) return
                        viewModel.isPreviewLoading.value = false
                        val bean = result.data as PlanStressBean?
                        if (result.isSuccess().not() || bean == null) {
                            val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                result.msg ?: ""
                            } else {
                                getString2(Res.R.string.t3)
                            }
                            showShortAppText(errMsg)
                            return
                        }

                        val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                        viewModel.today.value = ServerDateStore.instance.serverDate
                        val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                            .coerceAtLeast(0L)
                            .toInt()
                        viewModel.originalEndDate = endDate
                        viewModel.planDays = days
                        viewModel.intensityBeans.addAll(intensities)
                        viewModel.intensityPoints.clear()
                        viewModel.intensityPoints.addAll(
                            intensities.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(days).canSubmit,
                                )
                            },
                        )

                        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                            viewModel.callUpdatePreview(newView = true)
                            return
                        } else {
                            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                        }
                        viewModel.callUpdatePreview(newView = true)
                        return
                    } else if ((networkResponse.code == "103" || networkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        val result = NetWorkResponse<Any>(
                            networkResponse.code,
                            networkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate,
                        )
                        // The handling is wrapped in run so its early exits use return@run and
                        // leave only this block. The clearLogin step after it therefore still runs
                        // on every path.
                        run {
                            if (seq != viewModel.requestSeq) return@run
                            viewModel.isPreviewLoading.value = false
                            val bean = result.data as PlanStressBean?
                            if (result.isSuccess().not() || bean == null) {
                                val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                    result.msg ?: ""
                                } else {
                                    getString2(Res.R.string.t3)
                                }
                                showShortAppText(errMsg)
                                return@run
                            }

                            val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                            viewModel.today.value = ServerDateStore.instance.serverDate
                            val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                            viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                                .coerceAtLeast(0L)
                                .toInt()
                            viewModel.originalEndDate = endDate
                            viewModel.planDays = days
                            viewModel.intensityBeans.addAll(intensities)
                            viewModel.intensityPoints.clear()
                            viewModel.intensityPoints.addAll(
                                intensities.map {
                                    CustomSeekBarPoint(
                                        position = (it.intensity - 1) / 3f,
                                        value = it.intensity,
                                        pointName = it.name.orEmpty(),
                                        enabled = it.buildPlanPreview(days).canSubmit,
                                    )
                                },
                            )

                            if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                                viewModel.callUpdatePreview(newView = true)
                                return@run
                            } else {
                                viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                            }
                            viewModel.callUpdatePreview(newView = true)
                        }
                        // Session is cleared even when the response belongs to an outdated request
                        if (clearLogin) {
                            Interfaces.userProvider.clearLogin()
                        }
                        return
                    }

                    // A badge list can arrive on any response. When extra has type "badge" and a
                    // non-empty list, the user's medal list is replaced wholesale and refreshed.
                    // This happens before the data checks, so it applies even when data is null.
                    val extra = networkResponse.extra
                    if (extra != null && extra.type == "badge" && extra.data.isNullOrEmpty().not()) {
                        Interfaces.userProvider.medals.clear()
                        Interfaces.userProvider.medals.addAll(extra.data!!)
                        Interfaces.userProvider.refreshMedals()
                    }

                    // A body without data keeps Success status but carries no bean. Whether a
                    // toast appears then rests on isSuccess() and on the message rule.
                    if (networkResponse.data == null) {
                        val result = NetWorkResponse<Any>(
                            networkResponse.code ?: "-1000",
                            networkResponse.msg ?: "",
                            status = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate,
                        )
                        // The stale guard comes after the medal update, so medals from an outdated
                        // request are still applied.
                        if (seq != viewModel.requestSeq) return
                        viewModel.isPreviewLoading.value = false
                        val bean = result.data as PlanStressBean?
                        if (result.isSuccess().not() || bean == null) {
                            val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                result.msg ?: ""
                            } else {
                                getString2(Res.R.string.t3)
                            }
                            showShortAppText(errMsg)
                            return
                        }

                        val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                        viewModel.today.value = ServerDateStore.instance.serverDate
                        val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                            .coerceAtLeast(0L)
                            .toInt()
                        viewModel.originalEndDate = endDate
                        viewModel.planDays = days
                        viewModel.intensityBeans.addAll(intensities)
                        viewModel.intensityPoints.clear()
                        viewModel.intensityPoints.addAll(
                            intensities.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(days).canSubmit,
                                )
                            },
                        )

                        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                            viewModel.callUpdatePreview(newView = true)
                            return
                        } else {
                            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                        }
                        viewModel.callUpdatePreview(newView = true)
                        return
                    }
                    // Set here, just before the conversion that can throw, so a failed conversion
                    // is reported with the server's code and msg.
                    msg = networkResponse.msg
                    code = networkResponse.code
                    val objectType = object : TypeToken<PlanStressBean>() {}.type
                    // The generic data tree is written back to JSON and read with a TypeToken to
                    // get a real PlanStressBean. The !! makes a null result throw, and the catch
                    // block turns that into a failure response.
                    val bean = gson.fromJson<Any>(gson.toJson(networkResponse.data), objectType)!!

                    if (extractData) {
                        // The raw body is parsed again to get the data field as sent. Objects and
                        // arrays are re-serialised, a primitive becomes its string value, and JSON
                        // null gives an empty string.
                        val jsonElement = JsonParser.parseString(bodyStr).asJsonObject.get("data")
                        val dataStr = when {
                            jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                            jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                            jsonElement.isJsonPrimitive -> jsonElement.asString
                            jsonElement.isJsonNull -> ""
                            else -> ""
                        }
                        // This result carries both the typed bean and the string form of data.
                        val result =
                            NetWorkResponse<Any>(
                                code = networkResponse.code ?: "-1000",
                                msg = networkResponse.msg ?: "",
                                data = bean,
                                stringData = dataStr,
                                status = NetWorkStatus.Success,
                                serverDate = networkResponse.serverDate,
                            )
                        // The stale check runs only after the bean conversion, so a stale response
                        // with bad data reaches the catch block, which has its own guard.
                        if (seq != viewModel.requestSeq) return
                        viewModel.isPreviewLoading.value = false
                        val stressBean = result.data as PlanStressBean?
                        if (result.isSuccess().not() || stressBean == null) {
                            val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                result.msg ?: ""
                            } else {
                                getString2(Res.R.string.t3)
                            }
                            showShortAppText(errMsg)
                            return
                        }

                        val intensities = (stressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                        viewModel.today.value = ServerDateStore.instance.serverDate
                        val days = stressBean.countDays(viewModel.today.value.orEmpty(), endDate)
                        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                            .coerceAtLeast(0L)
                            .toInt()
                        viewModel.originalEndDate = endDate
                        viewModel.planDays = days
                        viewModel.intensityBeans.addAll(intensities)
                        viewModel.intensityPoints.clear()
                        viewModel.intensityPoints.addAll(
                            intensities.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(days).canSubmit,
                                )
                            },
                        )

                        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                            viewModel.callUpdatePreview(newView = true)
                            return
                        } else {
                            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                        }
                        viewModel.callUpdatePreview(newView = true)
                        return
                    } else {
                        // Without extractData, only the typed bean is attached.
                        val result = NetWorkResponse<Any>(
                            networkResponse.code ?: "-1000",
                            networkResponse.msg ?: "",
                            bean,
                            status = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate,
                        )
                        if (seq != viewModel.requestSeq) return
                        viewModel.isPreviewLoading.value = false
                        val stressBean = result.data as PlanStressBean?
                        if (result.isSuccess().not() || stressBean == null) {
                            val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                                result.msg ?: ""
                            } else {
                                getString2(Res.R.string.t3)
                            }
                            showShortAppText(errMsg)
                            return
                        }

                        // Of all the results built in this class, only this branch and the
                        // extractData branch pass a converted bean. Every other result goes
                        // through the toast path unless its data is set elsewhere.
                        val intensities = (stressBean.intensities ?: emptyList()).sortedBy { it.intensity }
                        viewModel.today.value = ServerDateStore.instance.serverDate
                        val days = stressBean.countDays(viewModel.today.value.orEmpty(), endDate)
                        viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                            .coerceAtLeast(0L)
                            .toInt()
                        viewModel.originalEndDate = endDate
                        viewModel.planDays = days
                        viewModel.intensityBeans.addAll(intensities)
                        viewModel.intensityPoints.clear()
                        viewModel.intensityPoints.addAll(
                            intensities.map {
                                CustomSeekBarPoint(
                                    position = (it.intensity - 1) / 3f,
                                    value = it.intensity,
                                    pointName = it.name.orEmpty(),
                                    enabled = it.buildPlanPreview(days).canSubmit,
                                )
                            },
                        )

                        if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                            viewModel.callUpdatePreview(newView = true)
                            return
                        } else {
                            viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                        }
                        viewModel.callUpdatePreview(newView = true)
                        return
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // If the exception came before code and msg were set, both are empty, so
                    // errCode becomes "-1001" and errMsg the generic string. Once they are set,
                    // the server's values are kept unless they are null or empty.
                    val errCode = code.orEmpty().ifEmpty { "-1001" }
                    val errMsg = msg.orEmpty().ifEmpty { getString2(R.string.a) }
                    val result = NetWorkResponse<Any>(errCode, errMsg, status = NetWorkStatus.Failure)
                    // The stale guard applies here too, so an exception from an outdated request
                    // shows no toast.
                    if (seq != viewModel.requestSeq) return
                    viewModel.isPreviewLoading.value = false
                    val bean = result.data as PlanStressBean?
                    if (result.isSuccess().not() || bean == null) {
                        val errText = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                            result.msg ?: ""
                        } else {
                            getString2(Res.R.string.t3)
                        }
                        showShortAppText(errText)
                        return
                    }

                    val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
                    // today is read after setServerDate may have run in the try, so it reflects
                    // the parsed body whenever parsing got that far.
                    viewModel.today.value = ServerDateStore.instance.serverDate
                    val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
                    viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                        .coerceAtLeast(0L)
                        .toInt()
                    viewModel.originalEndDate = endDate
                    viewModel.planDays = days
                    viewModel.intensityBeans.addAll(intensities)
                    viewModel.intensityPoints.clear()
                    viewModel.intensityPoints.addAll(
                        intensities.map {
                            CustomSeekBarPoint(
                                position = (it.intensity - 1) / 3f,
                                value = it.intensity,
                                pointName = it.name.orEmpty(),
                                enabled = it.buildPlanPreview(days).canSubmit,
                            )
                        },
                    )

                    if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                        viewModel.callUpdatePreview(newView = true)
                        return
                    } else {
                        viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
                    }
                    viewModel.callUpdatePreview(newView = true)
                }
            }
        } else {
            // For a non-2xx answer the HTTP status, such as 500, becomes the code string and the
            // status line's message becomes msg. The error body is never read.
            val result = NetWorkResponse<Any>(response.code().toString(), response.message() ?: "", status = NetWorkStatus.Failure)
            // Stale-request guard for HTTP errors. An outdated request's error shows no toast and
            // leaves isPreviewLoading alone.
            if (seq != viewModel.requestSeq) return
            viewModel.isPreviewLoading.value = false
            val bean = result.data as PlanStressBean?
            if (result.isSuccess().not() || bean == null) {
                val errMsg = if (result.isSuccess().not() && result.msg.isNullOrBlank().not()) {
                    result.msg ?: ""
                } else {
                    getString2(Res.R.string.t3)
                }
                showShortAppText(errMsg)
                return
            }

            // The same rebuild as in every other branch runs here only if the result unexpectedly
            // carries a bean.
            val intensities = (bean.intensities ?: emptyList()).sortedBy { it.intensity }
            viewModel.today.value = ServerDateStore.instance.serverDate
            val days = bean.countDays(viewModel.today.value.orEmpty(), endDate)
            viewModel.answeredCount.intValue = (ChronoUnit.DAYS.between(LocalDate.parse(viewModel.today.value.orEmpty()), LocalDate.parse(endDate)) + 1L)
                .coerceAtLeast(0L)
                .toInt()
            viewModel.originalEndDate = endDate
            viewModel.planDays = days
            viewModel.intensityBeans.addAll(intensities)
            viewModel.intensityPoints.clear()
            viewModel.intensityPoints.addAll(
                intensities.map {
                    CustomSeekBarPoint(
                        position = (it.intensity - 1) / 3f,
                        value = it.intensity,
                        pointName = it.name.orEmpty(),
                        enabled = it.buildPlanPreview(days).canSubmit,
                    )
                },
            )

            if (viewModel.intensityPoints.any { it.value == viewModel.intensity.intValue && it.enabled }) {
                viewModel.callUpdatePreview(newView = true)
                return
            } else {
                viewModel.intensity.intValue = viewModel.intensityPoints.firstOrNull { it.enabled }?.value ?: viewModel.intensity.intValue
            }
            // On every path that had a bean, the preview is rebuilt with newView = true, whether
            // or not the intensity changed.
            viewModel.callUpdatePreview(newView = true)
        }
    }
}
