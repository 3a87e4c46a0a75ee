/*
 * Turns a Retrofit order-status reply into a single Int that resumes a suspended coroutine. Both
 * callbacks first drop the path's entry from RetrofitUtil.callMap. They then build a
 * NetWorkResponse<Boolean> for the outcome, which may be a transport error, an HTTP error, an
 * empty body, a special server code or a parsed Boolean data field. resumeWithResponse maps that
 * response to 200, 9106 or the numeric code, so the caller never receives an exception. Some
 * server codes also reset state, clear guide status or replace medals on the shared user provider.
 */
package com.tortetra.biz.user.vip.pay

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

/**
 * 订单状态查询请求的回调：解析响应后以状态码恢复协程。
 */
class OrderStatusCallback(
    private val path: String,
    private val resetState: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<Int>,
) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Transport failures resume with code "-1000", which resumeWithResponse turns into -1000.
        RetrofitUtil.callMap?.remove(path)
        resumeWithResponse(
            NetWorkResponse(
                "-1000",
                getString(R.string.network_error),
                status = NetWorkStatus.Failure
            )
        )
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)
        // A non-2xx reply resumes with the HTTP status, e.g. a 404 reply resumes the coroutine
        // with 404.
        if (!response.isSuccessful) {
            resumeWithResponse(
                NetWorkResponse(
                    response.code().toString(),
                    response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            )
            return
        }

        val body = response.body()
        if (body == null) {
            resumeWithResponse(
                NetWorkResponse(
                    "-1000",
                    getString(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
            )
            return
        }

        // code and msg stay empty until the data branch sets them, so the catch block falls back
        // to -1001 for any earlier parse error.
        var code: String? = ""
        var msg: String? = ""
        try {
            // The body stream is read once here; bodyStr is kept so the rawData branch can parse
            // the same text again.
            val bodyStr = body.string()
            val gson = Gson()
            val baseObj = gson.fromJson(bodyStr, NetWorkResponse::class.java)
            ServerDateStore.setServerDate(baseObj.serverDate)
            Logger.error("-----", "---tag:::" + path + "---code::::" + baseObj.code)
            // Code "1001" resumes with 1001, and the user state is reset only when resetState was
            // requested.
            if (baseObj.code == "1001") {
                if (resetState) {
                    Interfaces.userProvider.resetState()
                }
                resumeWithResponse(
                    NetWorkResponse(
                        baseObj.code,
                        baseObj.msg ?: "",
                        null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseObj.serverDate
                    )
                )
            } else if ((baseObj.code == "103" || baseObj.code == "105") &&
                path != "api/app/v1/user/signIn") {
                // Here the coroutine is resumed before resetState runs, unlike the "1001" branch;
                // the sign-in path is excluded, so its 103/105 replies fall through to the general
                // branch.
                resumeWithResponse(
                    NetWorkResponse(
                        baseObj.code,
                        baseObj.msg ?: "",
                        null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseObj.serverDate
                    )
                )
                if (resetState) {
                    Interfaces.userProvider.resetState()
                }
            } else if (baseObj.code == "2007") {
                // Guide status is cleared before resuming with 2007.
                Interfaces.userProvider.clearGuideStatus()
                resumeWithResponse(
                    NetWorkResponse(
                        "2007",
                        baseObj.msg ?: "",
                        null,
                        status = NetWorkStatus.Failure,
                        serverDate = baseObj.serverDate
                    )
                )
            } else {
                // The null-safe equals returns false when extra or its type is null, so the medal
                // list is left untouched.
                if (baseObj.extra?.type.equals("badge")) {
                    // The medals are replaced only when extra.data is non-null and non-empty.
                    // clearKids runs only in that case.
                    val isNull = baseObj.extra?.data?.isNullOrEmpty() ?: true
                    if (isNull.not()) {
                        Interfaces.userProvider.medals.clear()
                        Interfaces.userProvider.medals.addAll(baseObj.extra?.data!!)
                        Interfaces.userProvider.clearKids()
                    }
                }

                // A successful reply without data has data null, so resumeWithResponse resumes
                // with 9106.
                if (baseObj.data == null) {
                    resumeWithResponse(
                        NetWorkResponse(
                            baseObj.code ?: "-1000",
                            baseObj.msg ?: "",
                            null,
                            status = NetWorkStatus.Success,
                            serverDate = baseObj.serverDate
                        )
                    )
                } else {
                    msg = baseObj.msg
                    code = baseObj.code
                    val typeRef = object : TypeToken<Boolean?>() {}.type
                    // data is serialized back to JSON and read as a Boolean. A non-Boolean payload
                    // makes Gson throw, and the catch then resumes with the code already stored
                    // above.
                    val t = gson.fromJson<Boolean>(gson.toJson(baseObj.data), typeRef)!!
                    var data: String? = null
                    // dataJson is non-null here because baseObj.data was non-null. Objects and
                    // arrays become JSON text, primitives become their string form, and JSON null
                    // becomes "".
                    if (rawData) {
                        val jsonObject = JsonParser.parseString(bodyStr).asJsonObject
                        val dataJson = jsonObject.get("data")
                        data = when {
                            dataJson.isJsonObject -> Gson().toJson(dataJson.asJsonObject)
                            dataJson.isJsonArray -> Gson().toJson(dataJson.asJsonArray)
                            dataJson.isJsonPrimitive -> dataJson.asString
                            dataJson.isJsonNull -> ""
                            else -> ""
                        }
                    }

                    if (rawData) {
                        resumeWithResponse(
                            NetWorkResponse(
                                baseObj.code ?: "-1000",
                                baseObj.msg ?: "",
                                t,
                                rawData = data,
                                status = NetWorkStatus.Success,
                                serverDate = baseObj.serverDate
                            )
                        )
                    } else {
                        resumeWithResponse(
                            NetWorkResponse(
                                baseObj.code ?: "-1000",
                                baseObj.msg ?: "",
                                t,
                                status = NetWorkStatus.Success,
                                serverDate = baseObj.serverDate
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any parsing or conversion error ends here, so the continuation is still resumed.
            Logger.error("RetrofitUtil", e.message ?: "")
            resumeWithResponse(
                NetWorkResponse(
                    if (code.isNullOrEmpty()) "-1001" else code,
                    if (msg.isNullOrEmpty()) getString(R.string.network_error) else msg,
                    status = NetWorkStatus.Failure
                )
            )
        }
    }

    /**
     * 按响应结果恢复协程：成功且数据为 true 时为 200，其余成功为 9106，失败时为响应码（无法解析时为 -1）。
     */
    private fun resumeWithResponse(response: NetWorkResponse<Boolean>) {
        // A cancelled or already resumed continuation is left alone, which keeps both callbacks
        // from resuming it twice.
        if (!continuation.isActive) return
        // For example, data true resumes with 200 and data false resumes with 9106.
        if (response.isSuccess && response.data == true) {
            continuation.resumeWith(Result.success(200))
        } else if (response.isSuccess) {
            continuation.resumeWith(Result.success(9106))
        } else {
            // A non-numeric code such as "" makes toInt throw, so the coroutine resumes with -1.
            // "1001" resumes with 1001 and "-1000" with -1000.
            try {
                continuation.resumeWith(Result.success(response.code.toInt()))
            } catch (e: Exception) {
                continuation.resumeWith(Result.success(-1))
            }
        }
    }
}
