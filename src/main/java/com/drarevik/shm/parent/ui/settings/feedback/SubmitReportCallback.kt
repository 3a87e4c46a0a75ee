/*
 * Handles the reply to a report submission and expects the server's `data` to be a Boolean.
 * Success requires both `isSuccess()` and `data == true`. In that case it shows the `md` text,
 * sets `finished` to false and pops the back stack. Otherwise it shows the server message, or the
 * `ld` text when that message is blank or the response counts as successful. Each path first
 * removes the `url` entry from `RetrofitUtil.callMap` and clears `viewModel.submitting`. Server
 * codes 1001, 103, 105 and 2007 trigger the same logout and `handleServerCode2007` calls as the
 * feedback callback, and every branch returns early instead of nesting.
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
 * Same constructor contract as the feedback callback. `url` keys the call map entry and is checked
 * against the sign-in path, `clearSession` gates logout, and `parseRawData` fills `rawData`.
 */
class SubmitReportCallback(
    private val url: String,
    private val clearSession: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: FeedbackViewModel,
) : Callback<ResponseBody> {

    /**
     * The synthetic failure has no data, so the success branch also needs `data == true` and the
     * message falls to `ld` if the generic network string is blank.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(url)
        val response = NetWorkResponse<Boolean>(
            code = "-1000",
            msg = getString2(com.tortetra.network.R.string.a),
            status = NetWorkStatus.Failure
        )
        viewModel.submitting.value = false
        // Success needs an explicit true payload. A successful response whose `data` is false or
        // null goes to the message branch instead.
        if (response.isSuccess() && response.data == true) {
            showShortAppText(getString2(Res.R.string.md))
            viewModel.finished.value = false
            ZNavigator.popBackStack()
        } else {
            // The `takeIf` keeps `msg` only when it is non-blank and the response is not
            // successful. Example: `isSuccess()` true with `data` false gives null, so `ld` is
            // shown; a failure with msg "busy" shows "busy".
            val msg = response.msg
            showShortAppText(
                msg.takeIf { !it.isBlank() && !response.isSuccess() }
                    ?: getString2(Res.R.string.ld)
            )
        }
    }

    /**
     * Uses early returns for the HTTP error and missing body cases so the JSON handling below runs
     * only for a 2xx reply with a body.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(url)

        if (!response.isSuccessful) {
            // HTTP status becomes the code, for example 404 gives "404", and the reason phrase
            // becomes the message, with `ld` shown if that phrase is blank.
            val failure = NetWorkResponse<Boolean>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            viewModel.submitting.value = false
            if (failure.isSuccess() && failure.data == true) {
                showShortAppText(getString2(Res.R.string.md))
                viewModel.finished.value = false
                ZNavigator.popBackStack()
            } else {
                val msg = failure.msg
                showShortAppText(
                    msg.takeIf { !it.isBlank() && !failure.isSuccess() }
                        ?: getString2(Res.R.string.ld)
                )
            }
            return
        }

        val body = response.body()
        if (body == null) {
            val failure = NetWorkResponse<Boolean>(
                code = "-1000",
                msg = getString2(com.tortetra.network.R.string.a),
                status = NetWorkStatus.Failure
            )
            viewModel.submitting.value = false
            if (failure.isSuccess() && failure.data == true) {
                showShortAppText(getString2(Res.R.string.md))
                viewModel.finished.value = false
                ZNavigator.popBackStack()
            } else {
                val msg = failure.msg
                showShortAppText(
                    msg.takeIf { !it.isBlank() && !failure.isSuccess() }
                        ?: getString2(Res.R.string.ld)
                )
            }
            return
        }

        var lastMsg = ""
        var lastCode = ""
        try {
            // The body can be read only once, so `bodyStr` is kept for the second, tree-based
            // parse of `data`.
            val bodyStr = body.string()
            val gson = Gson()
            // Declared `var` so each code branch can replace it with a typed
            // `NetWorkResponse<Boolean>` and reuse the same checks on `result`.
            var result: NetWorkResponse<*> = gson.fromJson(bodyStr, NetWorkResponse::class.java)
            ServerDateStore.setServerDate(result.serverDate)
            Logger.error("-----", "---tag:::$url---code::::${result.code}")

            // Logout, when `clearSession` is set, precedes the message here. `data` is forced to
            // null, so this path never takes the success branch.
            if (result.code == "1001") {
                if (clearSession) {
                    Interfaces.userProvider.logout()
                }
                result = NetWorkResponse<Boolean>(
                    code = result.code,
                    msg = result.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = result.serverDate
                )
                viewModel.submitting.value = false
                if (result.isSuccess() && result.data == true) {
                    showShortAppText(getString2(Res.R.string.md))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    val msg = result.msg
                    showShortAppText(
                        msg.takeIf { !it.isBlank() && !result.isSuccess() }
                            ?: getString2(Res.R.string.ld)
                    )
                }
                return
            }

            // The sign-in url is exempt: its 103 and 105 replies continue to the generic handling.
            // For other urls the logout comes after the message.
            if ((result.code == "103" || result.code == "105") && url != "api/app/v1/user/signIn") {
                result = NetWorkResponse<Boolean>(
                    code = result.code,
                    msg = result.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = result.serverDate
                )
                viewModel.submitting.value = false
                if (result.isSuccess() && result.data == true) {
                    showShortAppText(getString2(Res.R.string.md))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    val msg = result.msg
                    showShortAppText(
                        msg.takeIf { !it.isBlank() && !result.isSuccess() }
                            ?: getString2(Res.R.string.ld)
                    )
                }
                if (clearSession) {
                    Interfaces.userProvider.logout()
                }
                return
            }

            if (result.code == "2007") {
                // Called regardless of `clearSession`, before the Failure response is built.
                Interfaces.userProvider.handleServerCode2007()
                result = NetWorkResponse<Boolean>(
                    code = "2007",
                    msg = result.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Failure,
                    serverDate = result.serverDate
                )
                viewModel.submitting.value = false
                if (result.isSuccess() && result.data == true) {
                    showShortAppText(getString2(Res.R.string.md))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    val msg = result.msg
                    showShortAppText(
                        msg.takeIf { !it.isBlank() && !result.isSuccess() }
                            ?: getString2(Res.R.string.ld)
                    )
                }
                return
            }

            // The medal list is cleared and refilled only for a non-empty badge list. An empty or
            // null list keeps the current medals and sends no update.
            if (result.extra?.type == "badge") {
                if (result.extra?.data?.isNotEmpty() == true) {
                    Interfaces.userProvider.medalList.clear()
                    Interfaces.userProvider.medalList.addAll(result.extra!!.data!!)
                    Interfaces.userProvider.onMedalsUpdated()
                }
            }

            if (result.data != null) {
                // Saved so that a failed Boolean conversion below is reported with the server's
                // code and message rather than "-1001".
                lastMsg = result.msg
                lastCode = result.code
                val typeToken = SubmitReportCallbackTypeToken()
                // `data` must be readable as a Boolean. An object or array makes Gson throw, and
                // the `!!` throws if the result is null; both land in the catch.
                val extra = gson.fromJson<Boolean>(gson.toJson(result.data), typeToken.type)!!
                val nextResponse = if (parseRawData) {
                    // A root that is not a JSON object throws here and is reported through the
                    // catch.
                    val rootObject = JsonParser.parseString(bodyStr).asJsonObject
                    val rawDataJson = rootObject.get("data").let { rawDataElement ->
                        when {
                            rawDataElement.isJsonObject -> {
                                Gson().toJson(rawDataElement.asJsonObject)
                            }
                            rawDataElement.isJsonArray -> {
                                Gson().toJson(rawDataElement.asJsonArray)
                            }
                            rawDataElement.isJsonPrimitive -> {
                                // Primitives are taken as plain text, for example true becomes
                                // "true", while objects and arrays are re-serialized as JSON.
                                rawDataElement.asString
                            }
                            rawDataElement.isJsonNull -> ""
                            else -> ""
                        }
                    }
                    NetWorkResponse(
                        code = result.code ?: "-1000",
                        msg = result.msg ?: "",
                        data = extra,
                        rawData = rawDataJson,
                        status = NetWorkStatus.Success,
                        serverDate = result.serverDate
                    )
                } else {
                    NetWorkResponse(
                        code = result.code ?: "-1000",
                        msg = result.msg ?: "",
                        data = extra,
                        status = NetWorkStatus.Success,
                        serverDate = result.serverDate
                    )
                }

                viewModel.submitting.value = false
                if (nextResponse.isSuccess() && nextResponse.data == true) {
                    showShortAppText(getString2(Res.R.string.md))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    val msg = nextResponse.msg
                    showShortAppText(
                        msg.takeIf { !it.isBlank() && !nextResponse.isSuccess() }
                            ?: getString2(Res.R.string.ld)
                    )
                }
                return
            } else {
                // No `data` means `data == true` cannot hold, so this path always shows a message
                // even though it is marked Success. That message is `ld` unless `isSuccess()` is
                // false and `msg` is non-blank.
                result = NetWorkResponse<Boolean>(
                    code = result.code ?: "-1000",
                    msg = result.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Success,
                    serverDate = result.serverDate
                )
                viewModel.submitting.value = false
                if (result.isSuccess() && result.data == true) {
                    showShortAppText(getString2(Res.R.string.md))
                    viewModel.finished.value = false
                    ZNavigator.popBackStack()
                } else {
                    val msg = result.msg
                    showShortAppText(
                        msg.takeIf { !it.isBlank() && !result.isSuccess() }
                            ?: getString2(Res.R.string.ld)
                    )
                }
                return
            }
        } catch (e: Exception) {
            // If the failure happened before `lastCode` was set, the code is "-1001" and the
            // message is the generic network string.
            Logger.error("RetrofitUtil", e.message ?: "")
            val failure = NetWorkResponse<Boolean>(
                code = lastCode.ifEmpty { "-1001" },
                msg = lastMsg.ifEmpty { getString2(com.tortetra.network.R.string.a) },
                status = NetWorkStatus.Failure
            )
            viewModel.submitting.value = false
            if (failure.isSuccess() && failure.data == true) {
                showShortAppText(getString2(Res.R.string.md))
                viewModel.finished.value = false
                ZNavigator.popBackStack()
            } else {
                val msg = failure.msg
                showShortAppText(
                    msg.takeIf { !it.isBlank() && !failure.isSuccess() }
                        ?: getString2(Res.R.string.ld)
                )
            }
        }
    }
}
