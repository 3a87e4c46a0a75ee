/*
 * Turns a Retrofit enqueue callback into a suspended coroutine that receives a string. Both
 * callbacks first drop this request's path from RetrofitUtil.callMap. They then classify the
 * outcome: transport failures, HTTP errors and empty bodies become failure wrappers. A parsed body
 * is routed by its business code: 1001, 103/105 and 2007 drive logout or token-expiry handling,
 * while any other code may refresh the user's medals and carry data. Each branch ends by resuming
 * the continuation, with an empty string whenever no data comes back.
 */
package com.tortetra.base.ui.localweb

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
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
 * Retrofit 回调：将结果包装为 NetWorkResponse，
 * 成功且有数据时以 data 的 JSON 字符串恢复协程，否则以空字符串恢复。
 */
internal class ErrPracticeDataCallback(
    private val path: String,
    private val clearLogin: Boolean,
    private val parseData: Boolean,
    private val continuation: CancellableContinuation<String>
) : Callback<ResponseBody> {
    
    /**
     * Runs when no HTTP response arrived at all. Code -1000 distinguishes this case from an HTTP
     * status code or a business code.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // 清理 callMap
        if (RetrofitUtil.callMap != null) {
            // The map is keyed by path, so this clears the entry for this request's path before
            // any result is delivered. onResponse repeats the same step.
            RetrofitUtil.callMap?.remove(path)
        }
        
        // 将错误信息包装为 NetWorkResponse 格式
        val failureResponseBean = NetWorkResponse<Any?>(
            code = "-1000", 
            msg = getString(R.string.a), 
            status = NetWorkStatus.Failure
        )
        
        if (failureResponseBean.isSuccess() && failureResponseBean.data != null) {
            continuation.resume(Gson().toJson(failureResponseBean.data))
            return
        }
        // Callers get an empty string instead of an exception, so they must treat "" as failure.
        continuation.resume("")
    }
    
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // 清理 callMap
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap?.remove(path)
        }
        
        // In Retrofit, isSuccessful means an HTTP 2xx status. Any other status goes to the branch
        // at the end of this method.
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A 2xx response without a body, such as a 204, is handled like a transport failure
            // with code -1000.
            if (responseBody == null) {
                val failureResponseBean = NetWorkResponse<Any?>(
                    code = "-1000", 
                    msg = getString(R.string.a), 
                    status = NetWorkStatus.Failure
                )
                if (failureResponseBean.isSuccess() && failureResponseBean.data != null) {
                    continuation.resume(Gson().toJson(failureResponseBean.data))
                    return
                }
                continuation.resume("")
                return
            }
            
            // 记录已读取的 msg 和 code，供异常时使用
            var responseMsg = ""
            // Both values are assigned only in the data-bearing branch. A parse error before that
            // point leaves them empty, so the catch block falls back to -1001 and the default
            // message.
            var responseCode = ""
            try {
                // An OkHttp body can be read only once. The raw text is therefore kept here and
                // reused for the parseData reparse below.
                val originalBodyString = responseBody.string()
                val gson = Gson()
                // 解析响应
                val responseBean = gson.fromJson(originalBodyString, NetWorkResponse::class.java)
                // This runs before any code check, so every parsed response updates the stored
                // server date, error codes included.
                ServerDateStore.setServerDate(responseBean.serverDate)
                
                Logger.error("-----", "---tag:::" + path + "---code::::" + responseBean.code)
                
                when {
                    // A when block takes its first matching case. For 1001, logout runs before the
                    // coroutine resumes, and only if clearLogin is set.
                    responseBean.code == "1001" -> {
                        // 统一处理1001异常返回
                        if (clearLogin) {
                            Interfaces.getUserProvider().logout()
                        }
                        val failureResponseBean = NetWorkResponse<Any?>(
                            code = responseBean.code,
                            msg = responseBean.msg ?: "",
                            data = null,
                            serverDate = responseBean.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        if (failureResponseBean.isSuccess() && failureResponseBean.data != null) {
                            continuation.resume(Gson().toJson(failureResponseBean.data))
                            return
                        }
                        continuation.resume("")
                    }
                    (responseBean.code == "103" || responseBean.code == "105") && path != "api/app/v1/user/signIn" -> {
                        // 统一处理103和105异常返回
                        val failureResponseBean = NetWorkResponse<Any?>(
                            code = responseBean.code,
                            msg = responseBean.msg ?: "",
                            data = null,
                            serverDate = responseBean.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        // Unlike 1001, this case resumes the coroutine before logging out. The
                        // sign-in path is excluded, so a 105 from api/app/v1/user/signIn falls
                        // through to the else branch and is treated as a normal response.
                        if (failureResponseBean.isSuccess() && failureResponseBean.data != null) {
                            continuation.resume(Gson().toJson(failureResponseBean.data))
                        } else {
                            continuation.resume("")
                        }
                        if (clearLogin) {
                            Interfaces.getUserProvider().logout()
                        }
                    }
                    responseBean.code == "2007" -> {
                        // Token expiry is reported whether or not clearLogin is set.
                        Interfaces.getUserProvider().onTokenExpired()
                        val failureResponseBean = NetWorkResponse<Any?>(
                            code = "2007",
                            msg = responseBean.msg ?: "",
                            data = null,
                            serverDate = responseBean.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        if (failureResponseBean.isSuccess() && failureResponseBean.data != null) {
                            continuation.resume(Gson().toJson(failureResponseBean.data))
                            return
                        }
                        continuation.resume("")
                    }
                    else -> {
                        // 处理勋章
                        responseBean.extra?.takeIf { it.type == "badge" }?.data?.let { extraData ->
                            if (extraData.isNotEmpty()) {
                                // Medals are replaced only when extra.type is "badge" and its data
                                // list is non-empty. An empty badge list leaves the existing
                                // medals as they were.
                                Interfaces.getUserProvider().medals.clear()
                                Interfaces.getUserProvider().medals.addAll(responseBean.extra?.data!!)
                                Interfaces.getUserProvider().notifyMedalsChanged()
                            }
                        }
                        
                        // A null data field skips this block and reaches the wrapper below, which
                        // resumes with "".
                        if (responseBean.data != null) {
                            responseMsg = responseBean.msg
                            responseCode = responseBean.code
                            val toJson = gson.toJson(responseBean.data)
                            // Serializing and reparsing through TypeToken<Any> turns data into
                            // Gson's generic maps, lists and Double numbers. For example, an id of
                            // 5 is later written back as 5.0. If the result is null, the !! throws
                            // into the catch block.
                            val data = gson.fromJson<Any>(toJson, object : TypeToken<Any>() {}.type)!!
                            
                            // 根据 parseData 参数决定是否解析整个 data 字段
                            val dataJsonString = if (parseData) {
                                // 解析 data 字段，并转换为 JSON 字符串
                                val jsonObject = JsonParser.parseString(originalBodyString).asJsonObject
                                // responseBean.data is non-null here, so the raw body has a "data"
                                // key and dataElement is present.
                                val dataElement = jsonObject.get("data")
                                when {
                                    dataElement.isJsonObject -> {
                                        // 如果 data 是对象，转换为 JSON 字符串
                                        Gson().toJson(dataElement.asJsonObject)
                                    }
                                    dataElement.isJsonArray -> {
                                        // 如果 data 是数组，转换为 JSON 字符串
                                        Gson().toJson(dataElement.asJsonArray)
                                    }
                                    dataElement.isJsonPrimitive -> {
                                        // asString returns the raw primitive text. A JSON string
                                        // "abc" becomes abc without quotes, and the number 3
                                        // becomes "3".
                                        dataElement.asString
                                    }
                                    dataElement.isJsonNull -> {
                                        ""
                                    }
                                    else -> {
                                        ""
                                    }
                                }
                            } else {
                                // With parseData off, stringData stays null and only the generic
                                // data is kept.
                                null // 不解析 data 字段，直接返回 null
                            }
                            
                            val finalResponse = NetWorkResponse(
                                code = responseBean.code ?: "-1000",
                                msg = responseBean.msg ?: "",
                                data = data,
                                stringData = dataJsonString,
                                serverDate = responseBean.serverDate,
                                status = NetWorkStatus.Success
                            )
                            
                            // The string handed to the coroutine is the re-serialized generic
                            // data, not dataJsonString.
                            if (finalResponse.isSuccess() && finalResponse.data != null) {
                                continuation.resume(Gson().toJson(finalResponse.data))
                                return
                            }
                            continuation.resume("")
                            return
                        }
                        
                        // This covers a business success that carries no data. Because data is
                        // null, the coroutine resumes with "".
                        val finalResponse = NetWorkResponse<Any?>(
                            code = responseBean.code ?: "-1000",
                            msg = responseBean.msg ?: "",
                            data = null,
                            serverDate = responseBean.serverDate,
                            status = NetWorkStatus.Success
                        )
                        if (finalResponse.isSuccess() && finalResponse.data != null) {
                            continuation.resume(Gson().toJson(finalResponse.data))
                            return
                        }
                        continuation.resume("")
                    }
                }
            } catch (e: Exception) {
                // 捕获 JSON 解析或业务逻辑异常
                Logger.error("RetrofitUtil", e.message ?: "")
                // For example, a body that is not valid JSON fails in fromJson. It produces code
                // -1001 with the default string resource as its message.
                val errorResponse = NetWorkResponse<Any?>(
                    code = if (responseCode.isEmpty()) "-1001" else responseCode, 
                    msg = if (responseMsg.isEmpty()) getString(R.string.a) else responseMsg, 
                    status = NetWorkStatus.Failure
                )
                if (errorResponse.isSuccess() && errorResponse.data != null) {
                    continuation.resume(Gson().toJson(errorResponse.data))
                } else {
                    continuation.resume("")
                }
            }
        } else {
            // 响应不成功
            val errorResponse = NetWorkResponse<Any?>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            // For an HTTP error, the status becomes the code; a 500 response yields "500", with
            // the HTTP reason phrase as the message.
            if (errorResponse.isSuccess() && errorResponse.data != null) {
                continuation.resume(Gson().toJson(errorResponse.data))
                return
            }
            continuation.resume("")
        }
    }
}
