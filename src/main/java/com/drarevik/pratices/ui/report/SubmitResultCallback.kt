/*
 * Turns the raw Retrofit reply to a practice-result submission into a NetWorkResponse<ResultResp>
 * and sends every outcome through handleResult, which updates the view model. onResponse and
 * onFailure both first drop the request's entry from RetrofitUtil.callMap. They then build a
 * failure or success result, and some envelope codes touch the user session or medals before that
 * result is delivered. handleResult passes successes through the view model's completion gate, so
 * a completed plan shows its dialog before continueSuccessfulSubmission runs. Failures clear the
 * submitting flag and then either refresh the practice or show an error.
 */
package com.drarevik.pratices.ui.report

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.base.util.SPParamsUtil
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
 * 提交练习结果的 Retrofit 回调。
 */
class SubmitResultCallback(
    private val requestTag: String,
    private val hideLoadingOnResult: Boolean,
    private val parseDataElement: Boolean,
    private val viewModel: PracticeReportViewModel,
    private val showErrorOnFailure: Boolean,
) : Callback<ResponseBody> {

    /**
     * Checks run in order: HTTP status, then a missing body, then the JSON envelope's code. Each
     * early branch returns right after its handleResult call.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removing the tag first means callMap no longer holds this call, whichever branch
        // follows.
        RetrofitUtil.callMap?.remove(requestTag)
        if (!response.isSuccessful) {
            // A non-2xx reply carries the HTTP status as the code, so a 500 becomes code "500"
            // with the status message, or an empty msg when the message is null.
            val netWorkResponse = NetWorkResponse<ResultResp>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                failure = NetWorkStatus.Failure
            )
            handleResult(netWorkResponse)
            return
        }
        val body = response.body()
        if (body == null) {
            val netWorkResponse = NetWorkResponse<ResultResp>(
                code = "-1000",
                msg = R.string.network_error.getString2(),
                failure = NetWorkStatus.Failure
            )
            handleResult(netWorkResponse)
            return
        }

        // msg and code are filled only once data is present. If a later step throws, the catch
        // block can still report the server's code and message; otherwise it falls back to "-1001"
        // and the generic network error text.
        var msg = ""
        var code = ""
        try {
            // string() consumes the body, so the text is kept in jsonString for the second parse
            // when parseDataElement is set.
            val jsonString = body.string()
            val gson = Gson()
            val netWorkResponse = gson.fromJson(jsonString, NetWorkResponse::class.java)
            // Every parsed envelope updates the stored server date before any code is checked.
            ServerDateStore.setServerDate(netWorkResponse.serverDate)
            Logger.error("-----", "---tag:::" + requestTag + "---code::::" + netWorkResponse.code)
            // For code "1001" the session is cleared only when hideLoadingOnResult is true, and a
            // failure without data is delivered.
            if (netWorkResponse.code == "1001") {
                if (hideLoadingOnResult) {
                    Interfaces.userProvider.clearSession()
                }
                handleResult(
                    NetWorkResponse<ResultResp>(
                        code = netWorkResponse.code,
                        msg = netWorkResponse.msg ?: "",
                        data = null,
                        failure = NetWorkStatus.Failure,
                        serverTime = netWorkResponse.serverDate
                    )
                )
            } else {
                // Codes "103" and "105" become failures except for the sign-in tag, where they
                // fall through to the normal handling below. Here handleResult runs before the
                // session is cleared.
                if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && requestTag != "api/app/v1/user/signIn") {
                    handleResult(
                        NetWorkResponse<ResultResp>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            failure = NetWorkStatus.Failure,
                            serverTime = netWorkResponse.serverDate
                        )
                    )
                    if (hideLoadingOnResult) {
                        Interfaces.userProvider.clearSession()
                    }
                    return
                }
                // Code "2007" always calls onForceLogout before reporting the failure.
                if (netWorkResponse.code == "2007") {
                    Interfaces.userProvider.onForceLogout()
                    handleResult(
                        NetWorkResponse<ResultResp>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            failure = NetWorkStatus.Failure,
                            serverTime = netWorkResponse.serverDate
                        )
                    )
                    return
                }
                // A non-empty badge list in extra replaces the stored medals wholesale and calls
                // refreshMedals; an empty or missing list leaves the medals unchanged. This runs
                // for every code that reaches this point.
                if (netWorkResponse.extra != null && netWorkResponse.extra!!.type == "badge" && netWorkResponse.extra!!.data != null && netWorkResponse.extra!!.data!!.isNotEmpty()) {
                    Interfaces.userProvider.medals.clear()
                    Interfaces.userProvider.medals.addAll(netWorkResponse.extra!!.data!!)
                    Interfaces.userProvider.refreshMedals()
                }
                if (netWorkResponse.data != null) {
                    msg = netWorkResponse.msg
                    code = netWorkResponse.code
                    // The first parse used the raw NetWorkResponse class, so data is serialized
                    // back to JSON and parsed again with a TypeToken to obtain a typed ResultResp.
                    val typeToken = object : TypeToken<ResultResp>() {}
                    val data: ResultResp = gson.fromJson(gson.toJson(netWorkResponse.data), typeToken.type)
                    if (parseDataElement) {
                        // The raw "data" element is also kept as a string in dataNew. Objects and
                        // arrays are re-serialized, a primitive gives its own text (a number 5
                        // becomes "5"), and JSON null leaves it empty.
                        val mJsonObject = JsonParser.parseString(jsonString).asJsonObject
                        var dataJsonString = ""
                        val dataE = mJsonObject.get("data")
                        when {
                            dataE.isJsonObject -> {
                                dataJsonString = Gson().toJson(dataE.asJsonObject)
                            }
                            dataE.isJsonArray -> {
                                dataJsonString = Gson().toJson(dataE.asJsonArray)
                            }
                            dataE.isJsonPrimitive -> {
                                dataJsonString = dataE.asString
                            }
                            dataE.isJsonNull -> {
                            }
                        }
                        handleResult(
                            NetWorkResponse<ResultResp>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                data = data,
                                stringData = dataJsonString,
                                failure = NetWorkStatus.Success,
                                serverTime = netWorkResponse.serverDate
                            )
                        )
                    } else {
                        handleResult(
                            NetWorkResponse<ResultResp>(
                                code = netWorkResponse.code ?: "-1000",
                                msg = netWorkResponse.msg ?: "",
                                data = data,
                                failure = NetWorkStatus.Success,
                                serverTime = netWorkResponse.serverDate
                            )
                        )
                    }
                } else {
                    // Without data the result is still marked Success with null data, so the
                    // completion gate receives null and does not defer.
                    handleResult(
                        NetWorkResponse<ResultResp>(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            failure = NetWorkStatus.Success,
                            serverTime = netWorkResponse.serverDate
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while parsing or inside the branches above ends here and is
            // reported as a failure.
            Logger.error("RetrofitUtil", e.message ?: "")
            handleResult(
                NetWorkResponse<ResultResp>(
                    code = code.ifEmpty { "-1001" },
                    msg = msg.ifEmpty { R.string.network_error.getString2() },
                    failure = NetWorkStatus.Failure
                )
            )
        }
    }

    /**
     * A call that produced no usable response reports code "-1000" with the generic network error
     * text, the same as an empty body.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(requestTag)
        handleResult(
            NetWorkResponse<ResultResp>(
                code = "-1000",
                msg = R.string.network_error.getString2(),
                failure = NetWorkStatus.Failure
            )
        )
    }

    private fun handleResult(result: NetWorkResponse<ResultResp>) {
        if (result.isSuccess()) {
            // 计划已完成时先展示完成状态，后续操作交由完成门控延后执行
            if (viewModel.completionGate.deferCompletion(result.data, SubmitResultApplier(viewModel, result, showErrorOnFailure))) {
                viewModel.manualSubmit.value = false
                viewModel.showRetryDialog.value = true
            }
            return
        }
        // Every failure hides the loading dialog here and ends by clearing the submitting flag.
        viewModel.manualSubmit.value = false
        // Code "6002" saves submitParams under the user id for the CHINESE category and refreshes
        // the practice instead of showing the failure flag.
        if (result.code == "6002") {
            if (viewModel.categoryId == CategoryType.CHINESE.value) {
                SPParamsUtil.saveParams(Interfaces.userProvider.userId.value, viewModel.submitParams)
            }
            viewModel.refreshPractice()
        } else if (showErrorOnFailure) {
            viewModel.dialogVisible.value = true
        }
        viewModel.submitting = false
    }
}
