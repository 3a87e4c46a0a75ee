/*
 * Turns the raw Retrofit reply to a practice-questions request into a QuestionFeedback and hands
 * it to a suspended coroutine through the CancellableContinuation. Every path builds a
 * NetWorkResponse first, then resumes the continuation with either
 * responseData.toFeedback(params.categoryId) or a fallback QuestionFeedback that carries code and
 * msg. The paths are transport failure, HTTP error, empty body, the special server codes and parse
 * exceptions. Both callbacks first remove the tag from RetrofitUtil.callMap, and each resume is
 * guarded by isActive.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for Retrofit -> QuestionFeedback.
 * In case of API or parse error, still resumes with QuestionFeedback containing errorCode/errorMessage.
 */
class ErrPracticeQuestionsCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val params: PracticeParams
) : Callback<ResponseBody> {

    /**
     * A transport-level failure produces no HTTP response, so it is reported with code -1000, the
     * R.string.a text as msg and no server date.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Untracks this request under its tag whatever the outcome.
        RetrofitUtil.callMap?.remove(tag)
        val response = NetWorkResponse(
            "-1000",
            getString(R.string.a),
            null, null, null, null,
            NetWorkStatus.Failure, null
        )
        if (continuation.isActive) {
            // All payload slots are null here, so responseData is null and the fallback feedback
            // with the false flag and code -1000 is built.
            val responseData = response.data as QuestionResData?
            val feedback = if (response.isSuccess() && responseData != null) {
                responseData.toFeedback(params.categoryId)
            } else {
                QuestionFeedback(
                    null, null, null, false,
                    response.msg,
                    code = response.code,
                )
            }
            // The isActive guard skips resuming when the caller's coroutine was already cancelled
            // or resumed.
            continuation.resume(feedback)
        }
    }

    /**
     * HTTP status is checked first. A non-2xx status goes to the last else branch and a 2xx reply
     * with no body goes to the ?: run branch. Any other reply is parsed as a NetWorkResponse
     * envelope whose code picks the branch.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        if (response.isSuccessful) {
            response.body()?.let { responseBody ->
                var responseString = ""
                // message and responseCode are set only once the data branch is reached. After
                // that point the catch block can report the server's own code and msg; before it,
                // the catch block falls back to -1001.
                var message: String? = null
                var responseCode: String? = null
                try {
                    // The body stream is read once here; responseString is kept for the raw-data
                    // re-parse further down.
                    responseString = responseBody.string()
                    val strClsName = tag
                    val entity = Gson().fromJson(responseString, NetWorkResponse::class.java)
                    // The server date is stored before any code check, so error codes update it
                    // too. If the body is empty, Gson returns null and this access throws, which
                    // lands in the catch block with -1001.
                    ServerDateStore.setServerDate(entity.serverDate)
                    Logger.error("-----", "---tag:::${strClsName}---code::::${entity.code}")
                    // For code 1001 the optional logout runs before the continuation is resumed.
                    if (entity.code == "1001") {
                        if (logoutOnError)
                            Interfaces.getUserProvider().logout()
                        val response = NetWorkResponse(
                            entity.code,
                            entity.msg ?: "",
                            null, null, null, null,
                            NetWorkStatus.Failure, entity.serverDate
                        )
                        if (continuation.isActive) {
                            // No payload is passed, so this path resumes with the fallback
                            // feedback carrying the server's code and msg; a null msg becomes an
                            // empty string.
                            val responseData = response.data as QuestionResData?
                            val feedback = if (response.isSuccess() && responseData != null) {
                                responseData.toFeedback(params.categoryId)
                            } else {
                                QuestionFeedback(
                                    null, null, null, false,
                                    response.msg,
                                    code = response.code,
                                )
                            }
                            continuation.resume(feedback)
                        }
                        return
                    } else if ((entity.code == "103" || entity.code == "105") && strClsName != "api/app/v1/user/signIn") {
                        val response = NetWorkResponse(
                            entity.code,
                            entity.msg ?: "",
                            null, null, null, null,
                            NetWorkStatus.Failure, entity.serverDate
                        )
                        if (continuation.isActive) {
                            val responseData = response.data as QuestionResData?
                            val feedback = if (response.isSuccess() && responseData != null) {
                                responseData.toFeedback(params.categoryId)
                            } else {
                                QuestionFeedback(
                                    null, null, null, false,
                                    response.msg,
                                    code = response.code,
                                )
                            }
                            continuation.resume(feedback)
                        }
                        if (logoutOnError)
                            Interfaces.getUserProvider().logout()
                        return
                    } else if (entity.code == "2007") {
                        // Code 2007 notifies the user provider whatever logoutOnError says, and
                        // then resumes with a failure feedback.
                        Interfaces.getUserProvider().onTokenInvalid()
                        val response = NetWorkResponse(
                            entity.code,
                            entity.msg ?: "",
                            null, null, null, null,
                            NetWorkStatus.Failure, entity.serverDate
                        )
                        if (continuation.isActive) {
                            val responseData = response.data as QuestionResData?
                            val feedback = if (response.isSuccess() && responseData != null) {
                                responseData.toFeedback(params.categoryId)
                            } else {
                                QuestionFeedback(
                                    null, null, null, false,
                                    response.msg,
                                    code = response.code,
                                )
                            }
                            continuation.resume(feedback)
                        }
                        return
                    } else {
                        // Any other code counts as a normal reply. A badge extra with a non-empty
                        // collection replaces the provider's medal list wholesale and triggers a
                        // refresh; a missing or empty list leaves the medals as they are.
                        entity.extra?.run {
                            if (type == "badge" && data != null && (data as Collection<*>).isNotEmpty()) {
                                Interfaces.getUserProvider().let {
                                    it.medals.clear()
                                    it.medals.addAll(data as Collection<MedalBean>)
                                    it.refreshMedals()
                                }
                            }
                        }
                        if (entity.data != null) {
                            message = entity.msg
                            responseCode = entity.code
                            val type = object : TypeToken<QuestionResData>() {}.type
                            // data was deserialized generically, so it is serialized back to JSON
                            // and parsed again with the QuestionResData token. The !! turns a null
                            // result into an exception for the catch block, which by now reports
                            // the saved code and msg.
                            val parsedData = Gson().fromJson<Any>(Gson().toJson(entity.data), type)!!
                            // With rawData set, the data element of the original body is also
                            // carried as a string. Objects and arrays are re-serialized,
                            // primitives are taken as their string form, and JSON null becomes an
                            // empty string.
                            val response = if (rawData) {
                                val rawJson = run {
                                    val jsonObject =
                                        JsonParser.parseString(responseString).asJsonObject
                                    val dataElement = jsonObject.get("data")
                                    when {
                                        dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                        dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                        dataElement.isJsonPrimitive -> dataElement.asString
                                        dataElement.isJsonNull -> ""
                                        else -> ""
                                    }
                                }
                                // A missing code defaults to -1000 while the status stays Success.
                                NetWorkResponse(
                                    entity.code ?: "-1000",
                                    entity.msg ?: "", parsedData,
                                    null, null, rawJson,
                                    NetWorkStatus.Success, entity.serverDate
                                )
                            } else {
                                NetWorkResponse(
                                    entity.code ?: "-1000",
                                    entity.msg ?: "", parsedData,
                                    null, null, null,
                                    NetWorkStatus.Success, entity.serverDate
                                )
                            }
                            if (continuation.isActive) {
                                // The reply becomes toFeedback(params.categoryId) only when
                                // isSuccess() holds and the parsed data is non-null; otherwise the
                                // fallback carries code and msg.
                                val responseData = response.data as QuestionResData?
                                val feedback = if (response.isSuccess() && responseData != null) {
                                    responseData.toFeedback(params.categoryId)
                                } else {
                                    QuestionFeedback(
                                        null, null, null, false,
                                        response.msg,
                                        code = response.code,
                                    )
                                }
                                continuation.resume(feedback)
                            }
                        } else {
                            // A normal code with no data keeps Success status. With no payload,
                            // though, the fallback feedback with the false flag is what reaches
                            // the caller.
                            val response = NetWorkResponse(
                                entity.code ?: "-1000",
                                entity.msg ?: "", null,
                                null, null, null,
                                NetWorkStatus.Success, entity.serverDate
                            )
                            if (continuation.isActive) {
                                val responseData = response.data as QuestionResData?
                                val feedback = if (response.isSuccess() && responseData != null) {
                                    responseData.toFeedback(params.categoryId)
                                } else {
                                    QuestionFeedback(
                                        null, null, null, false,
                                        response.msg,
                                        code = response.code,
                                    )
                                }
                                continuation.resume(feedback)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Example: if the JSON itself is malformed, nothing has been saved yet, so the
                    // result is -1001 with the R.string.a text. If converting data fails, the
                    // server's own code and msg are reused.
                    val finalCode = if (responseCode.isNullOrEmpty()) "-1001" else responseCode
                    val finalMsg = if (message.isNullOrEmpty()) getString(R.string.a) else message
                    val response = NetWorkResponse(
                        finalCode, finalMsg, null,
                        null, null, null,
                        NetWorkStatus.Failure, null
                    )
                    if (continuation.isActive) {
                        val responseData = response.data as QuestionResData?
                        val feedback = if (response.isSuccess() && responseData != null) {
                            responseData.toFeedback(params.categoryId)
                        } else {
                            QuestionFeedback(
                                null, null, null, false,
                                response.msg,
                                code = response.code,
                            )
                        }
                        continuation.resume(feedback)
                    }
                }
            } ?: run {
                // A successful status with a null body is reported like a transport failure, with
                // code -1000 and no server date.
                val response = NetWorkResponse(
                    "-1000",
                    getString(R.string.a),
                    null, null, null, null,
                    NetWorkStatus.Failure, null
                )
                if (continuation.isActive) {
                    val responseData = response.data as QuestionResData?
                    val feedback = if (response.isSuccess() && responseData != null) {
                        responseData.toFeedback(params.categoryId)
                    } else {
                        QuestionFeedback(
                            null, null, null, false,
                            response.msg,
                            code = response.code,
                        )
                    }
                    continuation.resume(feedback)
                }
            }
        } else {
            // Non-2xx replies use the HTTP status as the string code, for example 500 becomes
            // "500", and the reason phrase as msg. The body is never read.
            val response = NetWorkResponse(
                response.code().toString(),
                response.message() ?: "",
                null, null, null, null,
                NetWorkStatus.Failure, null
            )
            if (continuation.isActive) {
                val responseData = response.data as QuestionResData?
                val feedback = if (response.isSuccess() && responseData != null) {
                    responseData.toFeedback(params.categoryId)
                } else {
                    QuestionFeedback(
                        null, null, null, false,
                        response.msg,
                        code = response.code,
                    )
                }
                continuation.resume(feedback)
            }
        }
    }
}
