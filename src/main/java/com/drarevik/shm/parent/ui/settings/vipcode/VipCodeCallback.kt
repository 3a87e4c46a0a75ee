/*
 * Turns a Retrofit callback on a raw response body into a NetWorkResponse and resumes the
 * suspended coroutine with it. Transport errors, non-2xx replies and empty bodies become Failure
 * results. Otherwise the body is parsed as NetWorkResponse JSON and the server date is recorded.
 * Some business codes trigger side effects on the user provider and return Failure. Everything
 * else returns Success, with data re-read as a generic tree. The url is the key removed from
 * RetrofitUtil.pendingCalls, and it is also checked against the sign-in path.
 */
package com.drarevik.shm.parent.ui.settings.vipcode

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

class VipCodeCallback(
    private val url: String,
    private val resetOnFailure: Boolean,
    private val parseData: Boolean,
    private val continuation: CancellableContinuation<NetWorkResponse<Any>>,
) : Callback<ResponseBody> {
    /**
     * Transport failures, where no HTTP reply arrived, resolve with a fixed code and a localized
     * message after the url is dropped from the pending-call map.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls?.remove(url)
        continuation.resume(
            NetWorkResponse<Any>(
                "-1000", getString(com.tortetra.network.R.string.a),
                status = NetWorkStatus.Failure
            )
        )
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.pendingCalls?.remove(url)
        // Non-2xx replies skip body parsing: the HTTP status becomes the code (for example, 404
        // becomes "404") and the reason phrase becomes the message.
        if (!response.isSuccessful) {
            continuation.resume(
                NetWorkResponse<Any>(
                    response.code().toString(),
                    response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            )
        } else {
            val body = response.body()
            if (body == null) {
                continuation.resume(
                    NetWorkResponse<Any>(
                        "-1000", getString(com.tortetra.network.R.string.a),
                        status = NetWorkStatus.Failure
                    )
                )
                return
            }
            // code and msg stay empty until a success path fills them, so the catch block can tell
            // whether parsing got that far.
            var code = ""
            var msg = ""
            try {
                // An OkHttp body can be read only once, so the text is kept in strBody and reused
                // later by JsonParser.
                val strBody = body.string()
                val gson = Gson()
                val currentData = gson.fromJson(strBody, NetWorkResponse::class.java)
                // The server date is stored before any code check, so failure replies update it
                // too.
                ServerDateStore.setServerDate(currentData.serverDate)
                Logger.error("-----", "---tag:::$url" + "---code::::" + currentData.code)
                // Code 1001 resets the user state if resetOnFailure is set, then resumes with
                // Failure, carrying the server message and date.
                if (currentData.code == "1001") {
                    if (resetOnFailure) {
                        Interfaces.getUserProvider().resetState()
                    }
                    continuation.resume(
                        NetWorkResponse<Any>(
                            currentData.code,
                            currentData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = currentData.serverDate
                        ),
                    )
                    return
                }
                // Codes 103 and 105 are handled like 1001, except on the sign-in endpoint, where
                // they fall through to normal handling. Here the coroutine is resumed before the
                // reset runs.
                if ((currentData.code == "103" || currentData.code == "105") && url != "api/app/v1/user/signIn") {
                    continuation.resume(
                        NetWorkResponse<Any>(
                            currentData.code,
                            currentData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = currentData.serverDate
                        ),
                    )
                    if (resetOnFailure) {
                        Interfaces.getUserProvider().resetState()
                    }
                    return
                }

                // Code 2007 clears the guide status whatever resetOnFailure says, and returns
                // Failure.
                if (currentData.code == "2007") {
                    Interfaces.getUserProvider().clearGuideStatus()
                    continuation.resume(
                        NetWorkResponse<Any>(
                            "2007",
                            currentData.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = currentData.serverDate
                        ),
                    )
                    return
                }


                // A badge extra with a non-empty list replaces the provider's medals with that
                // list and clears the kids. A null or empty list leaves both unchanged.
                if (currentData.extra != null && currentData.extra!!.type == "badge") {
                    if (!currentData.extra!!.data.isNullOrEmpty()) {
                        Interfaces.getUserProvider().let {
                            it.getMedals().clear()
                            val medals = it.getMedals()
                            medals.addAll(currentData.extra!!.data!!)
                            it.clearKids()
                        }
                    }
                }

                if (currentData.data != null) {
                    code = currentData.code
                    msg = currentData.msg

                    val dataType = AnyTypeToken().type
                    // data is serialized again and read back as Any, so Gson yields a plain tree
                    // of maps, lists, strings, doubles and booleans rather than a typed model.
                    val obj = gson.fromJson<Any>(gson.toJson(currentData.data), dataType)!!

                    var currentResponse = NetWorkResponse<Any>(
                        code ?: "-1000",
                        msg ?: "",
                        obj,
                        status = NetWorkStatus.Success,
                        serverDate = currentData.serverDate
                    )

                    var responseStr: String? = null
                    // With parseData set, the raw data field is also exposed as text. Objects and
                    // arrays become their JSON, primitives go through asString (a number 5 becomes
                    // "5"), and JSON null becomes an empty string.
                    if (parseData) {
                        // 1. 用现代方式解析整个JSON
                        val jsonObject = JsonParser.parseString(strBody).asJsonObject

                        // 2. 获取data字段
                        val dataElement = jsonObject.get("data")

                        // 3. 根据类型进行处理
                        responseStr = when {
                            dataElement.isJsonObject -> {
                                // 对于JsonObject，使用Gson序列化为字符串
                                Gson().toJson(dataElement.asJsonObject)
                            }
                            dataElement.isJsonArray -> {
                                // 对于JsonArray，使用Gson序列化为字符串
                                Gson().toJson(dataElement.asJsonArray)
                            }
                            dataElement.isJsonPrimitive -> {
                                // 对于原始类型，直接获取字符串值
                                dataElement.asString
                            }
                            dataElement.isJsonNull -> {
                                // 对于null类型，使用空字符串
                                ""
                            }
                            else -> {
                                ""
                            }
                        }
                        // Carries responseStr alongside the same code, message, payload and date
                        // as currentResponse.
                        val resp = NetWorkResponse<Any>(
                            code ?: "-1000",
                            msg ?: "",
                            obj,
                            null,
                            null,
                            responseStr,
                            NetWorkStatus.Success,
                            currentData.serverDate
                        )
                        currentResponse = resp
                    }
                    continuation.resume(currentResponse)
                    return
                }
                // A reply without data still resolves as Success, carrying the server code and
                // message.
                code = currentData.code ?: "-1000"
                msg = currentData.msg ?: ""
                continuation.resume(
                    NetWorkResponse<Any>(
                        code,
                        msg,
                        status = NetWorkStatus.Success,
                        serverDate = currentData.serverDate
                    )
                )

            } catch (exception: Exception) {
                Logger.error("RetrofitUtil", exception.message ?: "")
                // If parsing fails before code is set, for example on malformed JSON, the result
                // is "-1001" with the localized fallback message. Once code and msg have been set,
                // they are kept.
                code = if (code.isEmpty()) "-1001" else code
                msg = if (msg.isEmpty()) getString(com.tortetra.network.R.string.a) else msg
                continuation.resume(
                    NetWorkResponse<Any>(
                        code,
                        msg,
                        status = NetWorkStatus.Failure
                    )
                )
            }
        }
    }
}
