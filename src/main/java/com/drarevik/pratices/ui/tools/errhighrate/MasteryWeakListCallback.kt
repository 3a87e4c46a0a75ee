/*
 * Handles the reply to one Retrofit call registered under tag and forwards a single result per
 * call to ErrHighRateAndWeakViewModel.forwardResult, passing the request's type and requestId.
 * Unlike the nested form, non-2xx replies and missing bodies are rejected by early returns before
 * any parsing. A readable body is decoded into a NetWorkResponse envelope whose code can log the
 * user out, mark the token expired or update the shared medal list. Only after those checks is the
 * data field turned into a generic object and forwarded as Success. Exceptions raised while
 * parsing are caught and forwarded as Failure.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 掌握弱项列表请求的响应回调。
 */
class MasteryWeakListCallback(
    private val tag: String,
    private val logoutOnFailure: Boolean,
    private val extractData: Boolean,
    private val viewModel: ErrHighRateAndWeakViewModel,
    private val request: ShareUiHighRateErrAndWeakRequest
) : Callback<ResponseBody> {

    /**
     * With no HTTP reply, the result is always code -1000 with the network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
        // Unregisters the tag before reporting, on both callbacks, so a finished call never stays
        // in the call map.
        RetrofitUtil.getCallMap()?.remove(tag)
        val response = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Only stringData and isSuccess leave this callback; code and msg are not passed on
        // separately.
        ErrHighRateAndWeakViewModel.forwardResult(
            viewModel, request.type, request.requestId, response.stringData, response.isSuccess
        )
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        // An HTTP error uses its status as the code, for example 500 as "500", with the reply's
        // status message.
        if (!response.isSuccessful) {
            val response = NetWorkResponse<Any>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                viewModel, request.type, request.requestId, response.stringData, response.isSuccess
            )
            return
        }
        // The return in run exits onResponse, so parsing below always has a non-null body.
        val body = response.body() ?: run {
            val r = NetWorkResponse<Any>(
                code = "-1000",
                msg = getString2(R.string.network_error),
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                viewModel, request.type, request.requestId, r.stringData, r.isSuccess
            )
            return
        }
        // These stay empty until data is known non-null, so the catch can tell a parse failure,
        // which gets -1001, from a conversion failure, which keeps the server's code.
        var msg = ""
        var serverCode = ""
        try {
            val data = body.string()
            val result = Gson()
            // An empty body makes Gson return null, and the next line then throws into the catch.
            val rt = result.fromJson(data, NetWorkResponse::class.java)

            // The server date is recorded for every decoded reply, even one that leads to logout.
            ServerDateStore.setServerDate(rt.serverDate)
            Logger.error("-----", "---tag:::${tag}---code::::${rt.code}")
            // The first match wins. Code 1001, code 103 or 105 outside sign-in, and code 2007 each
            // forward and return. The badge branch only updates medals and continues.
            when {
                rt.code == "1001" -> {
                    // On 1001 logout precedes forwarding, while on 103/105 it follows forwarding.
                    if (logoutOnFailure) {
                        Interfaces.serviceImpl().logout()
                    }
                    val r = NetWorkResponse<Any>(
                        rt.code, rt.msg ?: "", null,
                        status = NetWorkStatus.Failure,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                    )
                    return
                }

                (rt.code == "103" || rt.code == "105") && tag != "api/app/v1/user/signIn" -> {
                    val r = NetWorkResponse<Any>(
                        rt.code, rt.msg ?: "", null,
                        status = NetWorkStatus.Failure,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                    )
                    if (logoutOnFailure) {
                        Interfaces.serviceImpl().logout()
                    }
                    return
                }

                rt.code == "2007" -> {
                    // The expiry hook runs regardless of logoutOnFailure.
                    Interfaces.serviceImpl().onTokenExpired()
                    val r = NetWorkResponse<Any>(
                        "2007", rt.msg ?: "", null,
                        status = NetWorkStatus.Failure,
                        serverDate = rt.serverDate
                    )
                    ErrHighRateAndWeakViewModel.forwardResult(
                        viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                    )
                    return
                }

                rt.extra?.type == "badge" -> {
                    // The medal list is cleared and refilled only for non-empty extra data, then
                    // listeners are told it changed.
                    if (rt.extra?.data?.isNotEmpty() == true) {
                        Interfaces.serviceImpl().getMedalList().clear()
                        Interfaces.serviceImpl().getMedalList().addAll(rt.extra?.data!!)
                        Interfaces.serviceImpl().onMedalListUpdated()
                    }
                }
            }
            // Missing data is still a Success, and the code defaults to -1000 when absent.
            if (rt.data == null) {
                val r = NetWorkResponse<Any>(
                    rt.code ?: "-1000",
                    rt.msg ?: "",
                    null,
                    status = NetWorkStatus.Success,
                    serverDate = rt.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                )
                return
            }
            msg = rt.msg ?: ""
            serverCode = rt.code ?: ""
            val theType = object : TypeToken<Any>() {}.type
            // Serializing and re-reading with the Any token yields generic maps, lists and
            // primitives; a null result trips the !! and goes to the catch.
            val bean = result.fromJson<Any?>(result.toJson(rt.data), theType)!!
            if (extractData) {
                // Re-parses the raw text so stringData reflects the server's own data field.
                val jsonObject = JsonParser.parseString(data).asJsonObject
                val jsonElement = jsonObject["data"]
                // Example: {"data":[1,2]} gives "[1,2]", and {"data":"ok"} gives ok without
                // quotes.
                val rawDataString = when {
                    jsonElement.isJsonObject -> {
                        Gson().toJson(jsonElement.asJsonObject)
                    }

                    jsonElement.isJsonArray -> {
                        Gson().toJson(jsonElement.asJsonArray)
                    }

                    jsonElement.isJsonPrimitive -> {
                        jsonElement.asString
                    }

                    jsonElement.isJsonNull -> {
                        ""
                    }

                    else -> ""
                }
                val r = NetWorkResponse(
                    rt.code ?: "-1000",
                    rt.msg ?: "",
                    bean,
                    stringData = rawDataString,
                    status = NetWorkStatus.Success,
                    serverDate = rt.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                )
            } else {
                // Without extractData no stringData is set, so the forwarded value is
                // NetWorkResponse's default.
                val r = NetWorkResponse(
                    rt.code ?: "-1000",
                    rt.msg ?: "",
                    bean,
                    status = NetWorkStatus.Success,
                    serverDate = rt.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    viewModel, request.type, request.requestId, r.stringData, r.isSuccess
                )
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            // The server's code and message are reused when already captured; otherwise -1001 and
            // the network_error text are used.
            val r = NetWorkResponse<Any>(
                code = if (serverCode.isNullOrEmpty()) "-1001" else serverCode,
                msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                viewModel, request.type, request.requestId, r.stringData, r.isSuccess
            )
        }
    }
}
