/*
 * Handles the Retrofit result of the passcode check and turns every outcome into updates of the
 * ParentPWDInputViewModel state it was given. Each path builds a NetWorkResponse and then applies
 * the same two-way update. Those paths are a transport error, an empty body, a non-2xx status, one
 * of the special server codes, a parsed reply or an exception while parsing. On isSuccess the
 * check is marked passed and the counters and text reset; otherwise the error and hint show, and
 * the attempt counter grows until lockedOut is set. Both callbacks first drop the pending call
 * from RetrofitUtil.callMap under the same path key the caller stored it with.
 */
package com.tortetra.base.views.pwcheck

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * path is both the key removed from RetrofitUtil.callMap and the value compared with the sign-in
 * endpoint. resetUser decides whether codes 1001, 103 and 105 also log the user out. parseRaw adds
 * the raw text of the reply's data field to the built response. model receives every state change.
 */
class CheckPwdCallback(
    private val path: String,
    private val resetUser: Boolean,
    private val parseRaw: Boolean,
    private val model: ParentPWDInputViewModel
) : Callback<ResponseBody> {
    /**
     * Runs when the request fails before any reply exists, so there is no server code; a fixed
     * "-1000" response with the request-failed text and Failure status goes through the same
     * update as every other path.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(path)
        }
        val response = NetWorkResponse<Any?>(
            "-1000",
            getString2(R.string.request_failed),
            null,
            null,
            null,
            null,
            NetWorkStatus.Failure
        )
        // Success update: hasPwdChecked and pwdVerified become true, error and hint hide,
        // attemptCount returns to 0 and the typed passcode is cleared.
        if (response.isSuccess) {
            model.hasPwdChecked.value = true
            model.pwdVerified.value = true
            model.errorVisible.value = false
            model.hintVisible.value = false
            model.attemptCount.intValue = 0
            model.pwdText.value = ""
        } else {
            model.hasPwdChecked.value = false
            model.errorVisible.value = true
            model.hintVisible.value = true
            // Worked example: from 0, failures one to three only show the error and hint; the
            // fourth makes attemptCount 4, which is greater than 3, so lockedOut is set. Nothing
            // here resets the counter, so every later failure sets lockedOut again.
            model.attemptCount.intValue++
            if (model.attemptCount.intValue > 3) {
                model.lockedOut.value = true
            }
        }
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Removed before any parsing, so the entry is gone even when handling returns early or
        // throws.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap.remove(path)
        }

        // Retrofit's isSuccessful covers HTTP 2xx only; any other status goes to the last else,
        // which never reads the body.
        if (response.isSuccessful) {
            val body = response.body()
            // A 2xx reply without a body is treated like a transport failure with code "-1000",
            // and the return keeps the parsing below from ever seeing null.
            if (body == null) {
                val response =
                    NetWorkResponse<Any?>(
                        "-1000",
                        getString2(R.string.request_failed),
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure
                    )
                if (response.isSuccess) {
                    model.hasPwdChecked.value = true
                    model.pwdVerified.value = true
                    model.errorVisible.value = false
                    model.hintVisible.value = false
                    model.attemptCount.intValue = 0
                    model.pwdText.value = ""
                } else {
                    model.hasPwdChecked.value = false
                    model.errorVisible.value = true
                    model.hintVisible.value = true
                    model.attemptCount.intValue++
                    if (model.attemptCount.intValue > 3) {
                        model.lockedOut.value = true
                    }
                }
                return
            }
            // Both start empty and are filled only once the reply has non-null data; the catch
            // block uses them, so an exception after that point reports the server's own code and
            // msg instead of "-1001" and the generic text.
            var errorMsg = ""
            var errorCode = ""
            try {
                // string() consumes the body stream, so the text is kept in responseStr and parsed
                // a second time below for the raw data field instead of being read again.
                val responseStr = body.string()
                // Malformed JSON throws here and is handled by the catch block with code "-1001".
                val responseObj =
                    Gson().fromJson(responseStr, NetWorkResponse::class.java) as NetWorkResponse<Any?>
                // Stored before any code check, so every reply that parses updates the server
                // date, whatever its code.
                ServerDateStore.setServerDate(responseObj.serverDate)
                Logger.error(
                    "-----",
                    "---tag:::" + path + "---code::::" + responseObj.code
                )
                // Codes are checked in order: 1001, then 103 or 105, then 2007, then everything
                // else; only the first match runs.
                if (responseObj.code == "1001") {
                    // With resetUser set, logout runs before the model update here, while in the
                    // 103/105 branch it runs after.
                    if (resetUser) {
                        Interfaces.getUserProvider().logout()
                    }
                    val response =
                        NetWorkResponse<Any?>(
                            responseObj.code,
                            responseObj.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            responseObj.serverDate
                        )
                    if (response.isSuccess) {
                        model.hasPwdChecked.value = true
                        model.pwdVerified.value = true
                        model.errorVisible.value = false
                        model.hintVisible.value = false
                        model.attemptCount.intValue = 0
                        model.pwdText.value = ""
                    } else {
                        model.hasPwdChecked.value = false
                        model.errorVisible.value = true
                        model.hintVisible.value = true
                        model.attemptCount.intValue++
                        if (model.attemptCount.intValue > 3) {
                            model.lockedOut.value = true
                        }
                    }
                }
                else if ((responseObj.code == "103"||responseObj.code == "105")  && path != "api/app/v1/user/signIn") {
                    // Codes 103 and 105 are handled here on every path except the sign-in
                    // endpoint; on that path they fall through to the general branch.
                    val response =
                        NetWorkResponse<Any?>(
                            responseObj.code,
                            responseObj.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Failure,
                            responseObj.serverDate
                        )
                    if (response.isSuccess) {
                        model.hasPwdChecked.value = true
                        model.pwdVerified.value = true
                        model.errorVisible.value = false
                        model.hintVisible.value = false
                        model.attemptCount.intValue = 0
                        model.pwdText.value = ""
                    } else {
                        model.hasPwdChecked.value = false
                        model.errorVisible.value = true
                        model.hintVisible.value = true
                        model.attemptCount.intValue++
                        if (model.attemptCount.intValue > 3) {
                            model.lockedOut.value = true
                        }
                    }
                    if (resetUser) {
                        Interfaces.getUserProvider().logout()
                    }

                }
                else if (responseObj.code == "2007") {
                    // The user provider's handleCode2007 runs first, and the reply is then
                    // reported as a failure with code "2007"; resetUser has no effect in this
                    // branch.
                    Interfaces.getUserProvider().handleCode2007()
                    val response = NetWorkResponse<Any?>(
                        "2007",
                        responseObj.msg ?: "",
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        responseObj.serverDate
                    )
                    if (response.isSuccess) {
                        model.hasPwdChecked.value = true
                        model.pwdVerified.value = true
                        model.errorVisible.value = false
                        model.hintVisible.value = false
                        model.attemptCount.intValue = 0
                        model.pwdText.value = ""
                    } else {
                        model.hasPwdChecked.value = false
                        model.errorVisible.value = true
                        model.hintVisible.value = true
                        model.attemptCount.intValue++
                        if (model.attemptCount.intValue > 3) {
                            model.lockedOut.value = true
                        }
                    }
                } else {
                    // Every other code lands here. A badge-typed extra that carries a non-empty
                    // list replaces the user provider's medal list; a null or empty list leaves
                    // the saved medals as they are.
                    if (responseObj.extra != null && responseObj.extra!!.type != null && responseObj.extra!!.type == "badge") {
                        val medals = responseObj.extra!!.data as MutableList<MedalBean?>?
                        if (medals != null && medals.isNotEmpty()) {
                            // 用返回的勋章替换已保存的勋章列表
                            Interfaces.getUserProvider().medalList().clear()
                            Interfaces.getUserProvider().medalList().addAll(
                                responseObj.extra!!.data!!
                            )
                            // Listeners are notified only after clear and addAll finish, so they
                            // see the whole new list.
                            Interfaces.getUserProvider().notifyMedalsUpdated()
                        }
                    }
                    if (responseObj.data != null) { // 数据不为null
                        errorMsg = responseObj.msg
                        errorCode = responseObj.code
                        // data is written back to JSON and read again as Any?, giving Gson's
                        // default tree of maps, lists, doubles and strings. If that yields null,
                        // the thrown NullPointerException reaches the catch. For example, code "0"
                        // with msg "ok" would then be reported as a failure with "0" and "ok",
                        // since both were stored just above.
                        val type: Type = object : TypeToken<Any?>() {}.type
                        val parsedData =
                            Gson().fromJson<Any?>(Gson().toJson(responseObj.data), type)
                        if (parsedData == null) {
                            throw NullPointerException()
                        }
                        if (parseRaw) {
                            val dataStr: String
                            // Reads data straight from the reply text. Objects and arrays are
                            // serialized again, a primitive gives its string form (42 becomes
                            // "42"), and JSON null gives an empty string.
                            val jsonData = JsonParser.parseString(responseStr)
                                .asJsonObject.get("data")
                            dataStr =
                                if (jsonData.isJsonObject) Gson().toJson(jsonData.asJsonObject) else if (jsonData.isJsonArray) Gson().toJson(
                                    jsonData.asJsonArray
                                ) else if (jsonData.isJsonPrimitive) jsonData.asString else ""
                            val response =
                                NetWorkResponse<Any?>(
                                    responseObj.code ?: "-1000",
                                    responseObj.msg ?: "",
                                    parsedData,
                                    null,
                                    null,
                                    dataStr,
                                    NetWorkStatus.Success,
                                    responseObj.serverDate
                                )
                            if (response.isSuccess) {
                                model.hasPwdChecked.value = true
                                model.pwdVerified.value = true
                                model.errorVisible.value = false
                                model.hintVisible.value = false
                                model.attemptCount.intValue = 0
                                model.pwdText.value = ""
                            } else {
                                model.hasPwdChecked.value = false
                                model.errorVisible.value = true
                                model.hintVisible.value = true
                                model.attemptCount.intValue++
                                if (model.attemptCount.intValue > 3) {
                                    model.lockedOut.value = true
                                }
                            }
                            // Returns so the plain update below is not applied a second time for
                            // the same reply.
                            return
                        }
                        val response =
                            NetWorkResponse<Any?>(
                                responseObj.code ?: "-1000",
                                responseObj.msg ?: "",
                                parsedData,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                responseObj.serverDate
                            )
                        if (response.isSuccess) {
                            model.hasPwdChecked.value = true
                            model.pwdVerified.value = true
                            model.errorVisible.value = false
                            model.hintVisible.value = false
                            model.attemptCount.intValue = 0
                            model.pwdText.value = ""
                        } else {
                            model.hasPwdChecked.value = false
                            model.errorVisible.value = true
                            model.hintVisible.value = true
                            model.attemptCount.intValue++
                            if (model.attemptCount.intValue > 3) {
                                model.lockedOut.value = true
                            }
                        }
                    } else {
                        // A reply whose data is null is still built with Success status, only
                        // without a payload.
                        val response =
                            NetWorkResponse<Any?>(
                                responseObj.code ?: "-1000",
                                responseObj.msg ?: "",
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                responseObj.serverDate
                            )
                        if (response.isSuccess) {
                            model.hasPwdChecked.value = true
                            model.pwdVerified.value = true
                            model.errorVisible.value = false
                            model.hintVisible.value = false
                            model.attemptCount.intValue = 0
                            model.pwdText.value = ""
                        } else {
                            model.hasPwdChecked.value = false
                            model.errorVisible.value = true
                            model.hintVisible.value = true
                            model.attemptCount.intValue++
                            if (model.attemptCount.intValue > 3) {
                                model.lockedOut.value = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from reading, parsing or the medal update ends here. The code
                // falls back to "-1001" and the message to the request-failed text, unless
                // errorCode and errorMsg were already filled from the reply.
                Logger.error("RetrofitUtil", e.message ?: "")
                val response = NetWorkResponse<Any?>(
                    if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                    if (errorMsg.isNullOrEmpty()) getString2(R.string.request_failed) else errorMsg,
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure
                )
                if (response.isSuccess) {
                    model.hasPwdChecked.value = true
                    model.pwdVerified.value = true
                    model.errorVisible.value = false
                    model.hintVisible.value = false
                    model.attemptCount.intValue = 0
                    model.pwdText.value = ""
                } else {
                    model.hasPwdChecked.value = false
                    model.errorVisible.value = true
                    model.hintVisible.value = true
                    model.attemptCount.intValue++
                    if (model.attemptCount.intValue > 3) {
                        model.lockedOut.value = true
                    }
                }
            }
        } else {
            // Uses the HTTP status as the code (a 500 becomes "500") and the HTTP reason phrase as
            // msg.
            val response =
                NetWorkResponse<Any?>(
                    response.code().toString(),
                    response.message() ?: "",
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure
                )
            if (response.isSuccess) {
                model.hasPwdChecked.value = true
                model.pwdVerified.value = true
                model.errorVisible.value = false
                model.hintVisible.value = false
                model.attemptCount.intValue = 0
                model.pwdText.value = ""
            } else {
                model.hasPwdChecked.value = false
                model.errorVisible.value = true
                model.hintVisible.value = true
                model.attemptCount.intValue++
                if (model.attemptCount.intValue > 3) {
                    model.lockedOut.value = true
                }
            }
        }
    }
}
