/*
 * Handles the reply to a feedback submission and turns every outcome into a user message and view
 * model updates. Each path first removes the `url` entry from `RetrofitUtil.callMap`. It then
 * builds a `NetWorkResponse` from the transport failure, the HTTP status, a missing body or the
 * parsed JSON. Next it clears `viewModel.submitting`. Finally it either shows the `Ec` text, sets
 * `finished` to false and pops the back stack, or toasts the response message, depending on
 * `isSuccess()`. Some server codes (1001, 103, 105, 2007) also call into `Interfaces.userProvider`
 * before the method returns early.
 */
package com.drarevik.shm.parent.ui.settings.feedback

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * `url` is both the key removed from `RetrofitUtil.callMap` and the path compared against the
 * sign-in endpoint. `clearSession` decides whether codes 1001, 103 and 105 log the user out.
 * `parseRawData` adds the raw `data` JSON text to the success response.
 */
class SubmitCallback(
    private val url: String,
    private val clearSession: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: FeedbackViewModel,
) : Callback<ResponseBody> {
    /**
     * Transport-level failure such as no connection or timeout: the throwable is not inspected,
     * and a fixed code "-1000" with the generic network string is reported instead.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The safe call skips removal when `callMap` is null, and removal happens before any UI
        // work on every path.
        RetrofitUtil.callMap?.remove(url)
        val response = NetWorkResponse<Any>(
            "-1000",
            getString2(com.tortetra.network.R.string.a),
            status = NetWorkStatus.Failure
        )
        // The submitting flag is cleared before the outcome is shown, so the form is re-enabled
        // whichever branch runs.
        viewModel.submitting.value = false
        if (response.isSuccess()) {
            showShortAppText(getString2(Res.R.string.Ec))
            viewModel.finished.value = false
            ZNavigator.popBackStack()
        } else {
            showShortAppText(response.msg)
        }
    }

    /**
     * Branches on the HTTP status, then on body presence, then on the server's own `code` field.
     * Each branch ends with the same clear-flag-then-show pattern.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(url)

        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var lastMsg = ""
                var lastCode = ""
                try {
                    // `string()` consumes the body stream, so the text is kept in `bodyStr` and
                    // reused for the raw-data parse below instead of reading the body again.
                    val bodyStr = body.string()
                    val gson = Gson()
                    val result = gson.fromJson(bodyStr, NetWorkResponse::class.java)
                    // Stored before any code check, so the server date is recorded even for
                    // responses that end in an error branch.
                    ServerDateStore.setServerDate(result.serverDate)
                    Logger.error("-----", "---tag:::$url---code::::${result.code}")

                    // For 1001 the logout (when `clearSession` is set) runs before the message is
                    // shown, and `data` is dropped by passing null.
                    if (result.code == "1001") {
                        if (clearSession) {
                            Interfaces.userProvider.logout()
                        }
                        val response2 = NetWorkResponse<Any>(
                            result.code,
                            result.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                        viewModel.submitting.value = false
                        if (response2.isSuccess()) {
                            showShortAppText(getString2(Res.R.string.Ec))
                            viewModel.finished.value = false
                            ZNavigator.popBackStack()
                        } else {
                            showShortAppText(response2.msg)
                        }
                        return
                    }
                    // Codes 103 and 105 are handled here for every url except the sign-in path.
                    // For sign-in they fall through to the generic handling below. Unlike 1001,
                    // logout here happens after the message.
                    if ((result.code == "103" || result.code == "105") && url != "api/app/v1/user/signIn") {
                        val response2 = NetWorkResponse<Any>(
                            result.code,
                            result.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                        viewModel.submitting.value = false
                        if (response2.isSuccess()) {
                            showShortAppText(getString2(Res.R.string.Ec))
                            viewModel.finished.value = false
                            ZNavigator.popBackStack()
                        } else {
                            showShortAppText(response2.msg)
                        }
                        if (clearSession) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    }
                    // `handleServerCode2007` runs before the message and regardless of
                    // `clearSession`. The code is rebuilt as the literal "2007".
                    if (result.code == "2007") {
                        Interfaces.userProvider.handleServerCode2007()
                        val response2 = NetWorkResponse<Any>(
                            "2007",
                            result.msg ?: "",
                            null,
                            status = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                        viewModel.submitting.value = false
                        if (response2.isSuccess()) {
                            showShortAppText(getString2(Res.R.string.Ec))
                            viewModel.finished.value = false
                            ZNavigator.popBackStack()
                        } else {
                            showShortAppText(response2.msg)
                        }
                        return
                    }
                    // The medal list is replaced only when the badge payload has at least one
                    // item. A null or empty list leaves the existing medals and skips
                    // `onMedalsUpdated`.
                    if (result.extra?.type == "badge") {
                        if (result.extra?.data?.isNotEmpty() == true) {
                            Interfaces.userProvider.medalList.clear()
                            Interfaces.userProvider.medalList.addAll(result.extra!!.data!!)
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }
                    if (result.data != null) {
                        // Recorded before the conversion steps below so that, if they throw, the
                        // catch reports the server's code and message. Otherwise it falls back to
                        // "-1001" and the generic string.
                        lastMsg = result.msg
                        lastCode = result.code
                        val typeToken = SubmitCallbackTypeToken()
                        // `data` is round-tripped through JSON with an `Any?` token. The `!!`
                        // throws if that produces null, and the exception lands in the catch
                        // block.
                        val extra =
                            gson.fromJson<Any>(gson.toJson(result.data), typeToken.type)!!
                        val response2 = if (parseRawData) {
                            // The body is parsed again as a generic tree so `rawData` carries the
                            // server's JSON text for `data` rather than the converted object. A
                            // non-object root throws `IllegalStateException` into the catch.
                            val rootObject = JsonParser.parseString(bodyStr).asJsonObject
                            val rawDataJson = rootObject.get("data").let { rawDataElement ->
                                when {
                                    rawDataElement.isJsonObject -> {
                                        Gson().toJson(rawDataElement.asJsonObject)
                                    }
                                    rawDataElement.isJsonArray -> {
                                        Gson().toJson(rawDataElement.asJsonArray)
                                    }
                                    // A JSON number 5 becomes "5" and a JSON string "abc" becomes
                                    // abc without quotes, while objects and arrays keep their JSON
                                    // text.
                                    rawDataElement.isJsonPrimitive -> {
                                        // 对于基本数据类型，直接返回字符串表示
                                        rawDataElement.asString
                                    }
                                    rawDataElement.isJsonNull -> ""
                                    else -> ""
                                }
                            }
                            NetWorkResponse(
                                result.code ?: "-1000",
                                result.msg ?: "",
                                extra,
                                rawData = rawDataJson,
                                status = NetWorkStatus.Success,
                                serverDate = result.serverDate
                            )
                        } else {
                            NetWorkResponse(
                                result.code ?: "-1000",
                                result.msg ?: "",
                                extra,
                                status = NetWorkStatus.Success,
                                serverDate = result.serverDate
                            )
                        }
                        viewModel.submitting.value = false
                        if (response2.isSuccess()) {
                            showShortAppText(getString2(Res.R.string.Ec))
                            viewModel.finished.value = false
                            ZNavigator.popBackStack()
                        } else {
                            showShortAppText(response2.msg)
                        }
                    } else {
                        // When the body has no `data`, the response is still marked Success with
                        // null data, so the outcome rests on `isSuccess()` and the server code.
                        val response2 = NetWorkResponse<Any>(
                            result.code ?: "-1000",
                            result.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = result.serverDate
                        )
                        viewModel.submitting.value = false
                        if (response2.isSuccess()) {
                            showShortAppText(getString2(Res.R.string.Ec))
                            viewModel.finished.value = false
                            ZNavigator.popBackStack()
                        } else {
                            showShortAppText(response2.msg)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from reading, parsing or converting is logged with the
                    // `RetrofitUtil` tag and reported as a Failure. Example: a malformed body
                    // before `lastCode` is set yields code "-1001" with the generic network
                    // string.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val response2 = NetWorkResponse<Any>(
                        lastCode.ifEmpty { "-1001" },
                        lastMsg.ifEmpty { getString2(com.tortetra.network.R.string.a) },
                        status = NetWorkStatus.Failure
                    )
                    viewModel.submitting.value = false
                    if (response2.isSuccess()) {
                        showShortAppText(getString2(Res.R.string.Ec))
                        viewModel.finished.value = false
                        ZNavigator.popBackStack()
                    } else {
                        showShortAppText(response2.msg)
                    }
                }
            } else {
                // A 2xx reply without a body is reported like a transport failure, with "-1000"
                // and the generic network string.
                val response2 = NetWorkResponse<Any>(
                    "-1000",
                    getString2(com.tortetra.network.R.string.a),
                    status = NetWorkStatus.Failure
                )
                viewModel.submitting.value = false
                if (response2.isSuccess()) {
                    showShortAppText(getString2(Res.R.string.Ec))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    showShortAppText(response2.msg)
                }
            }
        } else {
            // Non-2xx HTTP replies use the status as the code, for example 500 becomes "500", and
            // the HTTP reason phrase as the message, which may be empty.
            val response2 = NetWorkResponse<Any>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            viewModel.submitting.value = false
            if (response2.isSuccess()) {
                showShortAppText(getString2(Res.R.string.Ec))
                viewModel.finished.value = false
                ZNavigator.popBackStack()
            } else {
                showShortAppText(response2.msg)
            }
        }
    }
}
