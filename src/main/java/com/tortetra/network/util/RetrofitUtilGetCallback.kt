/*
 * Converts every Retrofit outcome for one request into exactly one NetWorkResponse handed to the
 * callback, first removing the request's tag from the collection returned by
 * RetrofitUtil.getCalls(). Transport errors, non-2xx statuses and empty bodies become Failure
 * results. A 2xx body is parsed with Gson into NetWorkResponse and its server date is stored.
 * Codes 1001, 103/105 and 2007 are routed to the user provider and reported as Failure; anything
 * else refreshes badge medals and is reported as Success. The delivered flag keeps the catch block
 * from calling back a second time.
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
 * showLogoutDialog decides whether codes 1001, 103 and 105 call userProvider.logout();
 * show200dataStrMethod adds the data field's text form to Success results; tag is the key removed
 * from RetrofitUtil.getCalls() and also exempts the sign-in path from the 103/105 branch.
 */
class RetrofitUtilGetCallback(
    private val callback: (NetWorkResponse<Any>) -> Unit,
    private val tag: String,
    private val showLogoutDialog: Boolean,
    private val show200dataStrMethod: Boolean
) : Callback<ResponseBody> {

    /**
     * Runs when no HTTP response arrived, reporting code -1000 with the localized call_failed text
     * and no server date.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCalls()?.remove(tag)
        val response = NetWorkResponse<Any>("-1000", getString2(R.string.call_failed), null, null, null, null, NetWorkStatus.Failure, null)
        callback.invoke(response)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCalls()?.remove(tag)
        if (response.isSuccessful) {//请求结果http状态码在[200..300)之间
            val responseBody = response.body()
            if (responseBody == null) {//http状态码为[200..300)，但body为空
                val response = NetWorkResponse<Any>("-1000", getString2(R.string.call_failed), null, null, null, null, NetWorkStatus.Failure, null)
                callback.invoke(response)
            } else {
                //服务器数据解析
                var dataCode = ""
                var dataMsg = ""
                var delivered = false
                try {
                    // The text is read once and kept, because an OkHttp body can be consumed only
                    // once and the data-string branch parses this same text again.
                    val nDataJson = responseBody.string()
                    val gson = Gson()
                    // Parsing against the raw class leaves nested data in Gson's generic form; an
                    // empty body makes Gson return null, the next line then throws, and the catch
                    // reports -1001.
                    val nData = gson.fromJson(nDataJson, NetWorkResponse::class.java)
                    // Stored before any code check, so error codes still update the server date.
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
                        // Unlike 1001, the callback runs before logout here; for the sign-in tag
                        // these codes skip this branch and fall through to ordinary Success
                        // handling with the server's code.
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
                        // handleCode2007 runs before the callback, and the code sent on is the
                        // literal "2007".
                        Interfaces.userProvider.handleCode2007()
                        val failureResponse = NetWorkResponse<Any>("2007", nData.msg ?: "", null, null, null, null, NetWorkStatus.Failure, nData.serverDate)
                        delivered = true
                        callback.invoke(failureResponse)
                        return
                    }
                    //更新勋章
                    val badgeData = nData.extra?.data
                    // Only a non-empty badge list replaces the provider's medals, in place, and
                    // this happens before the callback so it sees the new list; an empty or absent
                    // list leaves the old medals untouched.
                    if (nData.extra?.type == "badge" && badgeData != null && badgeData.isNotEmpty()) {
                        Interfaces.userProvider.getMedalList().clear()
                        Interfaces.userProvider.getMedalList().addAll(nData.extra!!.data!!)
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                    if (nData.data != null) {
                        dataMsg = nData.msg
                        // Recorded before further parsing so a later exception reports the
                        // server's code and message instead of -1001.
                        dataCode = nData.code
                        val typeToken = object : TypeToken<Any>() {}.type
                        // Round-trips data through JSON as Any, yielding Gson's generic maps,
                        // lists, strings, numbers and booleans; for example {"id":3} becomes a map
                        // with id 3.0.
                        val data = gson.toJson(nData.data).run { gson.fromJson<Any>(this, typeToken)!! }
                        if (show200dataStrMethod) {
                            val jsonData = JsonParser.parseString(nDataJson).asJsonObject["data"]
                            // Objects and arrays are re-serialized as compact JSON, while a
                            // primitive gives its bare text, so "abc" becomes abc without quotes
                            // and 5 becomes "5".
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
                            // The code falls back to -1000 when the server omitted it.
                            val response = NetWorkResponse(nData.code ?: "-1000", nData.msg ?: "", data, null, null, dataStr, NetWorkStatus.Success, nData.serverDate)
                            // Set before invoking, so an exception thrown inside the callback
                            // reaches the catch and returns there without a second callback.
                            delivered = true
                            callback.invoke(response)
                        } else {
                            val response = NetWorkResponse(nData.code ?: "-1000", nData.msg ?: "", data, null, null, null, NetWorkStatus.Success, nData.serverDate)
                            delivered = true
                            callback.invoke(response)
                        }
                    } else {
                        // A body without data still counts as Success, carrying only code, message
                        // and server date.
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
            // The HTTP status and reason phrase become code and message, e.g. a 404 is reported as
            // code "404".
            callback.invoke(response)
        }
    }
}
