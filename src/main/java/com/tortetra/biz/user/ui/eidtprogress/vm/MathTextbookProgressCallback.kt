/*
 * Turns the result of a math catalog request into state on EditProgressVM and completes the
 * CancellableContinuation<Boolean> that a suspended caller is waiting on. onResponse reads the
 * body as a generic NetWorkResponse and handles server codes 1001, 103/105 and 2007 first, which
 * can log the user out or flag the session as invalid. It then applies badge extras and converts
 * the data field into MathKnowledgeCatalogData; onFailure covers transport errors. Every outcome
 * ends in the same steps: choose a textbook id, store it and the catalog on the vm, and hand the
 * continuation to refreshMathSelection. If no id can be chosen or the response is not a success,
 * it resumes false instead.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import androidx.lifecycle.viewModelScope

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

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 数学目录接口异步回调处理器：专门处理数学目录接口的成功/失败响应，管理协程状态和资源清理
 */
class MathTextbookProgressCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val parseRawData: Boolean,
    private val vm: EditProgressVM,
    private val continuation: CancellableContinuation<Boolean>,
    private val overwriteOriginal: Boolean,
    private val fallbackTextbookId: String
) : Callback<ResponseBody> { // 实现 Retrofit 的 Callback 接口，用于处理网络请求的成功和失败回调
    /**
     * Both callbacks start by removing this request's tag from RetrofitUtil's call map, so the
     * entry is gone before any branch can return early. In every branch shown here, the
     * continuation is either resumed exactly once or passed to refreshMathSelection. Resuming it a
     * second time would throw, so any new branch must keep it to a single resume.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // 资源清理逻辑
        RetrofitUtil.getCallMap()?.remove(tag)
        // response.isSuccessful covers only the HTTP status. A 2xx reply can still carry a server
        // error code in its JSON, and those codes are checked inside the try block below.
        if (response.isSuccessful) { // 当HTTP状态码为2xx时执行，表示请求成功
            val body = response.body() // 获取响应体
            // A 2xx reply with no body, such as a 204, is treated as a failure with code "-1000"
            // and the localized network_error message.
            if (body == null) {
                // 响应体为空：构建默认失败响应
                val res = NetWorkResponse<MathKnowledgeCatalogData>(
                    "-1000", getString(R.string.network_error), status = NetWorkStatus.Failure
                )
                // The same trace line is logged before each branch decides the outcome, so the log
                // shows success, msg and the catalog's id and name for every path.
                Logger.e("EditProgressTrace", "catalog response success=${res.isSuccess()} msg=${res.msg} response.textbookId=${res.data?.textbookId} response.textbookName=${res.data?.textbookName}")
                if (res.isSuccess() && res.data != null) {
                    val data = res.data!!
                    // Id resolution: the catalog's own textbookId is used first, and a null id is
                    // treated as empty. Example: textbookId null with fallbackTextbookId "T1"
                    // gives "T1"; textbookId "T2" gives "T2" whatever the fallback is.
                    var textbookId = data.textbookId ?: ""

                    if (textbookId.isEmpty()) {
                        textbookId = fallbackTextbookId
                    }
                    // When neither source gives an id, the vm state is reset but grade and
                    // semester are kept, and the caller gets false. No catalog is cached in this
                    // case.
                    if (textbookId.isEmpty()) {
                        vm.resetStateFromVm(preserveGradeSemester = true)
                        continuation.resume(false)
                        return
                    }
                    // The resolved id is stored first, and updateMathGradeSemesterFromVm runs only
                    // after that.
                    vm.mathTextbookId.value = textbookId
                    vm.updateMathGradeSemesterFromVm()
                    // The original id is written only the first time it is set, or when the caller
                    // asks to overwrite it. Example: original "A", resolved "B" and
                    // overwriteOriginal false leaves "A"; with overwriteOriginal true it becomes
                    // "B".
                    if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                        vm.originalMathTextbookId = textbookId
                    }
                    Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                    // The cache key is the resolved id, not the catalog's own field. A catalog
                    // with an empty textbookId is therefore stored under fallbackTextbookId.
                    vm.getCatalogCache()[textbookId] = data
                    vm.applyMathCatalogFromVm(data)
                    // The continuation is not resumed here. It is passed to refreshMathSelection,
                    // which runs in viewModelScope after this callback returns.
                    vm.viewModelScope.launch(
                        block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                    )
                } else {
                    // On failure, state is reset only when no math textbook is selected yet. A
                    // textbook that was already chosen stays in place when a reload fails, and the
                    // caller still gets false.
                    if (vm.mathTextbookId.value.isEmpty()) {
                        vm.resetStateFromVm(preserveGradeSemester = true)
                    }
                    continuation.resume(false)
                }
                return
            }
            // message and code stay empty until the data step stores the server's values. The
            // catch block uses that to choose between server values and its own defaults.
            var message = ""
            var code = ""
            try {
                // string() reads the whole body and consumes it, so it can only be called once. An
                // I/O error here falls into the catch block below.
                val responseString = body.string() // 将响应体转换为字符串
                val tag2 = tag
                val logoutOnError2 = logoutOnError
                val parseRawData2 = parseRawData
                val gson = Gson()
                // The first parse does not know the type of data, so only the envelope fields are
                // read at this point. If the text is empty or "null", Gson returns null; assigning
                // that to this non-null type throws, and the catch block handles it.
                val tempResponse: NetWorkResponse<*> = gson.fromJson(responseString, NetWorkResponse::class.java)
                // The server date is stored for every response that parses, including the error
                // codes handled below.
                ServerDateStore.update(tempResponse.serverDate)
                Logger.e("-----", "---tag:::$tag2---code::::${tempResponse.code}")
                // 1. 先判断1001：需要时登出
                if (tempResponse.code == "1001") {
                    if (logoutOnError2) {
                        Interfaces.getUserProvider().logout()
                    }
                    // This error response and the outcome steps below follow the same rules as the
                    // empty-body branch.
                    val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
                        tempResponse.code,
                        tempResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = tempResponse.serverDate
                    )
                    Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
                    if (errorRes.isSuccess() && errorRes.data != null) {
                        val data = errorRes.data!!
                        var textbookId = data.textbookId ?: ""

                        if (textbookId.isEmpty()) {
                            textbookId = fallbackTextbookId
                        }
                        if (textbookId.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                            continuation.resume(false)
                            return
                        }
                        vm.mathTextbookId.value = textbookId
                        vm.updateMathGradeSemesterFromVm()
                        if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                            vm.originalMathTextbookId = textbookId
                        }
                        Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                        vm.getCatalogCache()[textbookId] = data
                        vm.applyMathCatalogFromVm(data)
                        vm.viewModelScope.launch(
                            block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                        )
                    } else {
                        if (vm.mathTextbookId.value.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                        }
                        continuation.resume(false)
                    }
                    // Returning here stops the badge and data steps from running for a 1001 reply.
                    return // 1001异常已处理，直接终止后续所有逻辑
                }

                // 2. 其次判断103/105：仅非登录接口处理，需要时登出
                if ((tempResponse.code == "103" || tempResponse.code == "105") && tag2 != "api/app/v1/user/signIn") {
                    // The error response is built from the server's code and msg, with no data.
                    val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
                        tempResponse.code,
                        tempResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = tempResponse.serverDate
                    )
                    Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
                    if (errorRes.isSuccess() && errorRes.data != null) {
                        val data = errorRes.data!!
                        var textbookId = data.textbookId ?: ""

                        if (textbookId.isEmpty()) {
                            textbookId = fallbackTextbookId
                        }
                        // This branch uses if/else instead of an early return, because the logout
                        // step below must still run after the continuation is settled.
                        if (textbookId.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                            continuation.resume(false)
                        } else {
                            vm.mathTextbookId.value = textbookId
                            vm.updateMathGradeSemesterFromVm()
                            if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                                vm.originalMathTextbookId = textbookId
                            }
                            Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                            vm.getCatalogCache()[textbookId] = data
                            vm.applyMathCatalogFromVm(data)
                            vm.viewModelScope.launch(
                                block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                            )
                        }
                    } else {
                        if (vm.mathTextbookId.value.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                        }
                        continuation.resume(false)
                    }
                    // Unlike the 1001 branch, logout runs after the continuation has been resumed
                    // or handed on.
                    if (logoutOnError2) {
                        Interfaces.getUserProvider().logout()
                    }
                    return // 103/105异常已处理，终止后续逻辑
                }

                // 3. 处理2007
                if (tempResponse.code == "2007") {
                    // onSessionInvalid is called for every 2007 reply, whatever logoutOnError is
                    // set to. It runs before the response is built and the continuation is
                    // settled.
                    Interfaces.getUserProvider().onSessionInvalid()
                    // The response uses the literal code "2007", with the server's msg and
                    // serverDate.
                    val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
                        "2007",
                        tempResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = tempResponse.serverDate
                    )
                    Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
                    if (errorRes.isSuccess() && errorRes.data != null) {
                        val data = errorRes.data!!
                        var textbookId = data.textbookId ?: ""

                        if (textbookId.isEmpty()) {
                            textbookId = fallbackTextbookId
                        }
                        if (textbookId.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                            continuation.resume(false)
                            return
                        }
                        vm.mathTextbookId.value = textbookId
                        vm.updateMathGradeSemesterFromVm()
                        if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                            vm.originalMathTextbookId = textbookId
                        }
                        Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                        vm.getCatalogCache()[textbookId] = data
                        vm.applyMathCatalogFromVm(data)
                        vm.viewModelScope.launch(
                            block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                        )
                    } else {
                        if (vm.mathTextbookId.value.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                        }
                        continuation.resume(false)
                    }
                    return // 2007异常已处理，终止后续逻辑
                }

                // 4. 徽章数据：更新勋章列表
                if (tempResponse.extra != null && tempResponse.extra?.type == "badge") {
                    val badgeData = tempResponse.extra?.data
                    // The stored medal list is replaced only when the payload has entries. A null
                    // or empty list leaves the current medals and skips the change notification.
                    if (!badgeData.isNullOrEmpty()) {
                        Interfaces.getUserProvider().medalList.clear()
                        Interfaces.getUserProvider().medalList.addAll(tempResponse.extra?.data!!)
                        Interfaces.getUserProvider().notifyMedalsChanged()
                    }
                }

                // 5. 解析接口数据
                if (tempResponse.data != null) {
                    // The server's msg and code are saved before the typed parse. If that parse
                    // throws, the catch block reports these values. Example: code "0" and msg "ok"
                    // with bad data give an error with code "0" and msg "ok".
                    message = tempResponse.msg ?: ""
                    code = tempResponse.code ?: ""
                    // The untyped data is serialized back to JSON and parsed again with a
                    // TypeToken to get a MathKnowledgeCatalogData. If that parse yields null, !!
                    // throws, and the catch block handles it.
                    val dataClass = object : TypeToken<MathKnowledgeCatalogData>() {}.type
                    val dataJsonString = gson.toJson(tempResponse.data)
                    val data = gson.fromJson<MathKnowledgeCatalogData>(dataJsonString, dataClass)!!
                    // When parseRawData is set, the data field is also kept as text: objects and
                    // arrays are re-serialized, a primitive becomes its string value, and a JSON
                    // null becomes empty. The key is present here because data was non-null in the
                    // envelope.
                    if (parseRawData2) {
                        val jsonObject = JsonParser.parseString(responseString).asJsonObject
                        val dataElement = jsonObject.get("data")
                        val rawData = when {
                            dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                            dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                            dataElement.isJsonPrimitive -> dataElement.asString
                            dataElement.isJsonNull -> ""
                            else -> ""
                        }

                        // A null server code becomes "-1000" in this response. The local code
                        // variable holds "" in that case instead.
                        val response = NetWorkResponse(
                            code = tempResponse.code ?: "-1000",
                            msg = tempResponse.msg ?: "",
                            data = data,
                            rawData = rawData,
                            status = NetWorkStatus.Success,
                            serverDate = tempResponse.serverDate
                        )
                        Logger.e("EditProgressTrace", "catalog response success=${response.isSuccess()} msg=${response.msg} response.textbookId=${response.data?.textbookId} response.textbookName=${response.data?.textbookName}")
                        // The typed catalog goes through the same id resolution, storing, caching
                        // and refresh as described above.
                        if (response.isSuccess() && response.data != null) {
                            val catalog = response.data!!
                            var textbookId = catalog.textbookId ?: ""

                            if (textbookId.isEmpty()) {
                                textbookId = fallbackTextbookId
                            }
                            if (textbookId.isEmpty()) {
                                vm.resetStateFromVm(preserveGradeSemester = true)
                                continuation.resume(false)
                                return
                            }
                            vm.mathTextbookId.value = textbookId
                            vm.updateMathGradeSemesterFromVm()
                            if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                                vm.originalMathTextbookId = textbookId
                            }
                            Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                            vm.getCatalogCache()[textbookId] = catalog
                            vm.applyMathCatalogFromVm(catalog)
                            vm.viewModelScope.launch(
                                block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                            )
                        } else {
                            if (vm.mathTextbookId.value.isEmpty()) {
                                vm.resetStateFromVm(preserveGradeSemester = true)
                            }
                            continuation.resume(false)
                        }
                    } else {
                        // Same as the raw-data branch, but rawData is not set on the response.
                        val response = NetWorkResponse(
                            code = tempResponse.code ?: "-1000",
                            msg = tempResponse.msg ?: "",
                            data = data,
                            status = NetWorkStatus.Success,
                            serverDate = tempResponse.serverDate
                        )
                        // The typed catalog from this branch is resolved and applied in the same
                        // way.
                        Logger.e("EditProgressTrace", "catalog response success=${response.isSuccess()} msg=${response.msg} response.textbookId=${response.data?.textbookId} response.textbookName=${response.data?.textbookName}")
                        if (response.isSuccess() && response.data != null) {
                            val catalog = response.data!!
                            var textbookId = catalog.textbookId ?: ""

                            if (textbookId.isEmpty()) {
                                textbookId = fallbackTextbookId
                            }
                            if (textbookId.isEmpty()) {
                                vm.resetStateFromVm(preserveGradeSemester = true)
                                continuation.resume(false)
                                return
                            }
                            vm.mathTextbookId.value = textbookId
                            vm.updateMathGradeSemesterFromVm()
                            if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                                vm.originalMathTextbookId = textbookId
                            }
                            Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                            vm.getCatalogCache()[textbookId] = catalog
                            vm.applyMathCatalogFromVm(catalog)
                            vm.viewModelScope.launch(
                                block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                            )
                        } else {
                            if (vm.mathTextbookId.value.isEmpty()) {
                                vm.resetStateFromVm(preserveGradeSemester = true)
                            }
                            continuation.resume(false)
                        }
                    }
                } else {
                    // 无数据的成功响应：构造默认成功响应
                    val response = NetWorkResponse<MathKnowledgeCatalogData>(
                        code = tempResponse.code ?: "-1000",
                        msg = tempResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Success,
                        serverDate = tempResponse.serverDate
                    )
                    // A reply with no data still gets a response marked Success, but it is built
                    // with data = null. The outcome below is decided by isSuccess() and that data
                    // value.
                    Logger.e("EditProgressTrace", "catalog response success=${response.isSuccess()} msg=${response.msg} response.textbookId=${response.data?.textbookId} response.textbookName=${response.data?.textbookName}")
                    if (response.isSuccess() && response.data != null) {
                        val catalog = response.data!!
                        var textbookId = catalog.textbookId ?: ""

                        if (textbookId.isEmpty()) {
                            textbookId = fallbackTextbookId
                        }
                        if (textbookId.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                            continuation.resume(false)
                            return
                        }
                        vm.mathTextbookId.value = textbookId
                        vm.updateMathGradeSemesterFromVm()
                        if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                            vm.originalMathTextbookId = textbookId
                        }
                        Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                        vm.getCatalogCache()[textbookId] = catalog
                        vm.applyMathCatalogFromVm(catalog)
                        vm.viewModelScope.launch(
                            block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                        )
                    } else {
                        if (vm.mathTextbookId.value.isEmpty()) {
                            vm.resetStateFromVm(preserveGradeSemester = true)
                        }
                        continuation.resume(false)
                    }
                }
                // Ends the 2xx path once the try block completes. Only exceptions thrown above
                // reach the catch block.
                return // 成功业务逻辑执行完成，终止后续异常处理
            } catch (e: Exception) {
                // 捕获JSON解析异常和业务处理异常
                Logger.e("RetrofitUtil", e.message ?: "")
                // The code defaults to "-1001" and the message to network_error unless the data
                // step has already stored the server's values. Example: if the envelope fails to
                // parse, the result is code "-1001" with the network_error text.
                val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
                    code = code.ifEmpty { "-1001" },
                    msg = message.ifEmpty { getString(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
                Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
                if (errorRes.isSuccess() && errorRes.data != null) {
                    val data = errorRes.data!!
                    var textbookId = data.textbookId ?: ""

                    if (textbookId.isEmpty()) {
                        textbookId = fallbackTextbookId
                    }
                    // As in the 103/105 branch, an empty id is handled with if/else rather than an
                    // early return. The return below still ends the callback.
                    if (textbookId.isEmpty()) {
                        vm.resetStateFromVm(preserveGradeSemester = true)
                        continuation.resume(false)
                    } else {
                        vm.mathTextbookId.value = textbookId
                        vm.updateMathGradeSemesterFromVm()
                        if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                            vm.originalMathTextbookId = textbookId
                        }
                        Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                        vm.getCatalogCache()[textbookId] = data
                        vm.applyMathCatalogFromVm(data)
                        vm.viewModelScope.launch(
                            block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                        )
                    }
                } else {
                    if (vm.mathTextbookId.value.isEmpty()) {
                        vm.resetStateFromVm(preserveGradeSemester = true)
                    }
                    continuation.resume(false)
                }
                return
            }
        } else {
            // HTTP状态码非2xx：构造失败响应
            val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            // A non-2xx reply uses the HTTP status as its code and the status text as its message.
            // Example: a 500 reply gives code "500". The body is not read on this path.
            Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
            if (errorRes.isSuccess() && errorRes.data != null) {
                val data = errorRes.data!!
                var textbookId = data.textbookId ?: ""

                if (textbookId.isEmpty()) {
                    textbookId = fallbackTextbookId
                }
                if (textbookId.isEmpty()) {
                    vm.resetStateFromVm(preserveGradeSemester = true)
                    continuation.resume(false)
                    return
                }
                vm.mathTextbookId.value = textbookId
                vm.updateMathGradeSemesterFromVm()
                if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                    vm.originalMathTextbookId = textbookId
                }
                Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
                vm.getCatalogCache()[textbookId] = data
                vm.applyMathCatalogFromVm(data)
                vm.viewModelScope.launch(
                    block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
                )
            } else {
                if (vm.mathTextbookId.value.isEmpty()) {
                    vm.resetStateFromVm(preserveGradeSemester = true)
                }
                continuation.resume(false)
            }
        }
    }

    /**
     * Retrofit calls this for transport errors and cancelled calls. Every such failure is reported
     * as code "-1000" with network_error, and the throwable is neither logged nor inspected.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // 资源清理逻辑
        RetrofitUtil.getCallMap()?.remove(tag)
        // 网络失败：构造失败响应
        val errorRes = NetWorkResponse<MathKnowledgeCatalogData>(
            code = "-1000",
            msg = getString(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        Logger.e("EditProgressTrace", "catalog response success=${errorRes.isSuccess()} msg=${errorRes.msg} response.textbookId=${errorRes.data?.textbookId} response.textbookName=${errorRes.data?.textbookName}")
        if (errorRes.isSuccess() && errorRes.data != null) {
            val data = errorRes.data!!
            var textbookId = data.textbookId ?: ""

            if (textbookId.isEmpty()) {
                textbookId = fallbackTextbookId
            }
            if (textbookId.isEmpty()) {
                vm.resetStateFromVm(preserveGradeSemester = true)
                continuation.resume(false)
                return
            }
            vm.mathTextbookId.value = textbookId
            vm.updateMathGradeSemesterFromVm()
            if (vm.originalMathTextbookId.isEmpty() || overwriteOriginal) {
                vm.originalMathTextbookId = textbookId
            }
            Logger.e("EditProgressTrace", "catalog apply resolvedTextbookId=$textbookId mathOriginalTextbookId=${vm.originalMathTextbookId}")
            vm.getCatalogCache()[textbookId] = data
            vm.applyMathCatalogFromVm(data)
            vm.viewModelScope.launch(
                block = { refreshMathSelection(continuation, vm, overwriteOriginal) }
            )
        } else {
            // As in onResponse, the vm state is reset only when no math textbook is selected, so
            // an existing selection survives a network failure. The caller always gets false on
            // this path.
            if (vm.mathTextbookId.value.isEmpty()) {
                vm.resetStateFromVm(preserveGradeSemester = true)
            }
            continuation.resume(false)
        }
    }
}
