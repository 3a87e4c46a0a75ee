/*
 * Bridges a Retrofit call for a question list into a suspended coroutine. onFailure and onResponse
 * each map their outcome to a NetWorkResponse of QuestionResData and hand it to resumeFeedback,
 * which resumes the continuation with a QuestionFeedback. Both callbacks first drop the request's
 * tag from RetrofitUtil.callMap. onResponse reads the body as generic JSON, records the server
 * date, then branches on the business code. Session codes trigger a logout or clear user data,
 * while other codes sync badge medals and turn the data field into a typed result.
 */
package com.tortetra.base.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * 每日题目列表请求的回调，把响应解析为 [QuestionFeedback] 并恢复协程。
 */
class DailyQuestionCallback(
    private val tag: String,
    private val logoutOnFailure: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<QuestionFeedback>,
    private val questionType: Int
) : Callback<ResponseBody> {

    /** 请求失败时返回默认的失败反馈。 */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed before resuming. If callMap is null, nothing is removed.
        RetrofitUtil.callMap?.remove(tag)
        // A transport error carries no server code, so a fixed -1000 and the generic network error
        // text are reported.
        resumeFeedback(
            NetWorkResponse<QuestionResData>(
                code = "-1000",
                msg = getString(R.string.network_error),
                netWorkStatus = NetWorkStatus.Failure
            )
        )
    }

    /**
     * 题目接口的解析回调。
     *
     * 这里除了标准的 code/data 解包，还负责处理勋章同步、登录失效等通用分支，
     * 并把有价值的文本信息折叠回 [QuestionFeedback]。
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        // A non-2xx HTTP status is reported with its numeric status and reason phrase, without
        // reading the body. For example, HTTP 500 gives code "500".
        if (!response.isSuccessful) {
            resumeFeedback(
                NetWorkResponse<QuestionResData>(
                    code = response.code().toString(),
                    msg = response.message().orEmpty(),
                    netWorkStatus = NetWorkStatus.Failure
                )
            )
            return
        }

        val responseBody = response.body()
        // A successful status with no body is reported the same way as a transport error.
        if (responseBody == null) {
            resumeFeedback(
                NetWorkResponse<QuestionResData>(
                    code = "-1000",
                    msg = getString(R.string.network_error),
                    netWorkStatus = NetWorkStatus.Failure
                )
            )
            return
        }

        // These are filled only once a data payload is found. If converting that payload then
        // throws, the catch block reports the server's code and message. Before that point they
        // stay empty, and the catch falls back to -1001 and the network error text.
        var localMsg = ""
        var localCode = ""
        try {
            // The body is read fully into text once, and the same text is reused below for the
            // raw-data path.
            val json = responseBody.string()
            val currentTag = tag
            val currentLogoutOnFailure = logoutOnFailure
            val currentRawData = rawData
            val gson = Gson()
            val type = object : TypeToken<QuestionResData>() {}.type
            // Parsing goes through the raw class, so the data field is not yet a QuestionResData.
            // The typed conversion happens in the else branch.
            val networkResponse: NetWorkResponse<*> = gson.fromJson(json, NetWorkResponse::class.java)
            // The server date is recorded from every parsed response, whatever its code.
            ServerDateStore.setServerDate(networkResponse.serverDate)
            Logger.error("-----", "---tag:::$currentTag---code::::${networkResponse.code}")
            when {
                // Code 1001 logs out first, but only when logoutOnFailure is set. It then resumes
                // with a failure carrying the server message.
                networkResponse.code == "1001" -> {
                    if (currentLogoutOnFailure) {
                        Interfaces.getUserProvider().logout()
                    }
                    val bean =
                        NetWorkResponse<QuestionResData>(
                            code = networkResponse.code,
                            msg = networkResponse.msg.orEmpty(),
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )
                    resumeFeedback(bean)
                }

                (networkResponse.code == "103" || networkResponse.code == "105") &&
                    currentTag != "api/app/v1/user/signIn" -> {
                    // Codes 103 and 105 land here except for the sign-in endpoint, whose 103 and
                    // 105 responses go to the else branch. Here the caller is resumed before the
                    // optional logout.
                    val bean =
                        NetWorkResponse<QuestionResData>(
                            code = networkResponse.code,
                            msg = networkResponse.msg.orEmpty(),
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )
                    resumeFeedback(bean)
                    if (currentLogoutOnFailure) {
                        Interfaces.getUserProvider().logout()
                    }
                }

                networkResponse.code == "2007" -> {
                    // Code 2007 clears stored user data regardless of logoutOnFailure and reports
                    // 2007 as a failure.
                    Interfaces.getUserProvider().clearUserData()
                    val bean =
                        NetWorkResponse<QuestionResData>(
                            code = "2007",
                            msg = networkResponse.msg.orEmpty(),
                            data = null,
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = networkResponse.serverDate
                        )
                    resumeFeedback(bean)
                }

                else -> {
                    // When extra is tagged badge and carries a non-empty list, the stored medals
                    // are replaced wholesale and saved. This runs for every remaining code, before
                    // the data check.
                    if (networkResponse.extra?.type == "badge") {
                        val medalList = networkResponse.extra?.data
                        if (!medalList.isNullOrEmpty()) {
                            // extra 中带有勋章数据时同步到本地。
                            Interfaces.getUserProvider().getMedals().clear()
                            Interfaces.getUserProvider().getMedals()
                                .addAll(networkResponse.extra?.data!!)
                            Interfaces.getUserProvider().saveMedals()
                        }
                    }

                    if (networkResponse.data != null) {
                        localMsg = networkResponse.msg.orEmpty()
                        localCode = networkResponse.code.orEmpty()
                        // The untyped data is written back to JSON and re-read with the
                        // QuestionResData token to get a typed object. A payload that does not fit
                        // throws into the catch below, which then reports the server's code and
                        // message as a failure.
                        val parseData: QuestionResData = gson.fromJson(gson.toJson(networkResponse.data), type)!!
                        if (currentRawData) {
                            // With rawData set, the original JSON text of the data field is also
                            // kept. An object or array is re-serialized, a primitive gives its
                            // string form (5 becomes "5"), and JSON null yields an empty string.
                            val jsonElement = JsonParser.parseString(json)
                            val data = jsonElement.asJsonObject.get("data")
                            val result: String = when {
                                data.isJsonObject -> {
                                    Gson().toJson(data.asJsonObject)
                                }

                                data.isJsonArray -> {
                                    Gson().toJson(data.asJsonArray)
                                }

                                data.isJsonPrimitive -> data.asString
                                data.isJsonNull -> null
                                else -> null
                            }.orEmpty()
                            val prefixDataResponse =
                                NetWorkResponse(
                                    code = networkResponse.code ?: "-1000",
                                    msg = networkResponse.msg.orEmpty(),
                                    data = parseData,
                                    stringData = result,
                                    netWorkStatus = NetWorkStatus.Success,
                                    serverDate = networkResponse.serverDate
                                )
                            resumeFeedback(prefixDataResponse)
                        } else {
                            val bean = NetWorkResponse(
                                code = networkResponse.code ?: "-1000",
                                msg = networkResponse.msg.orEmpty(),
                                data = parseData,
                                netWorkStatus = NetWorkStatus.Success,
                                serverDate = networkResponse.serverDate
                            )
                            resumeFeedback(bean)
                        }
                    } else {
                        // A response without data is still marked success, but resumeFeedback
                        // turns it into a message-only feedback because data is null.
                        val bean = NetWorkResponse<QuestionResData>(
                            code = networkResponse.code ?: "-1000",
                            msg = networkResponse.msg.orEmpty(),
                            data = null,
                            netWorkStatus = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate
                        )
                        resumeFeedback(bean)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during parsing or the branches above ends here and is logged before a
            // failure is resumed.
            Logger.error("RetrofitUtil", e.message.orEmpty())
            val bean = NetWorkResponse<QuestionResData>(
                code = if (localCode.isEmpty()) "-1001" else localCode,
                msg = if (localMsg.isEmpty()) getString(R.string.network_error) else localMsg,
                netWorkStatus = NetWorkStatus.Failure
            )
            resumeFeedback(bean)
        }
    }

    /** 成功且有数据时转换为题目反馈，否则只携带提示信息。 */
    private fun resumeFeedback(bean: NetWorkResponse<QuestionResData>) {
        // Only a successful response with data is converted through toFeedback with this
        // callback's questionType. Every other case yields a feedback with three nulls, false and
        // the message, so callers still receive the text for codes such as 1001 or 2007.
        val data = bean.data
        if (bean.isSuccess() && data != null) {
            continuation.resume(data.toFeedback(questionType))
        } else {
            continuation.resume(QuestionFeedback(null, null, null, false, bean.msg.orEmpty()))
        }
    }
}
