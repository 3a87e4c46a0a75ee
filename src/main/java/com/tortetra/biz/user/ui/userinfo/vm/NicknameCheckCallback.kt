/*
 * Turns a raw Retrofit response to a nickname check into a NicknameCheckResult and resumes a
 * suspended coroutine with it. Both callbacks first clear the call's tag from RetrofitUtil's call
 * map. They then build a NetWorkResponse for the outcome, which is one of a network error, an HTTP
 * failure, an empty body, a server error code or a parsed body. Some server codes also trigger
 * user-provider side effects such as session expiry, and badge data in extra replaces the stored
 * medal list. Each path then applies the same rule: the sensitive flag when the response is a
 * success with data, otherwise false plus the message.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import com.google.gson.Gson
import com.google.gson.JsonElement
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
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * tag names the call in RetrofitUtil's call map and is compared against the sign-in path.
 * refreshUser decides whether session-expiry codes are reported to the user provider. rawData
 * decides whether the data element is also kept as a raw string. continuation receives the result,
 * and each path resumes it at most once.
 */
internal class NicknameCheckCallback(
    private val tag: String,
    private val refreshUser: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<NicknameCheckResult>
) : Callback<ResponseBody> {
    /**
     * Runs when the request produced no HTTP response, and reports code -1000 with the localized
     * network_error text.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops this call's tag from RetrofitUtil's call map now that the call has finished;
        // onResponse does the same before anything else.
        RetrofitUtil.getCallMap()?.remove(tag)
        val response = NetWorkResponse<NicknameCheckData>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // The continuation may already be cancelled or completed, so it is resumed only while
        // active. The result takes data.sensitive when the response is a success with data, and
        // otherwise false plus msg; every branch below repeats this rule.
        if (continuation.isActive) {
            if (response.isSuccess() && response.data != null) {
                continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
            } else {
                continuation.resume(NicknameCheckResult(false, response.msg))
            }
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        // isSuccessful covers HTTP 200 to 299; any other status goes to the last branch with the
        // HTTP code and reason phrase.
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                var msg = ""
                var code = ""
                try {
                    // The body can be read only once, so its text is kept in dataString and parsed
                    // again below when rawData is set.
                    val dataString = responseBody.string()
                    val gson = Gson()
                    // Parsed without a type argument, so data holds Gson's generic maps, lists or
                    // primitives until the typed conversion below.
                    val resp = gson.fromJson(dataString, NetWorkResponse::class.java)
                    ServerDateStore.setServerDate(resp.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${resp.code}")
                    // Codes are tried in order: 1001, then 103 or 105 unless the tag is the
                    // sign-in path, then 2007. Anything else takes the data path, including a
                    // sign-in call answered with 105.
                    when {
                        resp.code == "1001" -> {
                            // For code 1001, session expiry is reported only when refreshUser is
                            // set, and before the caller is resumed.
                            if (refreshUser) {
                                Interfaces.getUserProvider().onSessionExpired()
                            }
                            val response = NetWorkResponse<NicknameCheckData?>(
                                code = resp.code,
                                msg = resp.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = resp.serverDate
                            )
                            if (continuation.isActive) {
                                if (response.isSuccess() && response.data != null) {
                                    continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                } else {
                                    continuation.resume(NicknameCheckResult(false, response.msg))
                                }
                            }
                        }

                        (resp.code == "103" || resp.code == "105") && tag != "api/app/v1/user/signIn" -> {
                            // For 103 or 105 the caller is resumed first, and session expiry is
                            // reported afterwards when refreshUser is set.
                            val response = NetWorkResponse<NicknameCheckData?>(
                                code = resp.code,
                                msg = resp.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = resp.serverDate
                            )
                            if (continuation.isActive) {
                                if (response.isSuccess() && response.data != null) {
                                    continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                } else {
                                    continuation.resume(NicknameCheckResult(false, response.msg))
                                }
                            }
                            if (refreshUser) {
                                Interfaces.getUserProvider().onSessionExpired()
                            }
                        }

                        resp.code == "2007" -> {
                            // Code 2007 reports an account status error to the user provider
                            // whatever refreshUser is.
                            Interfaces.getUserProvider().onAccountStatusError()
                            val response = NetWorkResponse<NicknameCheckData?>(
                                code = "2007",
                                msg = resp.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = resp.serverDate
                            )
                            if (continuation.isActive) {
                                if (response.isSuccess() && response.data != null) {
                                    continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                } else {
                                    continuation.resume(NicknameCheckResult(false, response.msg))
                                }
                            }
                        }

                        else -> {
                            // A badge extra with a non-empty list replaces the provider's whole
                            // medal list, then notifyMedalsUpdated is called. An empty or missing
                            // list leaves the medals as they were.
                            if (resp.extra != null && resp.extra?.type == "badge") {
                                val badgeList =
                                    resp.extra?.data as Collection<MedalBean>?
                                if (!badgeList.isNullOrEmpty()) {
                                    Interfaces.getUserProvider().getMedalList().clear()
                                    Interfaces.getUserProvider().getMedalList()
                                        .addAll(resp.extra?.data as Collection<MedalBean>)
                                    Interfaces.getUserProvider().notifyMedalsUpdated()
                                }
                            }
                            if (resp.data != null) {
                                // msg and code are saved before the typed conversion, so if it
                                // throws, the catch reports the server's code and message instead
                                // of -1001 and network_error.
                                msg = resp.msg ?: ""
                                code = resp.code ?: ""
                                val sType = NicknameCheckDataType().type
                                // Round-trips the generic data through JSON to get a
                                // NicknameCheckData. For example, data {"sensitive":true} is read
                                // as a map, written back as the same JSON and read as sensitive =
                                // true, so the caller gets true.
                                val data = gson.fromJson<NicknameCheckData>(gson.toJson(resp.data), sType)
                                if (rawData) {
                                    var strData = ""
                                    // The data element is taken from the original text: objects
                                    // and arrays are written back as JSON, a primitive as its
                                    // string form, and anything else as an empty string.
                                    val jsonObject = JsonParser.parseString(dataString).asJsonObject
                                    val dataElement: JsonElement = jsonObject["data"]
                                    strData = if (dataElement.isJsonObject) {
                                        Gson().toJson(dataElement.asJsonObject)
                                    } else if (dataElement.isJsonArray) {
                                        Gson().toJson(dataElement.asJsonArray)
                                    } else if (dataElement.isJsonPrimitive) {
                                        dataElement.asString
                                    } else if (dataElement.isJsonNull) {
                                        ""
                                    } else {
                                        ""
                                    }
                                    // The raw string goes into the response, but the result passed
                                    // on is still built from data.sensitive and msg alone.
                                    val response = NetWorkResponse(
                                        code = resp.code ?: "-1000",
                                        msg = resp.msg ?: "",
                                        data = data,
                                        rawData = strData,
                                        status = NetWorkStatus.Success,
                                        serverDate = resp.serverDate
                                    )
                                    if (continuation.isActive) {
                                        if (response.isSuccess() && response.data != null) {
                                            continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                        } else {
                                            continuation.resume(NicknameCheckResult(false, response.msg))
                                        }
                                    }
                                } else {
                                    val response = NetWorkResponse(
                                        code = resp.code ?: "-1000",
                                        msg = resp.msg ?: "",
                                        data = data,
                                        status = NetWorkStatus.Success,
                                        serverDate = resp.serverDate
                                    )
                                    if (continuation.isActive) {
                                        if (response.isSuccess() && response.data != null) {
                                            continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                        } else {
                                            continuation.resume(NicknameCheckResult(false, response.msg))
                                        }
                                    }
                                }
                            } else {
                                // A body with null data is still marked Success, and code -1000 is
                                // used when the server sent no code.
                                val response = NetWorkResponse<NicknameCheckData?>(
                                    code = resp.code ?: "-1000",
                                    msg = resp.msg ?: "",
                                    status = NetWorkStatus.Success,
                                    serverDate = resp.serverDate
                                )
                                if (continuation.isActive) {
                                    if (response.isSuccess() && response.data != null) {
                                        continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                                    } else {
                                        continuation.resume(NicknameCheckResult(false, response.msg))
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // An exception from reading, parsing or converting the body is logged under
                    // the RetrofitUtil tag and turned into a Failure response.
                    Logger.error(
                        "RetrofitUtil",
                        e.message ?: ""
                    )
                    // code and msg are filled only once the typed conversion is reached, so an
                    // exception before that point gives code -1001 and the network_error text.
                    val errorResponse = NetWorkResponse<NicknameCheckData?>(
                        code = if (code.isEmpty()) "-1001" else code,
                        msg = msg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    if (continuation.isActive) {
                        if (errorResponse.isSuccess() && errorResponse.data != null) {
                            continuation.resume(NicknameCheckResult(errorResponse.data?.sensitive == true))
                        } else {
                            continuation.resume(NicknameCheckResult(false, errorResponse.msg))
                        }
                    }
                }
            } else {
                // A 2xx reply with no body is reported like a network failure, with code -1000.
                val response = NetWorkResponse<NicknameCheckData?>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (continuation.isActive) {
                    if (response.isSuccess() && response.data != null) {
                        continuation.resume(NicknameCheckResult(response.data?.sensitive == true))
                    } else {
                        continuation.resume(NicknameCheckResult(false, response.msg))
                    }
                }
            }
        } else {
            // The HTTP status becomes the code; for example, a 500 reply gives code "500" with its
            // reason phrase as msg.
            val failResponse = NetWorkResponse<NicknameCheckData?>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (continuation.isActive) {
                if (failResponse.isSuccess() && failResponse.data != null) {
                    continuation.resume(NicknameCheckResult(failResponse.data?.sensitive == true))
                } else {
                    continuation.resume(NicknameCheckResult(false, failResponse.msg))
                }
            }
        }
    }
}
