/*
 * Turns a Retrofit ResponseBody reply into one String and uses it to resume a suspended coroutine.
 * Both onFailure and onResponse wrap each outcome in a NetWorkResponse. They resume with its
 * stringData only when isSuccess() reports true and stringData is non-null, and otherwise with an
 * empty string. Before resuming, each callback removes this path's entry from
 * RetrofitUtil.callMap. Parsed replies also record the server date and may log the user out, call
 * handleCode2007 or replace the medal list, depending on the code and the extra payload.
 */
package com.tortetra.base.ui.localweb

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
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * CommonLocalWebViewModel 里 summary 请求的 Callback：
 * 解析响应后用 stringData 恢复协程，失败或无数据时恢复为空串。
 */
private class CommonLocalWebViewModelSummaryCallback(
    private val path: String,
    private val clearSession: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<String>
) : Callback<ResponseBody> {
    /**
     * On a transport failure the throwable is not inspected. A Failure response with code -1000
     * and the network_error string is built before resuming.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the path first means the entry is cleared for failed requests as well as
        // answered ones.
        RetrofitUtil.callMap?.remove(path)
        NetWorkResponse<Any>(
            code = "-1000",
            msg = getString2(
                R.string.network_error
            ),
            status = NetWorkStatus.Failure
        ).let {
            // Every branch ends with this same check: it resumes with stringData when isSuccess()
            // is true and stringData is non-null, and with "" in all other cases.
            if (it.isSuccess()) {
                it.stringData?.let { result ->
                    continuation.resume(result)
                } ?: continuation.resume("")
            } else {
                continuation.resume("")
            }
        }
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        RetrofitUtil.callMap?.remove(path)
        // Only 2xx replies are parsed; any other HTTP status goes to the else branch at the end.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply with no body is handled like a transport failure. It returns early so
            // the parsing below never sees a null body.
            if (body == null) {
                NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(
                        R.string.network_error
                    ),
                    status = NetWorkStatus.Failure
                ).let {
                    if (it.isSuccess()) {
                        it.stringData?.let { result ->
                            continuation.resume(result)
                        } ?: continuation.resume("")
                    } else {
                        continuation.resume("")
                    }
                }
                return
            }

            // code and msg are only filled in by the data-carrying branch. The catch block can
            // therefore tell whether the server's code had already been read when the exception
            // was thrown.
            var code = ""
            var msg = ""
            try {
                // string() consumes the body stream, which can be read only once. The raw text is
                // therefore kept in resultPre and reused later for the rawData parse.
                val resultPre = body.string()
                val jsonObject = Gson().fromJson(resultPre, NetWorkResponse::class.java)
                // The server date is stored for every reply that parses, before any code is
                // examined.
                ServerDateStore.setServerDate(jsonObject.serverDate)
                Logger.error("-----", "---tag:::${path}---code::::" + jsonObject.code)
                when {
                    // For code 1001, the user is logged out first when clearSession is set, and
                    // the coroutine is then resumed with a Failure response.
                    jsonObject.code == "1001" -> {
                        if (clearSession) {
                            Interfaces.getUserProvider().logout()
                        }
                        NetWorkResponse<Any>(
                            code = jsonObject.code,
                            msg = jsonObject.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = jsonObject.serverDate
                        ).let {
                            if (it.isSuccess()) {
                                it.stringData?.let { result ->
                                    continuation.resume(result)
                                } ?: continuation.resume("")
                            } else {
                                continuation.resume("")
                            }
                        }
                    }

                    (jsonObject.code == "103" || jsonObject.code == "105") && path != "api/app/v1/user/signIn" -> {
                        // Codes 103 and 105 on any path other than the sign-in path string resume
                        // the coroutine first and log out afterwards when clearSession is set.
                        // This is the reverse of the 1001 order.
                        NetWorkResponse<Any>(
                            code = jsonObject.code,
                            msg = jsonObject.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = jsonObject.serverDate
                        ).let {
                            if (it.isSuccess()) {
                                it.stringData?.let { result ->
                                    continuation.resume(result)
                                } ?: continuation.resume("")
                            } else {
                                continuation.resume("")
                            }
                        }
                        if (clearSession) {
                            Interfaces.getUserProvider().logout()
                        }
                    }

                    jsonObject.code == "2007" -> {
                        // Code 2007 is passed to handleCode2007 whether or not clearSession is
                        // set, and the coroutine is then resumed with a Failure response.
                        Interfaces.getUserProvider().handleCode2007()
                        NetWorkResponse<Any>(
                            code = "2007",
                            msg = jsonObject.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = jsonObject.serverDate
                        ).let {
                            if (it.isSuccess()) {
                                it.stringData?.let { result ->
                                    continuation.resume(result)
                                } ?: continuation.resume("")
                            } else {
                                continuation.resume("")
                            }
                        }
                    }

                    else -> {
                        // The medal update runs for every remaining code, even when data is null.
                        // The provider's list is cleared and refilled in place only when
                        // extra.data is non-empty, and then notifyMedalChanged is called.
                        if (jsonObject.extra?.type == "badge") {
                            if (!jsonObject.extra?.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList()
                                    .addAll(jsonObject.extra?.data!!)
                                Interfaces.getUserProvider().notifyMedalChanged()
                            }
                        }
                        if (jsonObject.data != null) {
                            msg = jsonObject.msg
                            code = jsonObject.code
                            // data is round-tripped through Gson into a plain Any tree. Under
                            // Gson's default Object mapping, a numeric 42 becomes the Double 42.0.
                            val type = object : TypeToken<Any>() {}.type
                            val parsed: Any = Gson().fromJson<Any>(
                                Gson().toJson(jsonObject.data),
                                type
                            )!!
                            // With rawData, data is read from the original JSON text rather than
                            // from the round-tripped tree, so numbers and structure keep the form
                            // the server sent.
                            if (rawData) {
                                var data = ""
                                val dataPre = JsonParser.parseString(resultPre).asJsonObject.get("data")
                                if (dataPre.isJsonObject) {
                                    val obj = dataPre.asJsonObject
                                    data = Gson().toJson(obj)
                                } else if (dataPre.isJsonArray) {
                                    val array = dataPre.asJsonArray
                                    data = Gson().toJson(array)
                                } else if (dataPre.isJsonPrimitive) {
                                    // A primitive is unwrapped to its text, so a data value of 42
                                    // yields "42" and the string ok yields ok without quotes.
                                    data = dataPre.asString
                                } else if (dataPre.isJsonNull) {
                                    data = ""
                                }

                                NetWorkResponse<Any>(
                                    code = jsonObject.code ?: "-1000",
                                    msg = jsonObject.msg ?: "",
                                    data = parsed,
                                    stringData = data,
                                    status = NetWorkStatus.Success,
                                    serverDate = jsonObject.serverDate
                                ).let {
                                    if (it.isSuccess()) {
                                        it.stringData?.let { result ->
                                            continuation.resume(result)
                                        } ?: continuation.resume("")
                                    } else {
                                        continuation.resume("")
                                    }
                                }
                            } else {
                                // Without rawData, stringData is the serialised tree. The earlier
                                // 42 comes back as 42.0, and a string ok comes back with its JSON
                                // quotes.
                                NetWorkResponse<Any>(
                                    code = jsonObject.code ?: "-1000",
                                    msg = jsonObject.msg ?: "",
                                    data = parsed,
                                    stringData = Gson().toJson(parsed),
                                    status = NetWorkStatus.Success,
                                    serverDate = jsonObject.serverDate
                                ).let {
                                    if (it.isSuccess()) {
                                        it.stringData?.let { result ->
                                            continuation.resume(result)
                                        } ?: continuation.resume("")
                                    } else {
                                        continuation.resume("")
                                    }
                                }
                            }
                        } else {
                            // When data is null, the response is built without data or stringData
                            // and resumed through the usual isSuccess check.
                            NetWorkResponse<Any>(
                                code = jsonObject.code ?: "-1000",
                                msg = jsonObject.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Success,
                                serverDate = jsonObject.serverDate
                            ).let {
                                if (it.isSuccess()) {
                                    it.stringData?.let { result ->
                                        continuation.resume(result)
                                    } ?: continuation.resume("")
                                } else {
                                    continuation.resume("")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON, a failing non-null assertion on the parsed tree, and any other
                // exception during parsing all land here.
                Logger.error("RetrofitUtil", e.message ?: "")
                // If the exception happened after the server code and message were copied, those
                // values are kept. Otherwise -1001 and the network_error string are used.
                if (code.isEmpty()) {
                    code = "-1001"
                }
                if (msg.isEmpty()) {
                    msg = getString2(R.string.network_error)
                }
                NetWorkResponse<Any>(
                    code = code,
                    msg = msg,
                    status = NetWorkStatus.Failure
                ).let {
                    if (it.isSuccess()) {
                        it.stringData?.let { result ->
                            continuation.resume(result)
                        } ?: continuation.resume("")
                    } else {
                        continuation.resume("")
                    }
                }
            }
        } else {
            // For a non-2xx HTTP status, the code becomes the status number as text, for example
            // "500", and msg is the HTTP reason phrase or "".
            NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            ).let {
                if (it.isSuccess()) {
                    it.stringData?.let { result ->
                        continuation.resume(result)
                    } ?: continuation.resume("")
                } else {
                    continuation.resume("")
                }
            }
        }
    }
}
