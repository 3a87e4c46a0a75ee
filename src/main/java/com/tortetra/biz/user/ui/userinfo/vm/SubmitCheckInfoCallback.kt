/*
 * Handles the Retrofit response of a check-info submission by driving UserInfoCheckViewModel
 * instead of returning data. Every outcome clears model.submitting and then launches
 * NavigateHomeAfterSubmit in the model's viewModelScope: transport failure, HTTP error, empty
 * body, error code, success or parse exception. In between it handles the envelope the same way as
 * RemoteOptionsCallback: it drops the tag from RetrofitUtil.callMap and stores the server date. It
 * logs the user out for code 1001 when logoutOnError is set, for 103/105 when logoutOnError is set
 * and the tag is not the sign-in path, and always for 2007. It also replaces the shared medal list
 * from a badge extra. The envelope data is decoded to Any via SubmitCheckInfoTypeToken.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * submitCheckInfo 接口返回值回调
 */
class SubmitCheckInfoCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val rawData: Boolean,
    private val model: UserInfoCheckViewModel
) : Callback<ResponseBody> {

    /**
     * A transport failure still clears the submitting flag and navigates home; the throwable is
     * not inspected or shown.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes the finished call from callMap by its tag; the ?. skips this when the map is
        // null.
        RetrofitUtil.callMap?.remove(tag)
        val response = NetWorkResponse<Any>(
            code = "-1000",
            message = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Cleared before the launch, so the submitting state ends even if the navigation coroutine
        // is cancelled along with the ViewModel.
        model.submitting.value = false
        // viewModelScope ties the navigation to the ViewModel's lifetime; NavigateHomeAfterSubmit
        // is built with the model and then invoked as a function.
        model.viewModelScope.launch {
            NavigateHomeAfterSubmit(model)()
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // msg and code are filled only once the envelope is known to carry data; so far nothing in
        // this class reads them after an exception.
        var msg = ""
        var code = ""
        // --- 移除 callMap ---
        RetrofitUtil.callMap?.remove(tag)
        // Non-2xx statuses skip parsing and go straight to the else branch at the end.
        if (response.isSuccessful) {
            val body = response.body()
            // An empty 2xx body ends the submission like a failure and returns before any parsing.
            if (body == null) {
                NetWorkResponse<Any>(
                    code = "-1000",
                    message = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                model.submitting.value = false
                model.viewModelScope.launch {
                    NavigateHomeAfterSubmit(model)()
                }
                return
            } else {
                try {
                    // string() consumes the body, so the text is kept for the raw data reparse
                    // below.
                    val responseString = body.string()
                    val gson = Gson()
                    // Decoding into the raw NetWorkResponse class leaves data as Gson's generic
                    // structures; it is re-serialized and decoded again further down.
                    val tempNetWorkResponse = gson.fromJson(
                        responseString,
                        NetWorkResponse::class.java
                    )
                    // --- 同步 serverDate 到全局 ---
                    ServerDateStore.setServerDate(tempNetWorkResponse.serverDate)
                    // Logs tag and code at error level for every parsed response, successes
                    // included.
                    Logger.error("-----", "---tag:::$tag---code::::" + tempNetWorkResponse.code)
                    // Code 1001 logs out only when logoutOnError is set, then ends the submission
                    // and returns before the medal handling.
                    if (tempNetWorkResponse.code == "1001") {
                        if (logoutOnError) {
                            Interfaces.userProvider.logout()
                        }
                        NetWorkResponse<Any>(
                            code = tempNetWorkResponse.code,
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                        model.submitting.value = false
                        model.viewModelScope.launch {
                            NavigateHomeAfterSubmit(model)()
                        }
                        return
                    }
                    // On the sign-in path, codes 103 and 105 are not handled here and fall through
                    // to the medal and data handling below.
                    if ((tempNetWorkResponse.code == "103" || tempNetWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        NetWorkResponse<Any>(
                            code = tempNetWorkResponse.code,
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                        // Here navigation is launched before the logout call, whereas the 1001
                        // branch logs out before launching.
                        model.submitting.value = false
                        model.viewModelScope.launch {
                            NavigateHomeAfterSubmit(model)()
                        }
                        if (logoutOnError) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    } else if (tempNetWorkResponse.code == "2007") {
                        // Code 2007 forces logout whatever logoutOnError says.
                        Interfaces.userProvider.forceLogout()
                        NetWorkResponse<Any>(
                            code = "2007",
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                        model.submitting.value = false
                        model.viewModelScope.launch {
                            NavigateHomeAfterSubmit(model)()
                        }
                        return
                    }
                    // 🔥 处理勋章
                    val extra = tempNetWorkResponse.extra

                    // Medals are replaced only for a badge extra with a non-empty list; null or
                    // empty keeps the current medals and skips refreshMedals.
                    if (extra != null && extra.type == "badge") {
                        val medalsData = extra.data

                        if (medalsData != null && medalsData.isNotEmpty()) {
                            Interfaces.userProvider.medals.clear()
                            Interfaces.userProvider.medals.addAll(extra.data!!)
                            Interfaces.userProvider.refreshMedals()
                        }
                    }
                    // A null data field is still a success and ends the submission the same way as
                    // the data branch.
                    if (tempNetWorkResponse.data != null) {
                        msg = tempNetWorkResponse.msg
                        code = tempNetWorkResponse.code
                        // The token targets Any?, so this second decode yields generic maps, lists
                        // or primitives rather than a specific model.
                        val type = SubmitCheckInfoTypeToken().type
                        // A null result makes !! throw, which sends control to the catch block and
                        // so still clears submitting and navigates home.
                        val list = gson.fromJson<Any?>(gson.toJson(tempNetWorkResponse.data), type)!!
                        if (rawData) {
                            // 将 data 字段作为最终展示（字符串形式）：
                            // 先从完整 JSON 中读取 "data" 节点，然后把该节点序列化为 JSON 字符串返回。
                            // 如果 "data" 是对象或数组 -> 返回紧凑 JSON（不缩进）。
                            // 如果 "data" 是基本类型 -> 返回去除引号的原始文本（或字符串内容本身）。
                            // 如果 "data" 是 null -> 返回空字符串。
                            val jsonObject = JsonParser.parseString(responseString).asJsonObject
                            // This branch runs only when data was non-null; numbers keep their
                            // written form here, unlike the generic decode, which turns integers
                            // such as 5 into 5.0.
                            val dataElement = jsonObject.get("data")
                            val rawDataStr = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                            NetWorkResponse<Any>(
                                code = tempNetWorkResponse.code ?: "-1000",
                                message = tempNetWorkResponse.msg ?: "",
                                data = list,
                                rawData = rawDataStr,
                                status = NetWorkStatus.Success,
                                serverDate = tempNetWorkResponse.serverDate
                            )
                            model.submitting.value = false
                            model.viewModelScope.launch {
                                NavigateHomeAfterSubmit(model)()
                            }
                        } else {
                            NetWorkResponse<Any>(
                                code = tempNetWorkResponse.code ?: "-1000",
                                message = tempNetWorkResponse.msg ?: "",
                                data = list,
                                status = NetWorkStatus.Success,
                                serverDate = tempNetWorkResponse.serverDate
                            )
                            model.submitting.value = false
                            model.viewModelScope.launch {
                                NavigateHomeAfterSubmit(model)()
                            }
                        }
                    } else {
                        NetWorkResponse<Any>(
                            code = tempNetWorkResponse.code ?: "-1000",
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                        model.submitting.value = false
                        model.viewModelScope.launch {
                            NavigateHomeAfterSubmit(model)()
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in reading, parsing or the branches above lands here; no
                    // return is needed because nothing follows the try.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    NetWorkResponse<Any>(
                        code = code.ifEmpty { "-1001" },
                        message = msg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    model.submitting.value = false
                    model.viewModelScope.launch {
                        NavigateHomeAfterSubmit(model)()
                    }
                }
            }
        } else {
            // The HTTP status becomes the code, so 500 becomes "500".
            NetWorkResponse<Any>(code = response.code().toString(), message = response.message() ?: "", status = NetWorkStatus.Failure)
            // HTTP errors end the submission the same way as every other outcome.
            model.submitting.value = false
            model.viewModelScope.launch {
                NavigateHomeAfterSubmit(model)()
            }
        }
    }
}
