/*
 * Turns the reply to a maths knowledge selection request into a Boolean for a suspended coroutine
 * and, on success, loads the selected ids into EditProgressVM. Both Retrofit callbacks first drop
 * the request's entry from RetrofitUtil.callMap, then describe the outcome as a NetWorkResponse
 * and pass it to finish. Server codes 1001, 103/105 and 2007 become failures, with an optional
 * sign-out or a user-provider hook. All other codes may refresh the medal list and convert "data".
 * finish then resumes the continuation with true only for a successful response that carries
 * selection data.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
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
 * requestTag is both the key removed from callMap and the endpoint path compared against the
 * sign-in path. The continuation is resumed exactly once, from finish.
 */
class MathSelectionCallback(
    private val requestTag: String,
    private val signOutOnError: Boolean,
    private val parseRawData: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val vm: EditProgressVM,
    private val overwriteOriginal: Boolean
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // A transport failure is reported as code -1000 with the network_error text, so the caller
        // receives false.
        RetrofitUtil.callMap?.remove(requestTag)
        finish(
            NetWorkResponse<Any>(
                code = "-1000",
                msg = getString(R.string.network_error),
                netWorkStatus = NetWorkStatus.Failure
            )
        )
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(requestTag)
        // A non-2xx reply reports the HTTP status as its code, for example 404 becomes "404", with
        // the status message or an empty string.
        if (!response.isSuccessful) {
            finish(
                NetWorkResponse<Any>(
                    code = response.code().toString(),
                    msg = response.message().orEmpty(),
                    netWorkStatus = NetWorkStatus.Failure
                )
            )
            return
        }

        val responseBody = response.body()
        // A successful reply without a body is treated like a transport failure.
        if (responseBody == null) {
            finish(
                NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString(R.string.network_error),
                    netWorkStatus = NetWorkStatus.Failure
                )
            )
            return
        }

        // Code and message of a response that carried data, reported if converting that data fails
        var errorCode = ""
        var errorMsg = ""
        try {
            // The body can be read only once, so the text is kept in rawData and parsed again
            // below when parseRawData is set.
            val rawData = responseBody.string()
            val tag = requestTag
            val result = Gson().fromJson(rawData, NetWorkResponse::class.java)
            // The server date is stored before any code check, so failure replies update it as
            // well.
            ServerDateStore.setServerDate(result.serverDate)
            Logger.error("-----", "---tag:::$tag---code::::${result.code}")
            when {
                // With 1001 the sign-out, if enabled, happens before the caller is resumed.
                result.code == "1001" -> {
                    if (signOutOnError) {
                        Interfaces.userProvider.signOut()
                    }
                    finish(
                        NetWorkResponse<Any>(
                            code = result.code,
                            msg = result.msg.orEmpty(),
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                    )
                }

                (result.code == "103" || result.code == "105") && tag != "api/app/v1/user/signIn" -> {
                    // Here the caller is resumed before the optional sign-out. A reply from the
                    // sign-in endpoint with 103 or 105 skips this branch and is handled by the
                    // else branch.
                    finish(
                        NetWorkResponse<Any>(
                            code = result.code,
                            msg = result.msg.orEmpty(),
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                    )
                    if (signOutOnError) {
                        Interfaces.userProvider.signOut()
                    }
                }

                // handleCode2007 runs before the failure is reported.
                result.code == "2007" -> {
                    Interfaces.userProvider.handleCode2007()
                    finish(
                        NetWorkResponse<Any>(
                            code = "2007",
                            msg = result.msg.orEmpty(),
                            netWorkStatus = NetWorkStatus.Failure,
                            serverDate = result.serverDate
                        )
                    )
                }

                else -> {
                    // The medal list is replaced only when extra.type is "badge" and its data is a
                    // non-empty collection. Its elements are taken as MedalBean. This runs for
                    // every code not matched above.
                    result.extra?.takeIf { it.type == "badge" }?.data?.let { badgeData ->
                        if (badgeData is Collection<*> && badgeData.isNotEmpty()) {
                            Interfaces.userProvider.medalList.clear()
                            Interfaces.userProvider.medalList.addAll(result.extra?.data as List<MedalBean>)
                            Interfaces.userProvider.onMedalListUpdated()
                        }
                    }

                    if (result.data != null) {
                        // Recording the server's code and message here means that a conversion
                        // failure below reports them instead of -1001 and the generic text.
                        errorMsg = result.msg.orEmpty()
                        errorCode = result.code.orEmpty()
                        val type = object : TypeToken<MathKnowledgeSelectionData>() {}.type
                        // A round trip through JSON rebuilds whatever Gson produced for "data" as
                        // MathKnowledgeSelectionData. A null result throws at !! and ends in the
                        // catch block.
                        val data = Gson().fromJson<MathKnowledgeSelectionData>(Gson().toJson(result.data), type)!!

                        if (parseRawData) {
                            // Also hand over the raw "data" node as text
                            val dataElement = JsonParser.parseString(rawData).asJsonObject.get("data")
                            // Example: an object or array becomes compact JSON text, a primitive
                            // "abc" becomes abc without quotes, and JSON null becomes an empty
                            // string.
                            val json = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                            // rawData is set only on this path. Otherwise the two calls are the
                            // same.
                            finish(
                                NetWorkResponse<Any?>(
                                    code = result.code ?: "-1000",
                                    msg = result.msg.orEmpty(),
                                    data = data,
                                    netWorkStatus = NetWorkStatus.Success,
                                    serverDate = result.serverDate,
                                    rawData = json
                                )
                            )
                        } else {
                            finish(
                                NetWorkResponse<Any?>(
                                    code = result.code ?: "-1000",
                                    msg = result.msg.orEmpty(),
                                    data = data,
                                    netWorkStatus = NetWorkStatus.Success,
                                    serverDate = result.serverDate
                                )
                            )
                        }
                    } else {
                        // This response carries no data, so finish resumes false even though the
                        // status is Success.
                        finish(
                            NetWorkResponse<Any>(
                                code = result.code ?: "-1000",
                                msg = result.msg.orEmpty(),
                                netWorkStatus = NetWorkStatus.Success,
                                serverDate = result.serverDate
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse or conversion error resumes false. For example, malformed JSON gives -1001
            // and the network_error text, because errorCode is still empty.
            Logger.error("RetrofitUtil", e.message.orEmpty())
            finish(
                NetWorkResponse<Any?>(
                    code = errorCode.ifEmpty { "-1001" },
                    msg = errorMsg.ifEmpty { getString(R.string.network_error) },
                    netWorkStatus = NetWorkStatus.Failure
                )
            )
        }
    }

    /**
     * This is the single exit of every path. Failure responses built in this class carry no data,
     * so only a successful response with MathKnowledgeSelectionData reaches applySelection.
     */
    private fun finish(response: NetWorkResponse<*>) {
        val data = response.data as? MathKnowledgeSelectionData
        Logger.error(
            "EditProgressTrace",
            "selection response success=${response.isSuccess()} msg=${response.msg} selectedCount=${data?.zsdCodes?.size} enableExtend=${data?.enableExtend}"
        )
        if (response.isSuccess() && data != null) {
            applySelection(data)
            continuation.resume(true)
        } else {
            continuation.resume(false)
        }
    }

    /**
     * Example: zsdCodes ["a","b"] sets the text to "b" and mathEnabled to false. An empty or null
     * list sets the text to "" and mathEnabled to true. A null enableExtend counts as false.
     */
    private fun applySelection(data: MathKnowledgeSelectionData) {
        val selectedIds = data.zsdCodes.orEmpty()
        vm.selectedMathIds.clear()
        vm.selectedMathIds.addAll(selectedIds)
        vm.gradeSemesterText.value = selectedIds.lastOrNull() ?: ""
        vm.mathEnabled.value = selectedIds.isEmpty()
        vm.enableExtend.value = data.enableExtend == true
        // originalMathIds keeps the first loaded selection unless overwriteOriginal asks to
        // replace it.
        if (vm.originalMathIds.isEmpty() || overwriteOriginal) {
            vm.originalMathIds.clear()
            vm.originalMathIds.addAll(selectedIds)
        }
    }
}
