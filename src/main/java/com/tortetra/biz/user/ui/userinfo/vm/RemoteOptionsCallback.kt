/*
 * Bridges a Retrofit callback on a raw response body into a suspended coroutine: the caller passes
 * a CancellableContinuation, and whichever of onFailure or onResponse runs resumes it with decoded
 * CheckOptionsData or with null. onResponse first drops the request's tag from
 * RetrofitUtil.callMap and stores the server date. It then sorts the envelope by code: codes 1001,
 * 103/105 and 2007 become failures and may log the user out. Any other code counts as success,
 * after the shared medal list is refreshed when the envelope carries a badge extra. logoutOnError
 * gates logout for codes 1001, 103 and 105, and rawData adds the undecoded data text to the built
 * response.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CheckOptionsData
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is both the key removed from RetrofitUtil.callMap and the path compared with the sign-in
 * endpoint; continuation must be resumed at most once, which is why every resume is guarded and
 * early branches return.
 */
class RemoteOptionsCallback(
    private val tag: String,
    private val logoutOnError: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<CheckOptionsData?>,
) : Callback<ResponseBody> {

    /**
     * Transport failures resume the caller with data only if isSuccess() accepts this Failure
     * response, otherwise with null; the throwable t is not inspected.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes the finished call from callMap by its tag before anything else; the ?. skips
        // this when the map is null.
        RetrofitUtil.callMap?.remove(tag)
        val response = NetWorkResponse<CheckOptionsData>(
            code = "-1000",
            message = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // isActive is false once the coroutine was cancelled or already resumed, and resuming a
        // completed continuation a second time would throw IllegalStateException.
        if (continuation.isActive) {
            continuation.resume(if (response.isSuccess()) response.data else null)
        }
    }

    /**
     * msg and code stay empty until the envelope is known to carry data, so the catch block can
     * tell how far parsing got: an exception while decoding data with code "0" and msg "ok" yields
     * a Failure with "0" and "ok", while an exception in body.string() yields "-1001" and the
     * network_error text.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        var msg = ""
        var code = ""

        RetrofitUtil.callMap?.remove(tag)

        // A non-2xx HTTP status skips parsing and becomes a Failure whose code is the status, so
        // 404 becomes "404".
        val netWorkResponse: NetWorkResponse<CheckOptionsData> = if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                NetWorkResponse(
                    code = "-1000",
                    message = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
            } else {
                try {
                    // The body stream can be read only once, so the text is kept in responseString
                    // and reused for the raw data parse below.
                    val responseString = body.string()
                    val gson = Gson()
                    // Decoding into the raw NetWorkResponse class leaves data as Gson's generic
                    // maps or lists, which is why data is re-serialized and decoded again with a
                    // typed token further down.
                    val tempNetWorkResponse = gson.fromJson(
                        responseString,
                        NetWorkResponse::class.java
                    )
                    // Runs before the code check, so the shared server date follows every parsed
                    // envelope, failures included.
                    ServerDateStore.setServerDate(tempNetWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::" + tempNetWorkResponse.code)
                    // For code 1001, logout happens only when logoutOnError is set, and the
                    // Failure built here goes to the shared resume at the end.
                    if (tempNetWorkResponse.code == "1001") {
                        if (logoutOnError) {
                            Interfaces.userProvider.logout()
                        }
                        NetWorkResponse(
                            code = tempNetWorkResponse.code,
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                    } else if ((tempNetWorkResponse.code == "103" || tempNetWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        // Codes 103 and 105 on any tag but the sign-in path resume the caller
                        // before logout and then return, so the final resume is skipped; on the
                        // sign-in path these codes fall through to the success branch.
                        val errData = NetWorkResponse<CheckOptionsData>(
                            code = tempNetWorkResponse.code,
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                        if (continuation.isActive) {
                            continuation.resume(if (errData.isSuccess()) errData.data else null)
                        }
                        if (logoutOnError) {
                            Interfaces.userProvider.logout()
                        }
                        return
                    } else if (tempNetWorkResponse.code == "2007") {
                        Interfaces.userProvider.forceLogout()
                        NetWorkResponse(
                            code = "2007",
                            message = tempNetWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = tempNetWorkResponse.serverDate
                        )
                    } else {
                        // 🔥 奖牌解析
                        val extra = tempNetWorkResponse.extra
                        // Medals are replaced only for a badge extra with a non-empty list; a null
                        // or empty list keeps the current medals and skips refreshMedals.
                        if (extra != null && extra.type == "badge") {
                            val medalsData = extra.data
                            if (!medalsData.isNullOrEmpty()) {
                                Interfaces.userProvider.medals.clear()
                                Interfaces.userProvider.medals.addAll(extra.data!!)
                                Interfaces.userProvider.refreshMedals()
                            }
                        }

                        // A null data field still counts as Success, so the caller is resumed with
                        // null data.
                        if (tempNetWorkResponse.data != null) {
                            msg = tempNetWorkResponse.msg
                            code = tempNetWorkResponse.code
                            val type = object : TypeToken<CheckOptionsData?>() {}.type
                            // If the typed decode yields null, !! throws and the catch block
                            // reports a Failure with the code and msg saved just above.
                            val list = gson.fromJson<CheckOptionsData?>(gson.toJson(tempNetWorkResponse.data), type)!!

                            if (rawData) {
                                // Reparses the saved text because the generic decode can alter
                                // data, for example turning integer 5 into 5.0; a primitive data
                                // gives its plain text, so 5 gives "5" and the string "abc" gives
                                // abc.
                                val jsonObject = JsonParser.parseString(responseString).asJsonObject
                                val dataElement = jsonObject.get("data")
                                val rawDataStr = when {
                                    dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                    dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                    dataElement.isJsonPrimitive -> dataElement.asString
                                    dataElement.isJsonNull -> ""
                                    else -> ""
                                }

                                NetWorkResponse(
                                    code = tempNetWorkResponse.code ?: "-1000",
                                    message = tempNetWorkResponse.msg ?: "",
                                    data = list,
                                    rawData = rawDataStr,
                                    status = NetWorkStatus.Success,
                                    serverDate = tempNetWorkResponse.serverDate
                                )
                            } else {
                                NetWorkResponse(
                                    code = tempNetWorkResponse.code ?: "-1000",
                                    message = tempNetWorkResponse.msg ?: "",
                                    data = list,
                                    status = NetWorkStatus.Success,
                                    serverDate = tempNetWorkResponse.serverDate
                                )
                            }
                        } else {
                            NetWorkResponse(
                                code = tempNetWorkResponse.code ?: "-1000",
                                message = tempNetWorkResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Success,
                                serverDate = tempNetWorkResponse.serverDate
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any read, parse or decode exception ends here: the caller is resumed and the
                    // method returns, skipping the final resume.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val errData = NetWorkResponse<CheckOptionsData>(
                        code = code.ifEmpty { "-1001" },
                        message = msg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    if (continuation.isActive) {
                        continuation.resume(if (errData.isSuccess()) errData.data else null)
                    }
                    return
                }
            }
        } else {
            NetWorkResponse(
                code = response.code().toString(),
                message = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
        }
        // Single resume point for the 1001, 2007, success, empty body and HTTP error results.
        if (continuation.isActive) {
            continuation.resume(if (netWorkResponse.isSuccess()) netWorkResponse.data else null)
        }
    }
}
