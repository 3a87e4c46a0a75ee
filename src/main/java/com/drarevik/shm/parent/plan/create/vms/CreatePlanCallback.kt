/*
 * Handles the result of a plan-creation call made with Retrofit and turns it into a
 * PendingCreateResult and a step change on ErrAndWeaksPlanCreateViewModel. Every path first drops
 * the call's tag from RetrofitUtil.callMap, then builds a NetWorkResponse and hands its stringData
 * and isSuccess, together with the request's type and requestId, to assignPendingResult. It then
 * shows the message as a toast when the response is not a success and the message is not blank.
 * Last, it sets currentStep to 2 on success or 3 otherwise. Server codes 1001, 103/105 and 2007
 * end the flow early with side effects on the user provider, while badge extras refresh the shared
 * medal list.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.Gson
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
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance serves one request. The tag is the key in RetrofitUtil.callMap and is also compared
 * against the sign-in path. hideLoading gates the redirect to login, and rawData chooses whether
 * the untouched "data" JSON text is passed on as stringData.
 */
internal class CreatePlanCallback(
    private val tag: String,
    private val hideLoading: Boolean,
    private val rawData: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest,
) : Callback<ResponseBody> {

    /**
     * A transport failure, such as no connection or a timeout, always ends as a failure with code
     * "-1000" and the generic network-error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed first on every path, so callMap no longer tracks a call once its
        // callback has run.
        RetrofitUtil.callMap?.remove(tag)
        val response = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure,
        )
        // The same publish, toast and step sequence is repeated on every path, so changing the
        // result contract means editing each copy.
        ErrAndWeaksPlanCreateViewModel.assignPendingResult(
            viewModel,
            PendingCreateResult(
                taskType = request.type,
                requestId = request.requestId,
                stringData = response.stringData,
                isSuccess = response.isSuccess,
            ),
        )
        if (!response.isSuccess && !response.msg.isBlank()) {
            showShortAppText(response.msg)
        }
        // Step 2 is the success step and 3 the failure step; all exits of this callback end by
        // writing one of the two.
        viewModel.currentStep.intValue = if (response.isSuccess) 2 else 3
    }

    /**
     * This covers HTTP 2xx responses, which are parsed as a NetWorkResponse envelope and branched
     * on its code, and non-2xx responses, which are reported with the HTTP status.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        if (response.isSuccessful) {
            val raw = response.body()

            // A 2xx response with no body is reported exactly like a transport failure, with code
            // "-1000".
            if (raw == null) {
                val resp = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure,
                )
                ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                    viewModel,
                    PendingCreateResult(
                        taskType = request.type,
                        requestId = request.requestId,
                        stringData = resp.stringData,
                        isSuccess = resp.isSuccess,
                    ),
                )
                if (!resp.isSuccess && !resp.msg.isBlank()) {
                    showShortAppText(resp.msg)
                }
                viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                return
            } else {
                // serverMsg and serverCode stay empty until r.data is found non-null. If a later
                // step throws, the catch block reports the server's code and message instead of
                // "-1001" and the generic network error.
                var serverMsg = ""
                var serverCode = ""
                try {
                    // The body stream can be read only once, so its text is kept in str and reused
                    // below when the raw "data" element is needed.
                    val str = raw.string()
                    val gson = Gson()
                    // The server date is stored before any code check, so even 1001, 103/105 and
                    // 2007 responses update it.
                    val r = gson.fromJson(str, NetWorkResponse::class.java)

                    // Set server date
                    ServerDateStore.setServerDate(r.serverDate)

                    Logger.error("-----", "---tag:::$tag---code::::${r.code}")

                    // For code 1001 the login redirect happens before the result is published, and
                    // only when hideLoading is true.
                    if (r.code == "1001") {
                        if (hideLoading) {
                            Interfaces.getUserProvider().toLogin()
                        }
                        val resp = NetWorkResponse(
                            code = r.code,
                            msg = r.msg ?: "",
                            data = null,
                            serverDate = r.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                        ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                            viewModel,
                            PendingCreateResult(
                                taskType = request.type,
                                requestId = request.requestId,
                                stringData = resp.stringData,
                                isSuccess = resp.isSuccess,
                            ),
                        )
                        if (!resp.isSuccess && !resp.msg.isBlank()) {
                            showShortAppText(resp.msg)
                        }
                        viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        return
                    } else if ((r.code == "103" || r.code == "105") && tag != "api/app/v1/user/signIn") {
                        // Codes 103 and 105 are treated as a session failure except for the
                        // sign-in tag, whose 103/105 responses fall through to the normal data
                        // handling below.
                        val resp = NetWorkResponse(
                            code = r.code,
                            msg = r.msg ?: "",
                            data = null,
                            serverDate = r.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                        ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                            viewModel,
                            PendingCreateResult(
                                taskType = request.type,
                                requestId = request.requestId,
                                stringData = resp.stringData,
                                isSuccess = resp.isSuccess,
                            ),
                        )
                        if (!resp.isSuccess && !resp.msg.isBlank()) {
                            showShortAppText(resp.msg)
                        }
                        viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        // Unlike the 1001 branch, here the login redirect comes after the result
                        // and step are published.
                        if (hideLoading) {
                            Interfaces.getUserProvider().toLogin()
                        }
                        return
                    } else if (r.code == "2007") {
                        // The user provider's 2007 handler runs before the failure is published,
                        // and the code is written as the literal "2007".
                        Interfaces.getUserProvider().handleCode2007()
                        val resp = NetWorkResponse(
                            code = "2007",
                            msg = r.msg ?: "",
                            data = null,
                            serverDate = r.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                        ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                            viewModel,
                            PendingCreateResult(
                                taskType = request.type,
                                requestId = request.requestId,
                                stringData = resp.stringData,
                                isSuccess = resp.isSuccess,
                            ),
                        )
                        if (!resp.isSuccess && !resp.msg.isBlank()) {
                            showShortAppText(resp.msg)
                        }
                        viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        return
                    }

                    // A "badge" extra with a non-empty list replaces the user provider's medal
                    // list. This happens on every response that passes the checks above, whatever
                    // its code or data.
                    if (r.extra != null && r.extra!!.type == "badge") {
                        // Add medal
                        val medals = r.extra!!.data
                        if (medals != null && !medals.isNullOrEmpty())
                        {
                            val userProvider = Interfaces.getUserProvider()
                            // Clearing before addAll makes the list hold only this response's
                            // medals, and onMedalsUpdated is called only after the list is
                            // complete.
                            userProvider.medalList.clear()
                            userProvider.medalList.addAll(r.extra!!.data!!)

                            userProvider.onMedalsUpdated()
                        }
                    }

                    // Once data is known to be non-null, the server's code and message are kept so
                    // that a later exception reports them in the catch block.
                    if (r.data != null) {
                        serverMsg = r.msg
                        serverCode = r.code

                        val type = object : TypeToken<Any>() {}.type
                        // Round-tripping through JSON with a TypeToken of Any turns data into
                        // Gson's generic values. For example, {"id":5} becomes a map holding id as
                        // the double 5.0.
                        val data = gson.fromJson<Any>(gson.toJson(r.data), type)

                        if (rawData) {
                            // The original text is parsed again so the "data" element keeps its
                            // exact JSON form. Objects and arrays are written back as JSON text, a
                            // primitive such as "abc" becomes abc without quotes, and JSON null
                            // becomes "".
                            val dataJson = JsonParser.parseString(str).asJsonObject.get("data")
                            val rawDataStr = when {
                                dataJson.isJsonObject -> Gson().toJson(dataJson.asJsonObject)
                                dataJson.isJsonArray -> Gson().toJson(dataJson.asJsonArray)
                                dataJson.isJsonPrimitive -> dataJson.asString
                                dataJson.isJsonNull -> ""
                                else -> ""
                            }
                            // Status is Success whenever data is present, whatever non-special
                            // code the server sent; a missing code falls back to "-1000".
                            val resp = NetWorkResponse(
                                code = r.code ?: "-1000",
                                msg = r.msg ?: "",
                                data = data,
                                stringData = rawDataStr,
                                serverDate = r.serverDate,
                                status = NetWorkStatus.Success,
                            )
                            ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                                viewModel,
                                PendingCreateResult(
                                    taskType = request.type,
                                    requestId = request.requestId,
                                    stringData = resp.stringData,
                                    isSuccess = resp.isSuccess,
                                ),
                            )
                            if (!resp.isSuccess && !resp.msg.isBlank()) {
                                showShortAppText(resp.msg)
                            }
                            viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        } else {
                            val resp = NetWorkResponse(
                                code = r.code ?: "-1000",
                                msg = r.msg ?: "",
                                data = data,
                                serverDate = r.serverDate,
                                status = NetWorkStatus.Success,
                            )
                            ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                                viewModel,
                                PendingCreateResult(
                                    taskType = request.type,
                                    requestId = request.requestId,
                                    stringData = resp.stringData,
                                    isSuccess = resp.isSuccess,
                                ),
                            )
                            if (!resp.isSuccess && !resp.msg.isBlank()) {
                                showShortAppText(resp.msg)
                            }
                            viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        }
                        return
                    } else {
                        // An envelope without data is still built with Success status, so the step
                        // can become 2 even though nothing is passed as data.
                        val resp = NetWorkResponse(
                            code = r.code ?: "-1000",
                            msg = r.msg ?: "",
                            data = null,
                            serverDate = r.serverDate,
                            status = NetWorkStatus.Success,
                        )
                        ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                            viewModel,
                            PendingCreateResult(
                                taskType = request.type,
                                requestId = request.requestId,
                                stringData = resp.stringData,
                                isSuccess = resp.isSuccess,
                            ),
                        )
                        if (!resp.isSuccess && !resp.msg.isBlank()) {
                            showShortAppText(resp.msg)
                        }
                        viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                        return
                    }
                } catch (e: Exception) {
                    // Any exception while reading or parsing the body lands here. The published
                    // code and message are the server's if data had already been seen, otherwise
                    // "-1001" and the generic network error.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val resp = NetWorkResponse<Any>(
                        code = serverCode.ifEmpty { "-1001" },
                        msg = serverMsg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure,
                    )
                    ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                        viewModel,
                        PendingCreateResult(
                            taskType = request.type,
                            requestId = request.requestId,
                            stringData = resp.stringData,
                            isSuccess = resp.isSuccess,
                        ),
                    )
                    if (!resp.isSuccess && !resp.msg.isBlank()) {
                        showShortAppText(resp.msg)
                    }
                    viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
                    return
                }
            }
        } else {
            // A non-2xx status is reported with the HTTP code as text; for example, a 404 gives
            // code "404" and the HTTP reason phrase as the message.
            val resp = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure,
            )
            ErrAndWeaksPlanCreateViewModel.assignPendingResult(
                viewModel,
                PendingCreateResult(
                    taskType = request.type,
                    requestId = request.requestId,
                    stringData = resp.stringData,
                    isSuccess = resp.isSuccess,
                ),
            )
            if (!resp.isSuccess && !resp.msg.isBlank()) {
                showShortAppText(resp.msg)
            }
            viewModel.currentStep.intValue = if (resp.isSuccess) 2 else 3
            return
        }
    }
}
