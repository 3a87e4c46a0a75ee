/*
 * Handles the Retrofit result of a POST-style request by producing one NetWorkResponse for the
 * caller's callback, after removing the request tag from RetrofitUtil.getCalls(). No response, a
 * non-2xx status or a missing body yields Failure. A readable 2xx body is parsed with Gson, its
 * server date is saved, and the server code chooses the route: 1001, 103/105 or 2007 go to the
 * user provider and fail, while any other code updates badges and succeeds. A delivered flag
 * guarantees the catch block never answers a request the callback already received.
 */
package com.tortetra.network.util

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
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import okhttp3.ResponseBody

/**
 * tag is both the key dropped from RetrofitUtil.getCalls() and the value compared with the sign-in
 * path; showLogoutDialog gates the logout calls; show200dataStrMethod controls whether Success
 * results carry the data field as text.
 */
class RetrofitUtilPostCallback(
    private val callback: (NetWorkResponse<Any>) -> Unit,
    private val tag: String,
    private val showLogoutDialog: Boolean,
    private val show200dataStrMethod: Boolean
) : Callback<ResponseBody> {

    /**
     * A transport failure gives code -1000 with the call_failed string; the Throwable itself is
     * not passed on.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCalls()?.remove(tag)
        val response = NetWorkResponse<Any>("-1000", getString2(R.string.call_failed), null, null, null, null, NetWorkStatus.Failure, null)
        callback.invoke(response)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Removal comes first, so every branch below frees the tag, including ones that throw.
        RetrofitUtil.getCalls()?.remove(tag)
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A 2xx status without a body is reported exactly like a transport failure.
            if (responseBody == null) {
                val response = NetWorkResponse<Any>("-1000", getString2(R.string.call_failed), null, null, null, null, NetWorkStatus.Failure, null)
                callback.invoke(response)
            } else {
                //服务器数据解析
                var dataCode = ""
                var dataMsg = ""
                var delivered = false
                try {
                    // The body stream can be read only once, so the text is kept for the second
                    // parse in the data-string branch.
                    val nDataJson = responseBody.string()
                    val gson = Gson()
                    // With the raw class, nested data stays in Gson's generic form; blank text
                    // makes fromJson return null and the next line throws, ending in the catch
                    // with -1001.
                    val nData = gson.fromJson(nDataJson, NetWorkResponse::class.java)
                    // Saved before the code checks, so even rejected requests refresh the stored
                    // server date.
                    ServerDateStore.setServerDate(nData.serverDate)
                    Logger.error("-----", "---tag:::${tag}---code::::${nData.code}")
                    //服务器按code处理
                    //1001：需要时交给用户模块注销，并回调失败
                    if (nData.code == "1001") {
                        if (showLogoutDialog) {
                            Interfaces.userProvider.logout()
                        }
                        val failureResponse = NetWorkResponse<Any>(nData.code, nData.msg ?: "", null, null, null, null, NetWorkStatus.Failure, nData.serverDate)
                        delivered = true
                        callback.invoke(failureResponse)  // 1001统一回调接口
                        return
                    }
                    //103、105（登录接口除外）：先回调失败，需要时再注销
                    if ((nData.code == "103" || nData.code == "105") && tag != "api/app/v1/user/signIn") {
                        // The caller hears about the failure before logout runs, the reverse of
                        // the 1001 order; the sign-in request bypasses this branch and is reported
                        // as Success with the server's code.
                        val failureResponse = NetWorkResponse<Any>(nData.code, nData.msg ?: "", null, null, null, null, NetWorkStatus.Failure, nData.serverDate)
                        delivered = true
                        callback.invoke(failureResponse)
                        if (showLogoutDialog) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    }

                    //2007：交给用户模块处理，并回调失败
                    if (nData.code == "2007") {
                        // The provider's handler runs first, then the caller gets a Failure whose
                        // code is always "2007".
                        Interfaces.userProvider.handleCode2007()
                        val failureResponse = NetWorkResponse<Any>("2007", nData.msg ?: "", null, null, null, null, NetWorkStatus.Failure, nData.serverDate)
                        delivered = true
                        callback.invoke(failureResponse)
                        return
                    }
                    //更新勋章
                    val badgeData = nData.extra?.data
                    // A non-empty badge list overwrites the provider's medal list in place and
                    // notifies it before the callback runs; a missing or empty list keeps the
                    // current medals.
                    if (nData.extra?.type == "badge" && badgeData != null && badgeData.isNotEmpty()) {
                        Interfaces.userProvider.getMedalList().clear()
                        Interfaces.userProvider.getMedalList().addAll(nData.extra!!.data!!)
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                    if (nData.data != null) {
                        dataMsg = nData.msg
                        // Saved here so that an exception later in this branch fails with the
                        // server's own code and message rather than -1001.
                        dataCode = nData.code
                        val typeToken = object : TypeToken<Any>() {}.type
                        // Serializing data and reading it back as Any gives Gson's generic values,
                        // so a field like {"n":2} comes back as a map holding 2.0.
                        val data = gson.toJson(nData.data).run { gson.fromJson<Any>(this, typeToken)!! }
                        if (show200dataStrMethod) {
                            val jsonData = JsonParser.parseString(nDataJson).asJsonObject["data"]
                            // A JSON object or array is written back as compact JSON; a primitive
                            // yields its plain text, so "ok" gives ok and true gives "true".
                            val dataStr = if (jsonData.isJsonObject) {
                                Gson().toJson(jsonData.asJsonObject)
                            } else if (jsonData.isJsonArray) {
                                Gson().toJson(jsonData.asJsonArray)
                            } else if (jsonData.isJsonPrimitive) {
                                jsonData.asString
                            } else if (jsonData.isJsonNull) {
                                ""
                            } else {
                                ""
                            }
                            // When the server sent no code, -1000 stands in.
                            val response = NetWorkResponse(nData.code ?: "-1000", nData.msg ?: "", data, null, null, dataStr, NetWorkStatus.Success, nData.serverDate)
                            // Marked delivered before the call, so an exception raised inside the
                            // callback only logs and returns instead of sending a second Failure.
                            delivered = true
                            callback.invoke(response)
                        } else {
                            val response = NetWorkResponse(nData.code ?: "-1000", nData.msg ?: "", data, null, null, null, NetWorkStatus.Success, nData.serverDate)
                            delivered = true
                            callback.invoke(response)
                        }
                    } else {
                        // A body without data still succeeds, with only code, message and server
                        // date.
                        val response = NetWorkResponse<Any>(nData.code ?: "-1000", nData.msg ?: "", null, null, null, null, NetWorkStatus.Success, nData.serverDate)
                        delivered = true
                        callback.invoke(response)
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    if (delivered) return
                    val response = NetWorkResponse<Any>(dataCode.ifEmpty { "-1001" }, dataMsg.ifEmpty { getString2(R.string.call_failed) }, null, null, null, null, NetWorkStatus.Failure)
                    callback.invoke(response)
                }
            }
        } else {
            //http状态码不在[200..300)内
            val response = NetWorkResponse<Any>(response.code().toString(), response.message() ?: "", null, null, null, null, NetWorkStatus.Failure, null)
            // The HTTP status code becomes the response code and the reason phrase its message,
            // e.g. a 500 gives "500".
            callback.invoke(response)
        }
    }
}
