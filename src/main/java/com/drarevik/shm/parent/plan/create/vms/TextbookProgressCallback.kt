/*
 * Handles the raw body of a textbook-progress request and resumes a suspended coroutine with true
 * only after it has copied one subject's textbook id, book name and grade into
 * ReviewPlanCreateViewModel. Both callbacks first drop the request's record from RetrofitUtil's
 * call map under tag. onResponse reads the body with Gson into a NetWorkResponse envelope and
 * stores the server date. It reacts to the auth codes 1001, 103/105 and 2007 and to badge extras
 * through Interfaces.userProvider, then converts the data field to TextbookProgressData. Each
 * branch builds a NetWorkResponse and runs the same guard, which fills the model and resumes true,
 * or else resumes false.
 */
package com.drarevik.shm.parent.plan.create.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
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
 * 教材进度网络请求回调
 * 
 * 用于处理教材进度查询的网络请求响应，包括数据解析和状态更新。
 * 封装了网络请求的错误处理和响应解析逻辑。
 * 
 * 功能特性：
 * - 网络请求响应处理
 * - 错误处理和异常捕获
 * - 响应数据解析和转换
 * - 协程成功/失败回调
 * 
 * @param tag 请求标识（接口路径），用于日志和移除请求记录
 * @param showLoading 鉴权失败时是否通知用户模块处理
 * @param useRawData 是否同时保留 data 字段的原始 JSON 字符串
 * @param model ViewModel实例，用于数据处理
 * @param continuation 协程继续回调，用于异步结果处理
 */
class TextbookProgressCallback(
    private val tag: String,
    private val showLoading: Boolean,
    private val useRawData: Boolean,
    private val model: ReviewPlanCreateViewModel,
    private val continuation: CancellableContinuation<Boolean>
) : Callback<ResponseBody> {
    
    /**
     * 网络请求失败回调
     * 
     * 处理网络请求失败的情况，构造失败响应并回调协程结果。
     * 
     * @param call 请求对象
     * @param t 异常信息
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the entry under tag clears the pending-request record that RetrofitUtil keeps
        // for this call. Because of the safe call, nothing is removed when getCallMap returns
        // null.
        RetrofitUtil.getCallMap()?.remove(tag)

        // Transport errors reach this point; t is not looked at, and every failure gets code -1000
        // with the localized network error text as its message.
        val response = NetWorkResponse<Any>("-1000", getString(R.string.network_error), status=NetWorkStatus.Failure)
        
        // Every branch in this class uses the same guard. The model is written and the caller gets
        // true only when the response reports success and carries non-null data; otherwise the
        // model is left as it was and the caller gets false.
        if (response.isSuccess && response.data != null) {
            // 设置默认数据
            when (model.category) {
                // model.category picks which subject of TextbookProgressData feeds the model. For
                // example, with MATH and a null math entry, textbookId and bookName become empty
                // strings and selectedStep becomes 0. Any category other than these three changes
                // nothing, but the guard still resumes true.
                CategoryType.CHINESE -> {
                    // The cast to TextbookProgressData lets the next two lines read response.data
                    // without casting again; data of any other type would throw ClassCastException
                    // here.
                    model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                    model.bookName.value = response.data.chinese?.textbookName ?: ""
                    model.selectedStep = response.data.chinese?.grade?:0
                }
                CategoryType.ENGLISH -> {
                    model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                    model.bookName.value = response.data.english?.textbookName ?: ""
                    model.selectedStep = response.data.english?.grade?:0
                }
                CategoryType.MATH -> {
                    model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                    model.bookName.value = response.data.math?.textbookName ?: ""
                    model.selectedStep = response.data.math?.grade?:0
                }
                else -> {}
            }
            // true tells the suspended caller that the model now holds the chosen subject's
            // textbook id, name and grade.
            continuation.resume(true)
        } else {
            continuation.resume(false)
        }
    }

    /**
     * 网络请求成功回调
     * 
     * 处理网络请求响应，包括成功响应、错误响应、认证失败等情况，
     * 解析响应数据并更新模型状态。
     * 
     * @param call 请求对象
     * @param response 响应对象
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // As in onFailure, the request record is dropped before the outcome is examined, so it is
        // gone whichever branch follows.
        RetrofitUtil.getCallMap()?.remove(tag)

        // isSuccessful covers HTTP 2xx statuses. Every other status goes to the last branch, which
        // reports the HTTP code and message without reading a body.
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                // A 2xx answer without a body is reported like a transport failure, with code
                // -1000 and the network error text. The return that follows keeps the parsing
                // below from ever seeing a null body.
                val response = NetWorkResponse<Any>("-1000", getString(R.string.network_error), status = NetWorkStatus.Failure)
                if (response.isSuccess && response.data != null) {
                    // 设置默认数据
                    when (model.category) {
                        CategoryType.CHINESE -> {
                            model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                            model.bookName.value = response.data.chinese?.textbookName ?: ""
                            model.selectedStep = response.data.chinese?.grade?:0
                        }
                        CategoryType.ENGLISH -> {
                            model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                            model.bookName.value = response.data.english?.textbookName ?: ""
                            model.selectedStep = response.data.english?.grade?:0
                        }
                        CategoryType.MATH -> {
                            model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                            model.bookName.value = response.data.math?.textbookName ?: ""
                            model.selectedStep = response.data.math?.grade?:0
                        }
                        else -> {}
                    }
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
                return 
            }

            // Both values stay empty until the envelope has been read and its data is about to be
            // converted, so the catch block can tell how far processing got; see the worked
            // example there.
            var errorMsg: String = ""
            var errorCode: String = ""
            try {
                // string() consumes the whole body at once. bodyString is kept because the
                // raw-data branch parses the same text a second time.
                val bodyString = body.string()
                val gson = Gson()
                // The envelope is parsed with the raw NetWorkResponse class, so result.data holds
                // Gson's generic values instead of TextbookProgressData; it is converted further
                // down.
                val result = gson.fromJson(bodyString, NetWorkResponse::class.java)
                // The server date is stored before any code check, so it is updated for auth
                // errors and badge responses as well as for data.
                ServerDateStore.setServerDate(result.serverDate)
                Logger.error("-----", "---tag:::" + tag + "---code::::" + result.code)

                // For 1001, userProvider handles the auth failure only when showLoading is set.
                // The response built next passes null data, so this branch always resumes false.
                if (result.code == "1001") {
                    if(showLoading) Interfaces.userProvider.handleAuthFailure()
                    val response = NetWorkResponse<Any>(result.code, result.msg ?: "", null, status=NetWorkStatus.Failure, serverDate = result.serverDate)
                    if (response.isSuccess && response.data != null) {
                        // 设置默认数据
                        when (model.category) {
                            CategoryType.CHINESE -> {
                                model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                model.bookName.value = response.data.chinese?.textbookName ?: ""
                                model.selectedStep = response.data.chinese?.grade?:0
                            }
                            CategoryType.ENGLISH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                model.bookName.value = response.data.english?.textbookName ?: ""
                                model.selectedStep = response.data.english?.grade?:0
                            }
                            CategoryType.MATH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                model.bookName.value = response.data.math?.textbookName ?: ""
                                model.selectedStep = response.data.math?.grade?:0
                            }
                            else -> {}
                        }
                        continuation.resume(true)
                        return
                    }
                    continuation.resume(false)
                    return
                } else if ((result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn") {
                    // 103 and 105 are handled like 1001 except on the sign-in path, where they
                    // fall through to the badge check and data conversion below. Data is null
                    // here, so the result is false. The continuation is resumed before
                    // handleAuthFailure runs, and that call again depends on showLoading.
                    val response = NetWorkResponse<Any>(result.code, result.msg ?: "", null, status=NetWorkStatus.Failure, serverDate = result.serverDate)
                    if (response.isSuccess && response.data != null) {
                        // 设置默认数据
                        when (model.category) {
                            CategoryType.CHINESE -> {
                                model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                model.bookName.value = response.data.chinese?.textbookName ?: ""
                                model.selectedStep = response.data.chinese?.grade?:0
                            }
                            CategoryType.ENGLISH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                model.bookName.value = response.data.english?.textbookName ?: ""
                                model.selectedStep = response.data.english?.grade?:0
                            }
                            CategoryType.MATH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                model.bookName.value = response.data.math?.textbookName ?: ""
                                model.selectedStep = response.data.math?.grade?:0
                            }
                            else -> {}
                        }
                        continuation.resume(true)

                    } else {
                        continuation.resume(false)
                    }
                    if(showLoading) Interfaces.userProvider.handleAuthFailure()
                    return
                } else if (result.code == "2007") {
                    // 2007 is passed to userProvider whatever showLoading is. The response carries
                    // null data, so this branch always resumes false.
                    Interfaces.userProvider.handleCode2007()
                    val response = NetWorkResponse<Any>(code = "2007", msg = result.msg ?: "", null, status=NetWorkStatus.Failure, serverDate = result.serverDate)
                    if (response.isSuccess && response.data != null) {
                        // 设置默认数据
                        when (model.category) {
                            CategoryType.CHINESE -> {
                                model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                model.bookName.value = response.data.chinese?.textbookName ?: ""
                                model.selectedStep = response.data.chinese?.grade?:0
                            }
                            CategoryType.ENGLISH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                model.bookName.value = response.data.english?.textbookName ?: ""
                                model.selectedStep = response.data.english?.grade?:0
                            }
                            CategoryType.MATH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                model.bookName.value = response.data.math?.textbookName ?: ""
                                model.selectedStep = response.data.math?.grade?:0
                            }
                            else -> {}
                        }
                        continuation.resume(true)
                        return
                    }
                    continuation.resume(false)
                    return
                } else {
                    // Any other code, including a success code, may carry a badge extra. Only a
                    // non-empty data list replaces the medals, so an empty or null list leaves the
                    // current medals unchanged.
                    if (result.extra != null && result.extra?.type == "badge") {//奖章更新
                        if (!result.extra?.data.isNullOrEmpty()) {
                            // clear then addAll changes the contents of the list that getMedalList
                            // returns rather than swapping in a new list. notifyMedalChanged then
                            // tells listeners about the change.
                            Interfaces.userProvider.getMedalList().clear()
                            Interfaces.userProvider.getMedalList().addAll(result.extra!!.data!!)
                            Interfaces.userProvider.notifyMedalChanged()
                        }
                    }
                }

                // Only an envelope with a non-null data field is converted. A null data field ends
                // in the else branch at the bottom of the try, which resumes false.
                if (result.data != null) {
                    // The envelope's message and code are kept from this point, so if converting
                    // the data throws, the catch block reports them instead of -1001 and the
                    // generic error text.
                    errorMsg = result.msg ?: ""
                    errorCode = result.code ?: ""
                    val type = object : TypeToken<TextbookProgressData>() {}.type
                    // The generic data value is written back to JSON and parsed again with the
                    // concrete TextbookProgressData type, because the first envelope parse could
                    // not know that type.
                    val data: TextbookProgressData = gson.fromJson(gson.toJson(result.data), type)
                    // With useRawData, the data field's own text also travels as stringData next
                    // to the typed data. Without it, only the typed data is passed on.
                    if (useRawData) {
                        // The body is parsed again as a tree so the data member keeps the server's
                        // text: an object or array is serialized again, a primitive gives its
                        // string value, and anything else, such as JSON null, gives an empty
                        // string.
                        val jsonObject = JsonParser.parseString(bodyString).asJsonObject
                        when {
                            jsonObject.get("data").isJsonObject -> gson.toJson(
                                jsonObject.get(
                                    "data"
                                ).asJsonObject
                            )

                            jsonObject.get("data").isJsonArray -> gson.toJson(
                                jsonObject.get(
                                    "data"
                                ).asJsonArray
                            )

                            jsonObject.get("data").isJsonPrimitive -> jsonObject.get("data").asString
                            else -> ""
                        }.let { jsonString ->
                            val response = NetWorkResponse<Any>(result.code ?: "-1000", result.msg ?: "", data, stringData = jsonString, status=NetWorkStatus.Success, serverDate = result.serverDate)
                            // The status is Success and the typed data is attached, so whether the
                            // model is filled here depends on NetWorkResponse.isSuccess for the
                            // server code.
                            if (response.isSuccess && response.data != null) {
                                // 设置默认数据
                                when (model.category) {
                                    CategoryType.CHINESE -> {
                                        model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                        model.bookName.value = response.data.chinese?.textbookName ?: ""
                                        model.selectedStep = response.data.chinese?.grade?:0
                                    }
                                    CategoryType.ENGLISH -> {
                                        model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                        model.bookName.value = response.data.english?.textbookName ?: ""
                                        model.selectedStep = response.data.english?.grade?:0
                                    }
                                    CategoryType.MATH -> {
                                        model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                        model.bookName.value = response.data.math?.textbookName ?: ""
                                        model.selectedStep = response.data.math?.grade?:0
                                    }
                                    else -> {}
                                }
                                continuation.resume(true)
                                return
                            }else{
                                // Typed data that fails the guard still lets the caller go on,
                                // with false, and leaves the model untouched.
                                continuation.resume(false)
                            }
                        }

                    } else {
                        // This is the same guard without the raw string: the converted data alone
                        // decides which subject fields reach the model.
                        val response = NetWorkResponse<Any>(result.code ?: "-1000", result.msg ?: "", data, status=NetWorkStatus.Success, serverDate = result.serverDate)
                        if (response.isSuccess && response.data != null) {
                            // 设置默认数据
                            when (model.category) {
                                CategoryType.CHINESE -> {
                                    model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                    model.bookName.value = response.data.chinese?.textbookName ?: ""
                                    model.selectedStep = response.data.chinese?.grade?:0
                                }
                                CategoryType.ENGLISH -> {
                                    model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                    model.bookName.value = response.data.english?.textbookName ?: ""
                                    model.selectedStep = response.data.english?.grade?:0
                                }
                                CategoryType.MATH -> {
                                    model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                    model.bookName.value = response.data.math?.textbookName ?: ""
                                    model.selectedStep = response.data.math?.grade?:0
                                }
                                else -> {}
                            }
                            continuation.resume(true)
                            return
                        }else{
                            continuation.resume(false)
                        }
                    }
                } else {
                    // An envelope without data carries null data, so this branch always resumes
                    // false, even when the server code means success.
                    val response = NetWorkResponse<Any>(result.code ?: "-1000", result.msg ?: "", null, status=NetWorkStatus.Success, serverDate = result.serverDate)
                    if (response.isSuccess && response.data != null) {
                        // 设置默认数据
                        when (model.category) {
                            CategoryType.CHINESE -> {
                                model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                                model.bookName.value = response.data.chinese?.textbookName ?: ""
                                model.selectedStep = response.data.chinese?.grade?:0
                            }
                            CategoryType.ENGLISH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                                model.bookName.value = response.data.english?.textbookName ?: ""
                                model.selectedStep = response.data.english?.grade?:0
                            }
                            CategoryType.MATH -> {
                                model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                                model.bookName.value = response.data.math?.textbookName ?: ""
                                model.selectedStep = response.data.math?.grade?:0
                            }
                            else -> {}
                        }
                        continuation.resume(true)
                        return
                    }else{
                        continuation.resume(false)
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown inside the try ends here. Example: a body that is not JSON
                // fails at fromJson before errorCode is set, so the response gets -1001 and the
                // network error text. If the envelope had code 0 and msg ok and only the
                // conversion to TextbookProgressData failed, then 0 and ok are kept.
                Logger.error("RetrofitUtil", e.message ?: "")

                errorCode = if (errorCode.isEmpty()) {
                    "-1001"
                } else {
                    errorCode
                }
                errorMsg = if (errorMsg.isEmpty()) getString(R.string.network_error) else errorMsg

                // This response has Failure status and no data argument. The guard below decides
                // between true and false exactly as in the other branches.
                val response = NetWorkResponse<Any>(errorCode, errorMsg, status=NetWorkStatus.Failure)
                if (response.isSuccess && response.data != null) {
                    // 设置默认数据
                    when (model.category) {
                        CategoryType.CHINESE -> {
                            model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                            model.bookName.value = response.data.chinese?.textbookName ?: ""
                            model.selectedStep = response.data.chinese?.grade?:0
                        }
                        CategoryType.ENGLISH -> {
                            model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                            model.bookName.value = response.data.english?.textbookName ?: ""
                            model.selectedStep = response.data.english?.grade?:0
                        }
                        CategoryType.MATH -> {
                            model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                            model.bookName.value = response.data.math?.textbookName ?: ""
                            model.selectedStep = response.data.math?.grade?:0
                        }
                        else -> {}
                    }
                    continuation.resume(true)

                } else {
                    continuation.resume(false)
                }
            }

        } else {
            // A non-2xx answer uses its numeric status as the code, so 500 becomes the string 500,
            // with the HTTP reason phrase as the message. The error body is never read.
            val response = NetWorkResponse<Any>(response.code().toString(), response.message() ?: "", status=NetWorkStatus.Failure)
            if (response.isSuccess && response.data != null) {
                // 设置默认数据
                when (model.category) {
                    CategoryType.CHINESE -> {
                        model.textbookId.value = (response.data as TextbookProgressData).chinese?.textbookId ?: ""
                        model.bookName.value = response.data.chinese?.textbookName ?: ""
                        model.selectedStep = response.data.chinese?.grade?:0                    }
                    CategoryType.ENGLISH -> {
                        model.textbookId.value = (response.data as TextbookProgressData).english?.textbookId ?: ""
                        model.bookName.value = response.data.english?.textbookName ?: ""
                        model.selectedStep = response.data.english?.grade?:0
                    }
                    CategoryType.MATH -> {
                        model.textbookId.value = (response.data as TextbookProgressData).math?.textbookId ?: ""
                        model.bookName.value = response.data.math?.textbookName ?: ""
                        model.selectedStep = response.data.math?.grade?:0
                    }
                    else -> {}
                }
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }
}
