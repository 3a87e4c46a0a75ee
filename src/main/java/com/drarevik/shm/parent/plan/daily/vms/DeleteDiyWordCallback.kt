/*
 * Resolves a suspended caller's Boolean from a Retrofit call whose body is read as raw JSON. Both
 * callbacks first remove the pending entry keyed by apiPath from RetrofitUtil.callMap. They then
 * map the outcome onto a NetWorkResponse and resume the continuation with its isSuccess. The
 * outcome can be a transport failure, an HTTP error, an empty body, a special server code or
 * normal data. Parsing also updates ServerDateStore.serverDate, may log out or kick out the user,
 * and may replace the user provider's medal list.
 */
package com.drarevik.shm.parent.plan.daily.vms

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
 * logoutOnError only controls logout for codes 1001, 103 and 105; code 2007 kicks out regardless.
 * rawDataAsString also keeps the top-level data field as text.
 */
class DeleteDiyWordCallback(private val apiPath: String, private val logoutOnError: Boolean, private val rawDataAsString: Boolean,
                            private val continuation: CancellableContinuation<Boolean>): Callback<ResponseBody> {
    /**
     * A transport or I/O failure becomes a Failure response with code -1000 and the localized
     * network error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(apiPath)
        if (NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null).isSuccess) {
            continuation.resume(true)
        }else continuation.resume(false)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(apiPath)
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A successful status with no body is handled like a transport failure.
            if (responseBody == null) {
                if (NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null).isSuccess) {
                    continuation.resume(true)
                }else continuation.resume(false)
                return
            }

            // These are declared outside the try so the catch can report the server's code and
            // message. They are only set once data is known to be non-null.
            var code = ""
            var message = ""
            try {
                // The body stream is read once here, and the same string is reparsed below for
                // rawDataAsString.
                val data = responseBody.string()
                val gson = Gson()
                val netWorkResponse = gson.fromJson(data, NetWorkResponse::class.java)
                // A missing serverDate stores an empty string and overwrites any earlier value.
                ServerDateStore.serverDate = netWorkResponse.serverDate.orEmpty()
                Logger.error("-----","---tag:::$apiPath---code::::${netWorkResponse.code}")
                if (netWorkResponse.code == "1001") {
                    if (logoutOnError) Interfaces.userProvider.logout()
                    if (NetWorkResponse<Any>(netWorkResponse.code, netWorkResponse.msg ?: "", null, null, null, null, NetWorkStatus.Failure, netWorkResponse.serverDate).isSuccess) {
                        continuation.resume(true)
                    }else continuation.resume(false)
                    return
                }
                // On the sign-in path, codes 103 and 105 fall through to normal handling.
                // Elsewhere the continuation is resumed before the optional logout.
                if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && apiPath != "api/app/v1/user/signIn") {
                    if (NetWorkResponse<Any>(netWorkResponse.code, netWorkResponse.msg ?: "", null, null, null, null, NetWorkStatus.Failure, netWorkResponse.serverDate).isSuccess) {
                        continuation.resume(true)
                    }else continuation.resume(false)
                    if (logoutOnError) Interfaces.userProvider.logout()
                    return
                }

                // The kick-out is triggered before resuming.
                if (netWorkResponse.code == "2007") {
                    Interfaces.userProvider.onKickedOut()
                    if (NetWorkResponse<Any>("2007", netWorkResponse.msg ?: "", null, null, null, null, NetWorkStatus.Failure, netWorkResponse.serverDate).isSuccess) {
                        continuation.resume(true)
                    }else continuation.resume(false)
                    return
                }

                // 更新勋章列表
                val extra = netWorkResponse.extra
                // The medal list is only replaced when the badge payload is non-empty, so a null
                // or empty list leaves the current medals unchanged.
                if (extra?.type == "badge") {
                    val data = extra.data
                    if (data != null && data.isNotEmpty()) {
                        Interfaces.userProvider.medalList.clear()
                        Interfaces.userProvider.medalList.addAll(data)
                        Interfaces.userProvider.notifyMedalChanged()
                    }
                }
                if (netWorkResponse.data != null) {
                    code = netWorkResponse.code
                    message = netWorkResponse.msg
                    // The round trip through TypeToken<Any> turns data into plain Gson maps,
                    // lists, strings and numbers. For example, 5 becomes 5.0.
                    val type = object : TypeToken<Any>() {}.type
                    val result: Any = gson.fromJson(gson.toJson(netWorkResponse.data), type)
                    if (rawDataAsString) {
                        // 原始 data 字段以字符串形式保留
                        val jsonObject = JsonParser.parseString(data).asJsonObject
                        val jsonElement = jsonObject.get("data")
                        val strData = when {
                            jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                            jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                            jsonElement.isJsonPrimitive -> jsonElement.asString
                            else -> {
                                // Anything that is not an object, array or primitive, such as JSON
                                // null, gives an empty string.
                                jsonElement.isJsonNull
                                ""
                            }
                        }

                        val isSuccess = NetWorkResponse(netWorkResponse.code ?: "-1000", netWorkResponse.msg ?: "", result, null, null, strData, NetWorkStatus.Success, netWorkResponse.serverDate).isSuccess
                        if (isSuccess) continuation.resume(true)
                        else continuation.resume(false)

                    } else {
                        val isSuccess = NetWorkResponse(netWorkResponse.code ?: "-1000", netWorkResponse.msg ?: "", result, null, null, null, NetWorkStatus.Success, netWorkResponse.serverDate).isSuccess
                        if (isSuccess) continuation.resume(true)
                        else continuation.resume(false)
                    }
                } else {
                    // With no data field, the Success response carries only code, message and
                    // server date.
                    val isSuccess = NetWorkResponse<Any>(netWorkResponse.code ?: "-1000", netWorkResponse.msg ?: "", null, null, null, null, NetWorkStatus.Success, netWorkResponse.serverDate).isSuccess
                    if (isSuccess) continuation.resume(true)
                    else continuation.resume(false)
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                // The code and message default to -1001 and the network error text unless they
                // were captured before the exception.
                val resultCode = code.ifEmpty { "-1001" }
                val resultMsg = message.ifEmpty { getString2(R.string.network_error) }
                val isSuccess = NetWorkResponse<Any>(resultCode, resultMsg, null, null, null, null, NetWorkStatus.Failure, null).isSuccess
                if (isSuccess) continuation.resume(true)
                else continuation.resume(false)
            }
        } else {
            // A non-2xx status such as 404 gives a Failure response with code "404" and the HTTP
            // status message.
            val isSuccess = NetWorkResponse<Any>("${response.code()}", response.message() ?: "", null, null, null, null, NetWorkStatus.Failure, null).isSuccess
            if (isSuccess) continuation.resume(true)
            else continuation.resume(false)
        }
    }
}
