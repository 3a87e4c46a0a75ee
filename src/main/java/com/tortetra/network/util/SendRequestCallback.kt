/*
 * Maps a Retrofit ResponseBody call result to a single NetWorkResponse delivered through the
 * caller's lambda, clearing the tag's call map entry first. Failed transport, non-2xx status and a
 * missing body give Failure without parsing. Otherwise the JSON envelope is read once, the server
 * date recorded, and session codes 1001, 103, 105 and 2007 turned into Failure with logout or
 * token refresh. A badge extra replaces the medal list. Remaining data is converted through
 * SendRequestTypeToken into a generic object tree, with the data field's JSON text added when
 * rawData is true.
 */
package com.tortetra.network.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance serves one request; tag, logout and rawData steer call map cleanup, the sign-in
 * exemption, the logout side effects and whether stringData is filled.
 */
internal class SendRequestCallback(
    private val callback: (NetWorkResponse<Any?>) -> Unit,
    private val tag: String,
    private val logout: Boolean,
    private val rawData: Boolean,
) : Callback<ResponseBody> {
    /**
     * Any thrown cause, whatever its kind, yields the same -1000 Failure with the request_failed
     * string.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(tag)
        callback(NetWorkResponse("-1000", getString(com.tortetra.network.R.string.request_failed), status = NetWorkStatus.Failure))
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>,
    ) {
        RetrofitUtil.getCallMap()?.remove(tag)
        if (response.isSuccessful) {
            val body = response.body() ?: run {
                callback(NetWorkResponse("-1000", getString(com.tortetra.network.R.string.request_failed), status = NetWorkStatus.Failure))
                return
            }
            var errorMsg = ""
            var errorCode = ""
            // Stays false until the wrapper below delivers a result; the catch block checks it so
            // a throwing caller callback never receives a second result.
            var delivered = false
            val callback: (NetWorkResponse<Any?>) -> Unit = { delivered = true; this.callback(it) }
            try {
                val data = body.string()
                val gson = Gson()
                // The whole text is bound to the raw class, so only envelope fields are read here
                // and data stays untyped until converted below.
                val baseData = gson.fromJson(data, NetWorkResponse::class.java)
                ServerDateStore.setServerDate(baseData.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + baseData.code)
                // For 1001, the optional logout runs before the caller is told, and the return
                // skips extra and data handling.
                if (baseData.code == "1001") {
                    if (logout) {
                        Interfaces.userProvider.logout()
                    }
                    callback(
                        NetWorkResponse(
                            baseData.code,
                            baseData.msg.orEmpty(),
                            null,
                            serverDate = baseData.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                    )
                    return
                } else if (baseData.code == "103" || baseData.code == "105") {
                    // Only the sign-in path escapes this branch, so a 103 or 105 from sign-in
                    // continues to the extra and data steps.
                    if (tag != "api/app/v1/user/signIn") {
                        callback(
                            NetWorkResponse(
                                baseData.code,
                                baseData.msg.orEmpty(),
                                null,
                                serverDate = baseData.serverDate,
                                status = NetWorkStatus.Failure,
                            )
                        )
                        if (logout) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    }
                } else if (baseData.code == "2007") {
                    // Code 2007 triggers refreshToken and still reports Failure, leaving any retry
                    // to the caller.
                    Interfaces.userProvider.refreshToken()
                    callback(
                        NetWorkResponse(
                            "2007",
                            baseData.msg.orEmpty(),
                            null,
                            serverDate = baseData.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                    )
                    return
                }
                if (baseData.extra != null) {
                    if (baseData.extra.type == "badge") {
                        // The non-empty check makes the following !! hold and keeps an empty badge
                        // payload from clearing existing medals.
                        if (!baseData.extra.data.isNullOrEmpty()) {
                            Interfaces.userProvider.getMedalList().clear()
                            Interfaces.userProvider.getMedalList()
                                .addAll(baseData.extra.data!!)
                            Interfaces.userProvider.notifyMedalChanged()
                        }
                    }
                }
                // From here on, a thrown conversion error is reported with the server's code and
                // msg, not -1001.
                if (baseData.data != null) {
                    errorMsg = baseData.msg.orEmpty()
                    errorCode = baseData.code.orEmpty()
                    // SendRequestTypeToken is a TypeToken<Any>, so maps, lists, strings, Double
                    // numbers and booleans come back, never a specific model class.
                    val type = SendRequestTypeToken().type
                    val result = gson.fromJson<Any>(gson.toJson(baseData.data), type)!!
                    if (rawData) {
                        val jsonElement =
                            JsonParser.parseString(data).asJsonObject["data"]
                        // A string primitive is returned without quotes and a number such as 3.5
                        // as "3.5"; objects and arrays keep their JSON text, and JSON null gives
                        // "".
                        val json = when {
                            jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                            jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                            jsonElement.isJsonPrimitive -> jsonElement.asString
                            jsonElement.isJsonNull -> ""
                            else -> ""
                        }
                        callback(
                            NetWorkResponse(
                                baseData.code ?: "-1000",
                                baseData.msg ?: "",
                                result,
                                stringData = json,
                                serverDate = baseData.serverDate,
                                status = NetWorkStatus.Success,
                            )
                        )
                    } else {
                        callback(
                            NetWorkResponse(
                                baseData.code ?: "-1000",
                                baseData.msg ?: "",
                                result,
                                serverDate = baseData.serverDate,
                                status = NetWorkStatus.Success,
                            )
                        )
                    }
                } else {
                    // Success with null data: for example, a reply with code and msg but no data
                    // field lands here.
                    callback(
                        NetWorkResponse(
                            baseData.code ?: "-1000", baseData.msg ?: "", null,
                            serverDate = baseData.serverDate,
                            status = NetWorkStatus.Success,
                        )
                    )
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                if (delivered) return
                // Falls back to -1001 and request_failed when parsing failed before any data was
                // seen.
                callback(
                    NetWorkResponse(
                        errorCode.ifEmpty { "-1001" },
                        errorMsg.ifEmpty { getString(com.tortetra.network.R.string.request_failed) },
                        status = NetWorkStatus.Failure,
                    )
                )
            }
        } else {
            // The HTTP status code becomes the result code as text, alongside the status message,
            // and the body is not read.
            callback(
                NetWorkResponse(
                    response.code().toString(),
                    response.message() ?: "",
                    status = NetWorkStatus.Failure,
                )
            )
        }
    }
}
