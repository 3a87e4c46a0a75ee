/*
 * Handles the reply to a start-plan request from the create view model. It parses the body into a
 * NetWorkResponse of ExamVocabExistingPlanBean, applies session side effects for some codes, and
 * then reports a single outcome. Every exit path first removes requestKey from
 * RetrofitUtil.callMap. It then drops the result if requestCount no longer matches
 * viewModel.planRequestCount. A current result clears isStartingPlan and does one of three things:
 * it shows a toast that a plan exists, sets creatingPlanState to true, or shows the message,
 * falling back to request_failed when the message is blank.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.ket.ExamVocabExistingPlanBean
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
 * clearSession decides whether codes 1001, 103 and 105 log the user out. extractData decides
 * whether the raw data JSON is also kept as stringData. requestCount is the value captured for
 * this request and is compared with the view model to detect stale replies.
 */
class StartPlanCallback(
    private val requestKey: String,
    private val clearSession: Boolean,
    private val extractData: Boolean,
    private val requestCount: Int,
    private val viewModel: KetReviewPlanCreateViewModel,
) : Callback<ResponseBody> {
    override fun onFailure(
        call: Call<ResponseBody>,
        t: Throwable
    ) {
        // The entry is removed before the stale check, so even a dropped reply frees its slot in
        // the call map.
        RetrofitUtil.callMap?.remove(key = requestKey)
        val netWorkResponse: NetWorkResponse<ExamVocabExistingPlanBean?> = NetWorkResponse(
            code = "-1000",
            msg = getString2(R.string.network_error),
            netWorkStatus = NetWorkStatus.Failure
        )
        // A reply that is no longer current returns here and leaves isStartingPlan as it is.
        if (requestCount != viewModel.planRequestCount) return
        viewModel.isStartingPlan = false
        val existingPlan = netWorkResponse.data
        if (netWorkResponse.isSuccess() && existingPlan != null) {
            if (existingPlan.exists) {
                showShortAppText(getString2(Res.R.string.plan_already_exists))
            } else {
                viewModel.creatingPlanState.value = true
            }
            return
        }
        showShortAppText(netWorkResponse.msg.ifBlank { getString2(Res.R.string.request_failed) })
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        RetrofitUtil.callMap?.remove(key = requestKey)
        if (response.isSuccessful) {
            // run is inline, so a return inside this block exits onResponse itself. A null body
            // skips the block and leaves netWorkResponse null.
            val netWorkResponse: NetWorkResponse<ExamVocabExistingPlanBean?>? = response.body()?.run {
                // These are filled just before the data conversion, so a failure there keeps the
                // server's code and message in the catch block instead of -1001.
                var originalMsg = ""
                var originalCode = ""
                try {
                    val resJson: String = string()
                    // Parsing with the raw class leaves data untyped. It is converted to the bean
                    // further down.
                    val response = Gson().fromJson(resJson, NetWorkResponse::class.java)
                    // The server date is stored for every reply that parses, before any branch on
                    // the code.
                    ServerDateStore.setServerDate(response.serverDate)
                    Logger.error("-----","---tag:::"+requestKey+"---code::::"+response.code)
                    when {
                        // Code 1001 logs out here, during parsing, so the logout happens even when
                        // the reply later turns out to be stale.
                        response.code == "1001" -> {
                            if (clearSession) Interfaces.userProvider.logout()
                            NetWorkResponse<ExamVocabExistingPlanBean?>(
                                code = response.code,
                                msg = response.msg ?: "",
                                data = null,
                                netWorkStatus = NetWorkStatus.Failure,
                                serverDate = response.serverDate
                            )
                        }

                        (response.code == "103" || response.code == "105") && requestKey != "api/app/v1/user/signIn" -> {
                            // These codes do not fall through to the shared reporting below. The
                            // outcome is reported here and the block then returns from onResponse,
                            // and the logout runs even for a stale reply. A sign-in request with
                            // these codes skips this branch and ends up in the else branch.
                            val tempResponse = NetWorkResponse<ExamVocabExistingPlanBean?>(
                                code = response.code,
                                msg = response.msg ?: "",
                                data = null,
                                netWorkStatus = NetWorkStatus.Failure,
                                serverDate = response.serverDate
                            )
                            // The result is reported before the session is cleared
                            if (requestCount == viewModel.planRequestCount) {
                                viewModel.isStartingPlan = false
                                val existingPlan = tempResponse.data
                                // data is null in tempResponse, so this branch is never taken and
                                // the message toast below always runs.
                                if (tempResponse.isSuccess() && existingPlan != null) {
                                    if (existingPlan.exists) {
                                        showShortAppText(getString2(Res.R.string.plan_already_exists))
                                    } else {
                                        viewModel.creatingPlanState.value = true
                                    }
                                } else {
                                    showShortAppText(tempResponse.msg.ifBlank { getString2(Res.R.string.request_failed) })
                                }
                            }
                            if (clearSession) Interfaces.userProvider.logout()
                            return
                        }

                        response.code == "2007" -> {
                            // Code 2007 tells the user provider that the child is invalid and
                            // yields a failure, without any logout.
                            Interfaces.userProvider.onChildInvalid()
                            NetWorkResponse<ExamVocabExistingPlanBean?>(
                                code = "2007",
                                msg = response.msg ?: "",
                                data = null,
                                netWorkStatus = NetWorkStatus.Failure,
                                serverDate = response.serverDate
                            )
                        }

                        else -> {
                            // A badge extra with a non-empty list replaces the stored medals as a
                            // whole rather than merging them, then calls onMedalsUpdated.
                            if (response.extra?.type == "badge" && !(response.extra?.data.isNullOrEmpty())) {
                                Interfaces.userProvider.medalList.clear()
                                Interfaces.userProvider.medalList
                                    .addAll(response.extra?.data!!)
                                Interfaces.userProvider.onMedalsUpdated()
                            }
                            if (response.data != null) {
                                originalMsg = response.msg
                                originalCode = response.code
                                // Serializing the untyped data back to JSON and parsing it with
                                // the bean's TypeToken turns it into an ExamVocabExistingPlanBean.
                                // The !! throws if Gson yields null, and the catch turns that into
                                // a Failure.
                                val type =
                                    object : TypeToken<ExamVocabExistingPlanBean?>() {}.type
                                val token =
                                    Gson().fromJson<ExamVocabExistingPlanBean?>(
                                        Gson().toJson(
                                            response.data
                                        ), type
                                    )!!
                                if (extractData) {
                                    // Keep the raw "data" JSON next to the parsed bean
                                    val json = JsonParser.parseString(resJson).asJsonObject.get("data")
                                    // Objects and arrays are serialized again, a primitive such as
                                    // 5 becomes "5", and a JSON null becomes an empty string.
                                    val dataJson = when {
                                        json.isJsonObject -> Gson().toJson(json.asJsonObject)
                                        json.isJsonArray -> Gson().toJson(json.asJsonArray)
                                        json.isJsonPrimitive -> json.asString
                                        json.isJsonNull -> ""
                                        else -> ""
                                    }
                                    NetWorkResponse<ExamVocabExistingPlanBean?>(
                                        code = response.code ?: "-1000",
                                        msg = response.msg ?: "",
                                        data = token,
                                        stringData = dataJson,
                                        netWorkStatus = NetWorkStatus.Success,
                                        serverDate = response.serverDate
                                    )
                                } else {
                                    NetWorkResponse<ExamVocabExistingPlanBean?>(
                                        code = response.code ?: "-1000",
                                        msg = response.msg ?: "",
                                        data = token,
                                        netWorkStatus = NetWorkStatus.Success,
                                        serverDate = response.serverDate
                                    )
                                }
                            } else {
                                // A reply without data still counts as Success. With null data,
                                // though, the shared reporting below shows the message toast
                                // rather than the plan outcome.
                                NetWorkResponse<ExamVocabExistingPlanBean?>(
                                    code = (response.code
                                        ?: "-1000"),
                                    msg = response.msg ?: "",
                                    data = null,
                                    netWorkStatus = NetWorkStatus.Success,
                                    serverDate = response.serverDate
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading the body, parsing or converting lands here as a
                    // Failure. The code is -1001 and the message is network_error unless the
                    // original values were already captured.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    NetWorkResponse<ExamVocabExistingPlanBean?>(
                        code = if (originalCode.isEmpty()) "-1001" else originalCode,
                        msg = if (originalMsg.isEmpty()) getString2(R.string.network_error) else originalMsg,
                        netWorkStatus = NetWorkStatus.Failure
                    )
                }
            }
            // Reached only when the body is null, and reported as a -1000 network error.
            if (netWorkResponse == null) {
                val failureResponse: NetWorkResponse<ExamVocabExistingPlanBean?> = NetWorkResponse(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    netWorkStatus = NetWorkStatus.Failure
                )
                if (requestCount != viewModel.planRequestCount) return
                viewModel.isStartingPlan = false
                val existingPlan = failureResponse.data
                if (failureResponse.isSuccess() && existingPlan != null) {
                    if (existingPlan.exists) {
                        showShortAppText(getString2(Res.R.string.plan_already_exists))
                    } else {
                        viewModel.creatingPlanState.value = true
                    }
                    return
                }
                showShortAppText(failureResponse.msg.ifBlank { getString2(Res.R.string.request_failed) })
                return
            }
            // Shared reporting for a parsed reply. Within it, only a success with non-null data
            // reaches the plan-exists or creatingPlanState branch.
            if (requestCount != viewModel.planRequestCount) return
            viewModel.isStartingPlan = false
            val existingPlan = netWorkResponse.data
            if (netWorkResponse.isSuccess() && existingPlan != null) {
                if (existingPlan.exists) {
                    showShortAppText(getString2(Res.R.string.plan_already_exists))
                } else {
                    viewModel.creatingPlanState.value = true
                }
                return
            }
            showShortAppText(netWorkResponse.msg.ifBlank { getString2(Res.R.string.request_failed) })
            return
        }
        // A non-2xx HTTP reply uses the status as the code, so 404 becomes "404", and uses the
        // HTTP reason phrase as the message.
        val failureResponse: NetWorkResponse<ExamVocabExistingPlanBean?> = NetWorkResponse(
            code = response.code().toString(),
            msg = response.message() ?: "",
            netWorkStatus = NetWorkStatus.Failure
        )
        if (requestCount != viewModel.planRequestCount) return
        viewModel.isStartingPlan = false
        val existingPlan = failureResponse.data
        if (failureResponse.isSuccess() && existingPlan != null) {
            if (existingPlan.exists) {
                showShortAppText(getString2(Res.R.string.plan_already_exists))
            } else {
                viewModel.creatingPlanState.value = true
            }
            return
        }
        showShortAppText(failureResponse.msg.ifBlank { getString2(Res.R.string.request_failed) })
    }
}
