/*
 * Turns the outcome of a Retrofit call with a raw ResponseBody into one NetWorkResponse for the
 * caller's callback. Every outcome first drops the tag's entry from RetrofitUtil's call map.
 * Transport failures, non-2xx replies and null bodies become Failure results. A readable body is
 * parsed once: its server date is stored, codes 1001, 103, 105 and 2007 end in Failure with
 * user-provider side effects, and a badge extra refills the medal list. The data field becomes a
 * generic object tree, and when rawData is set it is also attached as JSON text.
 */
package com.tortetra.network.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
 * tag keys the call map entry and is compared against the sign-in path, logout allows session
 * codes to log the user out, and rawData adds stringData to successful results.
 */
internal class RawBodyCallback(
    private val callback: (NetWorkResponse<Any?>) -> Unit,
    private val tag: String,
    private val logout: Boolean,
    private val rawData: Boolean,
) : Callback<ResponseBody> {
    /**
     * t is never inspected, so every transport failure maps to code -1000 with the localized
     * request_failed text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(tag)
        callback(NetWorkResponse("-1000", getString(com.tortetra.network.R.string.request_failed), status = NetWorkStatus.Failure))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        if (response.isSuccessful) {
            // A 2xx reply can still carry a null body, and it is reported the same way as a
            // transport failure.
            val body = response.body() ?: run {
                callback(NetWorkResponse("-1000", getString(com.tortetra.network.R.string.request_failed), status = NetWorkStatus.Failure))
                return
            }
            var errorMsg = ""
            var errorCode = ""
            var delivered = false
            // Shadows the field so each delivery below sets delivered; if the caller's own
            // callback throws, the catch block returns instead of sending a second, contradicting
            // Failure.
            val callback: (NetWorkResponse<Any?>) -> Unit = { delivered = true; this.callback(it) }
            try {
                // string() consumes the body, which can be read only once, so the text is kept and
                // reused for the rawData re-parse.
                val data = body.string()
                val gson = Gson()
                // If the text is not a JSON object, Gson throws; if it parses to null, the next
                // line throws; the catch block then reports -1001.
                val baseData = gson.fromJson(data, NetWorkResponse::class.java)
                ServerDateStore.setServerDate(baseData.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + baseData.code)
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
                    // The sign-in request is exempt: there a 103 or 105 falls through to normal
                    // handling and can come back as Success. Elsewhere the caller is told before
                    // the optional logout, the reverse of the 1001 order.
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
                    // A token refresh is started and the request is reported as failed with code
                    // 2007; nothing here retries it.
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
                        if (!baseData.extra.data.isNullOrEmpty()) {
                            // The list is replaced, not merged, and only for a non-empty badge
                            // payload, so an empty one leaves current medals in place.
                            Interfaces.userProvider.getMedalList().clear()
                            Interfaces.userProvider.getMedalList()
                                .addAll(baseData.extra.data!!)
                            Interfaces.userProvider.notifyMedalChanged()
                        }
                    }
                }
                if (baseData.data != null) {
                    // Recording code and msg once data is present lets the catch block report the
                    // server's values. For example, code 200 with msg ok, followed by a throwing
                    // re-parse, gives Failure carrying 200 and ok.
                    errorMsg = baseData.msg.orEmpty()
                    errorCode = baseData.code.orEmpty()
                    // With type Any, the toJson/fromJson round trip rebuilds data as plain maps,
                    // lists, strings, Double numbers and booleans.
                    val type = object : TypeToken<Any>() {}.type
                    val result = gson.fromJson<Any>(gson.toJson(baseData.data), type)!!
                    if (rawData) {
                        val jsonElement =
                            JsonParser.parseString(data).asJsonObject["data"]
                        // Objects and arrays are re-serialized as JSON text. A primitive yields
                        // its text form, so a string comes back unquoted and 12 becomes "12". JSON
                        // null yields an empty string.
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
                    // A reply without data still counts as Success with null data; a missing code
                    // falls back to -1000 and a missing msg to empty.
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
                callback(
                    NetWorkResponse(
                        errorCode.ifEmpty { "-1001" },
                        errorMsg.ifEmpty { getString(com.tortetra.network.R.string.request_failed) },
                        status = NetWorkStatus.Failure,
                    )
                )
            }
        } else {
            // Parsing is skipped; an HTTP 404, for instance, is delivered as code "404" with the
            // status message.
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
