/*
 * Turns the reply to a today's-mistake practice request into a QuestionFeedback and resumes the
 * waiting coroutine with it. Both handlers first remove requestTag from RetrofitUtil.callMap, so
 * the stored call lives only while it is pending. onResponse parses the body as a generic
 * NetWorkResponse and records the server date. It then handles session codes through the user
 * provider and refreshes medals for a badge extra. Finally it converts data into QuestionResData
 * for toFeedback. Each branch resumes the continuation and returns, and failures resume a
 * QuestionFeedback that carries only a message.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * clearSession decides whether codes 1001, 103 and 105 clear the user's session. jsonDataAsString
 * makes the data branch also keep the raw data JSON as a string. categoryId is passed on to
 * toFeedback.
 */
class TodayErrQuestionsCallback(
    private val requestTag: String,
    private val clearSession: Boolean,
    private val jsonDataAsString: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val categoryId: Int
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the tag first means callMap does not keep a call that has already ended.
        RetrofitUtil.callMap?.remove(requestTag)
        val netWorkResponse: NetWorkResponse<QuestionResData> =
            NetWorkResponse("-1000", getString2(R.string.a), dataStatus = NetWorkStatus.Failure)
        netWorkResponse.data?.let { data ->
            if (netWorkResponse.isSuccess) {
                continuation.resume(data.toFeedback(categoryId))
                return
            }
        }
        continuation.resume(QuestionFeedback(null, null, null, false, netWorkResponse.msg ?: ""))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(requestTag)
        // Only HTTP success statuses enter here. Other statuses go to the final else branch, which
        // uses the HTTP code and message.
        if (response.isSuccessful) {
            response.body()?.let { responseBody ->
                var responseMsg = ""
                var responseCode = ""
                try {
                    // string() reads the whole body, and an OkHttp body can be consumed only once.
                    val json = responseBody.string()
                    val tag = requestTag
                    val isClearSession = clearSession
                    val useLocal = jsonDataAsString
                    val gson = Gson()
                    // Parsing with the raw class leaves data untyped, which is why it is converted
                    // again further down.
                    val serverResponse = gson.fromJson(json, NetWorkResponse::class.java)
                    // The server date is stored for every parsed reply, before any code check, so
                    // session errors update it too.
                    ServerDateStore.setServerDate(serverResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${serverResponse.code}")
                    // Code 1001 clears the session when clearSession is set, then resumes with a
                    // failure carrying the server message.
                    if ("1001" == serverResponse.code) {
                        if (isClearSession) {
                            Interfaces.getUserProvider().clearSession()
                        }
                        val loginResponse: NetWorkResponse<QuestionResData> =
                            NetWorkResponse(
                                serverResponse.code,
                                serverResponse.msg ?: "",
                                null,
                                dataStatus = NetWorkStatus.Failure,
                                serverDate = serverResponse.serverDate
                            )
                        loginResponse.data?.let { data ->
                            if (loginResponse.isSuccess) {
                                continuation.resume(data.toFeedback(categoryId))
                                return
                            }
                        }
                        continuation.resume(QuestionFeedback(null, null, null, false, loginResponse.msg ?: ""))
                        return
                    }
                    // Codes 103 and 105 end the request unless the tag equals the sign-in path;
                    // with that tag they fall through to the checks below. Here the coroutine is
                    // resumed before the session is cleared.
                    if ("103" == serverResponse.code || "105" == serverResponse.code) {
                        if (tag != "api/app/v1/user/signIn") {
                            val errResponse: NetWorkResponse<QuestionResData> =
                                NetWorkResponse(
                                    serverResponse.code,
                                    serverResponse.msg ?: "",
                                    null,
                                    dataStatus = NetWorkStatus.Failure,
                                    serverDate = serverResponse.serverDate
                                )
                            val errData = errResponse.data
                            if (errResponse.isSuccess && errData != null) {
                                continuation.resume(errData.toFeedback(categoryId))
                            } else {
                                continuation.resume(QuestionFeedback(null, null, null, false, errResponse.msg ?: ""))
                            }
                            if (isClearSession) {
                                Interfaces.getUserProvider().clearSession()
                            }
                            return
                        }
                    }
                    if ("2007" == serverResponse.code) {
                        // Code 2007 always notifies the user provider of session expiry, whatever
                        // clearSession says.
                        Interfaces.getUserProvider().onSessionExpired()
                        val sessionExpiredResponse: NetWorkResponse<QuestionResData> =
                            NetWorkResponse(
                                "2007",
                                serverResponse.msg ?: "",
                                null,
                                dataStatus = NetWorkStatus.Failure,
                                serverDate = serverResponse.serverDate
                            )
                        sessionExpiredResponse.data?.let { data ->
                            if (sessionExpiredResponse.isSuccess) {
                                continuation.resume(data.toFeedback(categoryId))
                                return
                            }
                        }
                        continuation.resume(QuestionFeedback(null, null, null, false, sessionExpiredResponse.msg ?: ""))
                        return
                    }
                    // A badge extra with a non-empty list replaces the user's whole medal list and
                    // triggers a refresh, and processing then continues with the data. A null or
                    // empty list leaves the medals as they are.
                    if ("badge" == serverResponse.extra?.type) {
                        val medals = serverResponse.extra?.data
                        if (!medals.isNullOrEmpty()) {
                            val user = Interfaces.getUserProvider()
                            user.getMedals().clear()
                            user.getMedals().addAll(serverResponse.extra!!.data)
                            user.refreshMedals()
                        }
                    }
                    if (serverResponse.data != null) {
                        // These are saved so that a later exception reports the server's own code
                        // and message. Example: if the conversion below throws after code and msg
                        // were read, the failure carries them; if the body could not be parsed at
                        // all, code -1001 and the string resource a are used.
                        responseMsg = serverResponse.msg ?: ""
                        responseCode = serverResponse.code ?: ""
                        // Round-trips the untyped data through JSON with a TypeToken to get a
                        // QuestionResData; !! makes a null result throw into the catch block.
                        val type: Type = object : TypeToken<QuestionResData>() {}.type
                        val parsedData = gson.fromJson<QuestionResData>(gson.toJson(serverResponse.data), type)!!
                        if (useLocal) {
                            // Also keep the raw "data" field of the response as a string
                            val jsonElement = JsonParser.parseString(json).asJsonObject["data"]
                            // Objects and arrays are re-serialized, primitives keep their text,
                            // and JSON null becomes an empty string.
                            val dataJson = when {
                                jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                                jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                                jsonElement.isJsonPrimitive -> jsonElement.asString
                                jsonElement.isJsonNull -> ""
                                else -> ""
                            }
                            // stringData carries the raw data text alongside the parsed object.
                            val dataResponse: NetWorkResponse<QuestionResData> =
                                NetWorkResponse(
                                    serverResponse.code ?: "-1000",
                                    serverResponse.msg ?: "",
                                    parsedData,
                                    stringData = dataJson,
                                    dataStatus = NetWorkStatus.Success,
                                    serverDate = serverResponse.serverDate
                                )
                            dataResponse.data?.let { data ->
                                if (dataResponse.isSuccess) {
                                    continuation.resume(data.toFeedback(categoryId))
                                    return
                                }
                            }
                            continuation.resume(QuestionFeedback(null, null, null, false, dataResponse.msg ?: ""))
                            return
                        } else {
                            val defaultResponse: NetWorkResponse<QuestionResData> =
                                NetWorkResponse(
                                    serverResponse.code ?: "-1000",
                                    serverResponse.msg ?: "",
                                    parsedData,
                                    dataStatus = NetWorkStatus.Success,
                                    serverDate = serverResponse.serverDate
                                )
                            defaultResponse.data?.let { data ->
                                if (defaultResponse.isSuccess) {
                                    continuation.resume(data.toFeedback(categoryId))
                                    return
                                }
                            }
                            continuation.resume(QuestionFeedback(null, null, null, false, defaultResponse.msg ?: ""))
                            return
                        }
                    } else {
                        // Without data, no QuestionResData is built. The reply's code and message
                        // go into the response, with -1000 standing in for a null code.
                        val noDataResponse: NetWorkResponse<QuestionResData> =
                            NetWorkResponse(
                                serverResponse.code ?: "-1000",
                                serverResponse.msg ?: "",
                                null,
                                dataStatus = NetWorkStatus.Success,
                                serverDate = serverResponse.serverDate
                            )
                        noDataResponse.data?.let { data ->
                            if (noDataResponse.isSuccess) {
                                continuation.resume(data.toFeedback(categoryId))
                                return
                            }
                        }
                        continuation.resume(QuestionFeedback(null, null, null, false, noDataResponse.msg ?: ""))
                        return
                    }
                } catch (e: Exception) {
                    // Any exception during parsing or conversion lands here and is logged under
                    // the RetrofitUtil tag.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val code = responseCode.ifEmpty { "-1001" }
                    val msg = responseMsg.ifEmpty { getString2(R.string.a) }
                    val errorResponse: NetWorkResponse<QuestionResData> =
                        NetWorkResponse(code, msg, dataStatus = NetWorkStatus.Failure)
                    errorResponse.data?.let { data ->
                        if (errorResponse.isSuccess) {
                            continuation.resume(data.toFeedback(categoryId))
                            return
                        }
                    }
                    continuation.resume(QuestionFeedback(null, null, null, false, errorResponse.msg ?: ""))
                    return
                }
            } ?: run {
                // A success status with no body is reported like a network failure, with code
                // -1000.
                val noBodyResponse: NetWorkResponse<QuestionResData> =
                    NetWorkResponse("-1000", getString2(R.string.a), dataStatus = NetWorkStatus.Failure)
                noBodyResponse.data?.let { data ->
                    if (noBodyResponse.isSuccess) {
                        continuation.resume(data.toFeedback(categoryId))
                        return
                    }
                }
                continuation.resume(QuestionFeedback(null, null, null, false, noBodyResponse.msg ?: ""))
                return
            }
        } else {
            // For a non-success reply, the HTTP status becomes the code string (for example 500
            // becomes "500") and the status message becomes the message.
            val errorResponse: NetWorkResponse<QuestionResData> =
                NetWorkResponse(
                    response.code().toString(),
                    response.message() ?: "",
                    dataStatus = NetWorkStatus.Failure
                )
            errorResponse.data?.let { data ->
                if (errorResponse.isSuccess) {
                    continuation.resume(data.toFeedback(categoryId))
                    return
                }
            }
            continuation.resume(QuestionFeedback(null, null, null, false, errorResponse.msg ?: ""))
        }
    }
}
