/*
 * Adapts a Retrofit callback to a suspended coroutine, so that each outcome resumes the
 * continuation with parsed data or null. Both callbacks first remove this url's entry from
 * RetrofitUtil's call map. onResponse reads the body as text and parses it into NetWorkResponse.
 * It then records the server date and handles the session codes 1001, 103/105 and 2007 and any
 * badge extra through Interfaces.userProvider. Finally it reads data again through
 * AddDiyWordListTypeToken. The continuation gets a result's data only when isSuccess() holds and
 * data is non-null; otherwise it gets null.
 */
package com.drarevik.shm.parent.plan.daily.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * url keys the call map and is compared with the sign-in path. clearUserOnError decides whether
 * the session codes clear the stored user. rawData also stores the text of the data field in the
 * built response.
 */
class AddDiyWordCallback(
    private val url: String,
    private val clearUserOnError: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<Any?>
) : Callback<ResponseBody> {
    /**
     * Transport failure builds a response with code -1000 and the network_error string, then goes
     * through the same isSuccess and non-null data check as every other branch.
     */
    override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(url)
        val response =
            NetWorkResponse<Any?>(
                "-1000",
                "${getString2(R.string.network_error)}",
                status = NetWorkStatus.Failure
            )
        if (response.isSuccess() && response.data != null) {
            continuation.resume(response.data)
        } else {
            continuation.resume(null)
        }
    }

    override fun onResponse(
        call: retrofit2.Call<ResponseBody>,
        response: retrofit2.Response<ResponseBody>
    ) {
        RetrofitUtil.getCallMap()?.remove(url)
        // A non-2xx status skips parsing and goes to the last else branch, which reports the HTTP
        // code.
        if (response.isSuccessful) {
            // A successful response with no body gets the same -1000 result as onFailure.
            if (response.body() == null) {
                val rs =
                    NetWorkResponse<Any?>(
                        "-1000",
                        "${getString2(R.string.network_error)}",
                        status = NetWorkStatus.Failure
                    )
                if (rs.isSuccess() && rs.data != null) {
                    continuation.resume(rs.data)
                } else {
                    continuation.resume(null)
                }
                return
            }

            // msg and code are filled only once the data branch is reached, so the catch block
            // falls back to its defaults when parsing fails before that point.
            var msg = ""
            var code = ""
            try {
                // A ResponseBody can be read only once, so the text is kept in rst and parsed
                // again below for rawData.
                val rst = response.body()?.string()
                val gson = Gson()
                val serverResponse = gson.fromJson(rst, NetWorkResponse::class.java)
                ServerDateStore.setServerDate(serverResponse.serverDate)
                Logger.error("-----", "---tag:::" + url + "---code::::" + serverResponse.code)
                // Code 1001 builds a result with data null, so the caller always gets null; when
                // clearUserOnError is set, the user is cleared before the resume.
                if (serverResponse?.code == "1001") {
                    if (clearUserOnError) {
                        Interfaces.userProvider.clearUser()
                    }
                    val result = NetWorkResponse<Any?>(
                        serverResponse.code,
                        serverResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = serverResponse.serverDate
                    )
                    if (result.isSuccess() && result.data != null) {
                        continuation.resume(result.data)
                    } else {
                        continuation.resume(null)
                    }
                    return
                }

                // the sign-in request itself is not treated as an expired session
                if ((serverResponse?.code == "103" || serverResponse?.code == "105") && !url.equals("api/app/v1/user/signIn")) {
                    val result = NetWorkResponse<Any?>(
                        serverResponse.code,
                        serverResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = serverResponse.serverDate
                    )
                    if (result.isSuccess() && result.data != null) {
                        continuation.resume(result.data)
                    } else {
                        continuation.resume(null)
                    }
                    // Unlike the 1001 branch, the user is cleared after the caller has been
                    // resumed.
                    if (clearUserOnError) {
                        Interfaces.userProvider.clearUser()
                    }
                    return
                }

                // Code 2007 calls onCode2007 whatever clearUserOnError is, and resumes null
                // because data is null.
                if (serverResponse?.code == "2007") {
                    Interfaces.userProvider.onCode2007()
                    val result = NetWorkResponse<Any?>(
                        "2007",
                        serverResponse.msg ?: "",
                        data = null,
                        status = NetWorkStatus.Failure,
                        serverDate = serverResponse.serverDate
                    )
                    if (result.isSuccess() && result.data != null) {
                        continuation.resume(result.data)
                    } else {
                        continuation.resume(null)
                    }
                    return
                }

                // The badge extra is checked for every code not handled above. A non-empty
                // collection replaces the stored medal list in place and then triggers
                // notifyMedalsUpdated; an empty value or a non-collection leaves the list
                // unchanged.
                val msgBean = serverResponse?.extra
                if (msgBean?.type == "badge") {
                    //勋章信息
                    if (msgBean?.data is Collection<*> && (msgBean.data as Collection<*>).isNotEmpty()) {
                        Interfaces.userProvider.getMedals().clear()
                        Interfaces.userProvider.getMedals()
                            .addAll(msgBean?.data as List<MedalBean>)
                        Interfaces.userProvider.notifyMedalsUpdated()
                    }
                }

                if (serverResponse?.data != null) {
                    msg = serverResponse?.msg ?: ""
                    code = serverResponse?.code ?: ""
                    // data was first parsed without a type, so it is written back to JSON and read
                    // again through the token as List<out DiyWordInfo>. A parse error here lands
                    // in the catch block.
                    val listType: Type? = AddDiyWordListTypeToken().type
                    val json = gson.toJson(serverResponse.data)
                    val typedData: Any = gson.fromJson<Any>(json, listType)!!
                    if (rawData) {
                        val result = NetWorkResponse<Any?>(
                            code = serverResponse.code ?: "-1000",
                            msg = serverResponse.msg ?: "",
                            data = typedData,
                            status = NetWorkStatus.Success,
                            serverDate = serverResponse.serverDate,
                            rawData = run {
                                // rawData keeps the data field as text: an object or array becomes
                                // its JSON, a primitive becomes its string (5 becomes "5"), and
                                // JSON null becomes an empty string.
                                val rootJSonObject = JsonParser.parseString(rst).asJsonObject
                                val jsonElement = rootJSonObject.get("data")
                                if (jsonElement.isJsonObject) {
                                    val jsonObject = jsonElement.asJsonObject
                                    Gson().toJson(jsonObject)
                                } else if (jsonElement.isJsonArray) {
                                    val jsonArray = jsonElement.asJsonArray
                                    Gson().toJson(jsonArray)
                                } else if (jsonElement.isJsonPrimitive) {
                                    jsonElement.asString
                                } else if (jsonElement.isJsonNull) {
                                    ""
                                } else {
                                    ""
                                }
                            }
                        )
                        if (result.isSuccess() && result.data != null) {
                            continuation.resume(result.data)
                        } else {
                            continuation.resume(null)
                        }
                        return
                    } else {
                        val result = NetWorkResponse<Any?>(
                            code = serverResponse.code ?: "-1000",
                            msg = serverResponse.msg ?: "",
                            data = typedData,
                            status = NetWorkStatus.Success,
                            serverDate = serverResponse.serverDate
                        )
                        if (result.isSuccess() && result.data != null) {
                            continuation.resume(result.data)
                        } else {
                            continuation.resume(null)
                        }
                        return
                    }
                }
                // This point is reached only when data is null, so the caller gets null even for a
                // success code.
                val result = NetWorkResponse<Any?>(
                    code = serverResponse?.code ?: "-1000",
                    msg = serverResponse?.msg ?: "",
                    data = null,
                    status = NetWorkStatus.Success,
                    serverDate = serverResponse?.serverDate
                )
                if (result.isSuccess() && result.data != null) {
                    continuation.resume(result.data)
                } else {
                    continuation.resume(null)
                }
                return
            } catch (e: Exception) {
                // For example, if the body is not valid JSON, code and msg are still empty, so the
                // result uses -1001 and the network_error text.
                Logger.error("RetrofitUtil", e.message ?: "")
                val result = NetWorkResponse<Any?>(
                    code = code.ifEmpty { "-1001" },
                    msg = msg.ifEmpty { getString2(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
                if (result.isSuccess() && result.data != null) {
                    continuation.resume(result.data)
                } else {
                    continuation.resume(null)
                }
            }
        } else {
            // An HTTP error keeps its status as the code, so 404 becomes "404", together with the
            // status message.
            val result = NetWorkResponse<Any?>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (result.isSuccess() && result.data != null) {
                continuation.resume(result.data)
            } else {
                continuation.resume(null)
            }
        }
    }
}
