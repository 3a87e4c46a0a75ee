/*
 * Bridges a Retrofit callback to a suspended coroutine by turning the raw body of a question
 * request into a QuestionFeedback and resuming the waiting continuation with it. Every outcome is
 * delivered as Result.success: transport failure, HTTP error, server error code or a parse
 * exception. Failures arrive as a feedback whose first three fields are null, whose flag is false,
 * and which carries code and msg. Both callbacks first drop the request's tag from
 * RetrofitUtil.callMap, and each path checks continuation.isActive before resuming. Server codes
 * 1001, 103, 105 and 2007 also act on the shared user provider.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is both the key removed from RetrofitUtil.callMap and the endpoint path compared with the
 * sign-in call. clearUserOnCode decides whether codes 1001, 103 and 105 clear the user, and
 * parseRawData adds the raw data string. index is handed to toFeedback when data converts.
 */
class PlanQuestionCallback(
    private val tag: String,
    private val clearUserOnCode: Boolean,
    private val parseRawData: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val index: Int
) : Callback<ResponseBody> {
    /**
     * Network or processing failure: the throwable is not inspected, and the caller receives code
     * -1000 with the localized network error message.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The request is finished, so it no longer counts as pending
        RetrofitUtil.callMap?.remove(this@PlanQuestionCallback.tag)
        val netWorkResponse =
            NetWorkResponse<QuestionResData>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
        // Skips resuming once the caller's coroutine was cancelled or already resumed; a second
        // resume of the same continuation would throw.
        if (!continuation.isActive) {
            return
        }
        // Same result mapping as every other path: data converts through toFeedback(index) only
        // when the response reports success and holds data; otherwise the feedback carries just
        // msg and code.
        continuation.resumeWith(
            Result.success<QuestionFeedback>(
                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                    .toFeedback(
                        index
                    ) else QuestionFeedback(
                    null, null, null, false,
                    msg = netWorkResponse.msg,
                    code = netWorkResponse.code
                )
            )
        )
    }

    /**
     * code and msg start empty and are filled only after a body with data has been parsed, so the
     * catch block can choose between the server's values and the fallback of -1001 with the
     * network error text.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        var netWorkResponse: NetWorkResponse<QuestionResData>
        var code = ""
        var msg = ""
        // The request is finished, so it no longer counts as pending
        RetrofitUtil.callMap?.remove(this@PlanQuestionCallback.tag)
        // Retrofit treats only 2xx statuses as successful; any other status goes to the last
        // branch, which reports the HTTP status code itself.
        if (response.isSuccessful) {
            if (response.body() != null) {
                try {
                    // string() reads the whole body once; the text is kept so the parseRawData
                    // branch can parse it again without reading the stream a second time.
                    val string = response.body()!!.string()
                    val gson = Gson()
                    // Parsing against the raw NetWorkResponse class gives Gson no element type for
                    // data, so data is left untyped here and converted to QuestionResData further
                    // down.
                    val serverResponse: NetWorkResponse<QuestionResData> = gson.fromJson<NetWorkResponse<QuestionResData>>(
                        string,
                        NetWorkResponse::class.java
                    )
                    // The server date is stored for every parsed body before any code check, error
                    // codes included.
                    ServerDateStore.setServerDate(serverResponse.serverDate)
                    Logger.error(
                        "-----",
                        "---tag:::" + tag + "---code::::" + serverResponse.code
                    )
                    // Code 1001 ends the call as a failure for any tag; the user is cleared first
                    // when the flag is set, and the method then returns so no later branch runs.
                    if (serverResponse.code == "1001") {
                        if (clearUserOnCode) {
                            Interfaces.getUserProvider().clearUser()
                        }
                        netWorkResponse = NetWorkResponse<QuestionResData>(
                            code = serverResponse.code,
                            msg = serverResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = serverResponse.serverDate
                        )
                        if (!continuation.isActive) {
                            return
                        }
                        continuation.resumeWith(
                            Result.success<QuestionFeedback>(
                                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                    .toFeedback(
                                        index
                                    ) else QuestionFeedback(
                                    null, null, null, false,
                                    msg = netWorkResponse.msg,
                                    code = netWorkResponse.code
                                )
                            )
                        )
                        return
                    }
                    // Codes 103 and 105 fail the request, except for the sign-in call itself
                    if ((serverResponse.code == "103" || serverResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        netWorkResponse = NetWorkResponse<QuestionResData>(
                            code = serverResponse.code,
                            msg = serverResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = serverResponse.serverDate
                        )
                        // Here the caller is resumed before the user is cleared, and the clear
                        // runs even when the continuation is no longer active.
                        if (continuation.isActive) {
                            continuation.resumeWith(
                                Result.success<QuestionFeedback>(
                                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                        .toFeedback(
                                            index
                                        ) else QuestionFeedback(
                                        null, null, null, false,
                                        msg = netWorkResponse.msg,
                                        code = netWorkResponse.code
                                    )
                                )
                            )
                        }
                        if (clearUserOnCode) {
                            Interfaces.getUserProvider().clearUser()
                        }
                    } else if (serverResponse.code == "2007") {
                        // Code 2007 is passed to the user provider before the caller is told of
                        // the failure.
                        Interfaces.getUserProvider().handleCode2007()
                        netWorkResponse = NetWorkResponse<QuestionResData>(
                            code = serverResponse.code,
                            msg = serverResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = serverResponse.serverDate
                        )
                        if (!continuation.isActive) {
                            return
                        }
                        continuation.resumeWith(
                            Result.success<QuestionFeedback>(
                                if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                    .toFeedback(
                                        index
                                    ) else QuestionFeedback(
                                    null, null, null, false,
                                    msg = netWorkResponse.msg,
                                    code = netWorkResponse.code
                                )
                            )
                        )
                    } else {
                        // For every code not handled above, before data is examined, a badge extra
                        // with a non-empty list replaces the user's medal list through clear then
                        // addAll and then notifies; an empty or missing list leaves the medals
                        // unchanged.
                        if (serverResponse.extra != null && serverResponse.extra!!.type == "badge" && serverResponse.extra!!.data != null && serverResponse.extra!!.data!!.isNotEmpty()) {
                            Interfaces.getUserProvider().getMedalList().clear()
                            Interfaces.getUserProvider().getMedalList().addAll(serverResponse.extra!!.data!!)
                            Interfaces.getUserProvider().notifyMedalsChanged()
                        }
                        // No data: status is Success, but because data is null the caller still
                        // gets the null-filled feedback, with the server's code, or -1000 when the
                        // code is null.
                        if (serverResponse.data == null) {
                            netWorkResponse = NetWorkResponse<QuestionResData>(
                                code = serverResponse.code ?: "-1000",
                                msg = serverResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Success,
                                serverDate = serverResponse.serverDate
                            )
                            if (!continuation.isActive) {
                                return
                            }
                            continuation.resumeWith(
                                Result.success<QuestionFeedback>(
                                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                        .toFeedback(
                                            index
                                        ) else QuestionFeedback(
                                        null, null, null, false,
                                        msg = netWorkResponse.msg,
                                        code = netWorkResponse.code
                                    )
                                )
                            )
                        } else {
                            // Captured here so an exception in the conversion below reports the
                            // server's code and message rather than -1001.
                            code = serverResponse.code
                            msg = serverResponse.msg
                            // Round trip through JSON: the untyped data is serialized and read
                            // back with the QuestionResDataTypeToken type, and the !! sends a null
                            // result into the catch block.
                            val json = gson.toJson(serverResponse.data)
                            val type = QuestionResDataTypeToken().type
                            val questionResData = gson.fromJson<QuestionResData>(json, type)!!
                            if (parseRawData) {
                                // Keep the untyped "data" part of the body as a string as well
                                val jsonObject = JsonParser.parseString(string).asJsonObject
                                val jsonElement: JsonElement = jsonObject.get("data")
                                // An object or array is re-serialized, and a primitive gives its
                                // text: data 5 gives "5", and data "ok" gives ok without quotes.
                                // JSON null gives an empty string.
                                val asString =
                                    if (jsonElement.isJsonObject) Gson().toJson(jsonElement.asJsonObject) else if (jsonElement.isJsonArray) Gson().toJson(
                                        jsonElement.asJsonArray
                                    ) else if (jsonElement.isJsonPrimitive) jsonElement.asString else if (jsonElement.isJsonNull) "" else ""
                                // rawData is set only in this branch, yet the feedback below still
                                // comes from toFeedback(index) on data alone, so this callback
                                // does not pass rawData on.
                                netWorkResponse = NetWorkResponse<QuestionResData>(
                                    code = serverResponse.code ?: "-1000",
                                    msg = serverResponse.msg ?: "",
                                    data = questionResData,
                                    rawData = asString,
                                    status = NetWorkStatus.Success,
                                    serverDate = serverResponse.serverDate
                                )
                                if (!continuation.isActive) {
                                    return
                                }
                                continuation.resumeWith(
                                    Result.success<QuestionFeedback>(
                                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                            .toFeedback(
                                                index
                                            ) else QuestionFeedback(
                                            null, null, null, false,
                                            msg = netWorkResponse.msg,
                                            code = netWorkResponse.code
                                        )
                                    )
                                )
                            } else {
                                netWorkResponse = NetWorkResponse<QuestionResData>(
                                    code = serverResponse.code ?: "-1000",
                                    msg = serverResponse.msg ?: "",
                                    data = questionResData,
                                    status = NetWorkStatus.Success,
                                    serverDate = serverResponse.serverDate
                                )
                                if (!continuation.isActive) {
                                    return
                                }
                                continuation.resumeWith(
                                    Result.success<QuestionFeedback>(
                                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                                            .toFeedback(
                                                index
                                            ) else QuestionFeedback(
                                            null, null, null, false,
                                            msg = netWorkResponse.msg,
                                            code = netWorkResponse.code
                                        )
                                    )
                                )
                            }
                        }
                    }
                } catch (exception: Exception) {
                    // Any exception from reading, parsing, the user provider or toFeedback lands
                    // here; the log uses an empty string when the exception has no message.
                    Logger.error("RetrofitUtil", if (exception.message == null) "" else exception.message!!)
                    // Example: a parse failure before code is captured gives -1001 with the
                    // network error text. A failure in the data conversion after code was captured
                    // as 0 gives 0 with the server's msg, or with the network error text if that
                    // msg was empty.
                    val failResponse: NetWorkResponse<QuestionResData> = NetWorkResponse<QuestionResData>(
                        code = if (code.isEmpty()) "-1001" else code,
                        msg = if (msg.isEmpty()) getString2(R.string.network_error) else msg,
                        status = NetWorkStatus.Failure
                    )
                    if (!continuation.isActive) {
                        return
                    }
                    continuation.resumeWith(
                        Result.success<QuestionFeedback>(
                            if (failResponse.isSuccess() && failResponse.data != null) failResponse.data!!
                                .toFeedback(
                                    index
                                ) else QuestionFeedback(
                                null, null, null, false,
                                msg = failResponse.msg,
                                code = failResponse.code
                            )
                        )
                    )
                }
            } else {
                // HTTP success but no body: reported like a transport failure, with code -1000.
                netWorkResponse = NetWorkResponse<QuestionResData>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
                if (!continuation.isActive) {
                    return
                }
                continuation.resumeWith(
                    Result.success<QuestionFeedback>(
                        if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                            .toFeedback(
                                index
                            ) else QuestionFeedback(
                            null, null, null, false,
                            msg = netWorkResponse.msg,
                            code = netWorkResponse.code
                        )
                    )
                )
            }
        } else {
            // Non-2xx reply: a 404 gives code "404" with the status line's message, or an empty
            // message if none. The body is never read here.
            netWorkResponse = NetWorkResponse<QuestionResData>(
                code = response.code().toString(),
                msg = if (response.message() == null) "" else response.message(),
                status = NetWorkStatus.Failure
            )
            if (!continuation.isActive) {
                return
            }
            continuation.resumeWith(
                Result.success<QuestionFeedback>(
                    if (netWorkResponse.isSuccess() && netWorkResponse.data != null) netWorkResponse.data!!
                        .toFeedback(
                            index
                        ) else QuestionFeedback(
                        null, null, null, false,
                        msg = netWorkResponse.msg,
                        code = netWorkResponse.code
                    )
                )
            )
        }
    }
}
