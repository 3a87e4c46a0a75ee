/*
 * Turns the Retrofit outcome of one request into a NetWorkResponse and hands its stringData and
 * isSuccess, with the request's type and requestId, to ErrHighRateAndWeakViewModel.forwardResult.
 * Transport failures, non-2xx replies and missing bodies become failures with fixed codes. A
 * readable body is parsed as the server envelope, and its code picks the session, live-problem,
 * no-data or data branch. Both callbacks first drop the tag from RetrofitUtil.callMap. The parsed
 * path also writes ServerDateStore and may replace the shared medal list.
 */
package com.drarevik.pratices.ui.tools.errhighrate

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
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is the key cleared from RetrofitUtil.callMap, and when it equals the sign-in path it exempts
 * the reply from the 103/105 branch. clearSession permits the logout calls, and parseData asks for
 * the raw data JSON as stringData.
 */
class CurrentWeakPlanCallback(
    private val tag: String,
    private val clearSession: Boolean,
    private val parseData: Boolean,
    private val model: ErrHighRateAndWeakViewModel,
    private val request: ShareUiHighRateErrAndWeakRequest,
) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is removed before any result is built, so the call is no longer listed even if
        // forwarding throws; a null callMap skips the removal.
        RetrofitUtil.callMap?.remove(tag)
        // Built from the same arguments as the missing-body failure in onResponse.
        val errorData = NetWorkResponse<Any>(
            "-1000",
            getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        ErrHighRateAndWeakViewModel.forwardResult(
            model,
            request.type,
            request.requestId,
            errorData.stringData,
            errorData.isSuccess
        )
    }

    /**
     * Checks run in order: HTTP status, body presence, envelope code, then data; the first
     * matching branch forwards its result and returns.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        if (!response.isSuccessful) {
            // The HTTP status becomes the code, so a 500 reply yields code "500" with the status
            // message, or an empty string if that is null.
            val responseData = NetWorkResponse<Any>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                model,
                request.type,
                request.requestId,
                responseData.stringData,
                responseData.isSuccess
            )
            return
        }
        val body = response.body()
        if (body == null) {
            val bodyData = NetWorkResponse<Any>(
                "-1000",
                getString2(R.string.network_error),
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                model,
                request.type,
                request.requestId,
                bodyData.stringData,
                bodyData.isSuccess
            )
            return
        }
        // These stay empty until the envelope is known to carry data, which lets the catch block
        // tell an early parse failure from a later one.
        var code = ""
        var msg = ""
        try {
            // string() consumes the body, so the text is kept and reused for the second parse of
            // the data field.
            val resultStr = body.string()
            // This local shadows the Boolean property of the same name; the flag is read as
            // this.parseData further down.
            val parseData = Gson().fromJson(
                resultStr, NetWorkResponse::class.java
            )
            // The date is stored before any code check, so error replies also update the server
            // date.
            ServerDateStore.setServerDate(parseData.serverDate)
            Logger.error("-----", "---tag:::$tag---code::::${parseData.code}")
            // Code 1001 logs out first when clearSession is set, then forwards a failure with the
            // server's code and msg.
            if (parseData.code == "1001") {
                if (clearSession) {
                    Interfaces.userProvider.logout()
                }
                val errorData = NetWorkResponse<Any>(
                    parseData.code ?: "-1000",
                    parseData.msg ?: "",
                    null,
                    status = NetWorkStatus.Failure,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    errorData.stringData,
                    errorData.isSuccess
                )
                return
            }
            // The sign-in tag skips this branch, so its 103 or 105 reply falls through to the
            // later checks. Unlike 1001, the result here is forwarded before the logout.
            if ((parseData.code == "103" || parseData.code == "105") && tag != "api/app/v1/user/signIn") {
                val loginFailData = NetWorkResponse<Any>(
                    parseData.code ?: "-1000",
                    parseData.msg ?: "",
                    null,
                    status = NetWorkStatus.Failure,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    loginFailData.stringData,
                    loginFailData.isSuccess
                )
                if (clearSession) {
                    Interfaces.userProvider.logout()
                }
                return
            }
            if (parseData.code == "2007") {
                // This runs whether or not clearSession is set.
                Interfaces.userProvider.handleLiveProblem()
                val liveProblemData = NetWorkResponse<Any>(
                    "2007",
                    parseData.msg ?: "",
                    null,
                    status = NetWorkStatus.Failure,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    liveProblemData.stringData,
                    liveProblemData.isSuccess
                )
                return
            }
            val extra = parseData.extra
            // A badge extra replaces the whole shared medal list and sends a notification, while a
            // null or empty list keeps the old medals. This step runs for every reply past the
            // checks above, even one without data.
            if (extra != null && extra.type == "badge" && !extra.data.isNullOrEmpty()) {
                Interfaces.userProvider.medalList.clear()
                Interfaces.userProvider.medalList.addAll(extra.data!!)
                Interfaces.userProvider.notifyMedalsChanged()
            }
            // A null data field still counts as success and is forwarded with no payload.
            if (parseData.data == null) {
                val noDataData = NetWorkResponse<Any>(
                    parseData.code ?: "-1000",
                    parseData.msg ?: "",
                    null,
                    status = NetWorkStatus.Success,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    noDataData.stringData,
                    noDataData.isSuccess
                )
                return
            }
            msg = parseData.msg ?: ""
            code = parseData.code ?: ""
            // The token's type is plain Object, so Gson rebuilds data as generic maps, lists,
            // strings, doubles and booleans. The !! turns a null result into an exception for the
            // catch.
            val dataType = CurrentWeakPlanTypeToken().type
            val rsp = Gson().fromJson<Any>(
                Gson().toJson(parseData.data),
                dataType
            )!!
            if (this.parseData) {
                var dataStr = ""
                val jsonObject = JsonParser.parseString(resultStr).asJsonObject
                val dataElement = jsonObject.get("data")
                // Objects and arrays become compact JSON, and a primitive gives its plain text, so
                // 3 becomes "3" and the string "x" becomes x without quotes. JSON null gives an
                // empty string.
                dataStr = when {
                    dataElement.isJsonObject -> {
                        val dataObject = dataElement.asJsonObject
                        Gson().toJson(dataObject)
                    }

                    dataElement.isJsonArray -> {
                        val dataArray = dataElement.asJsonArray
                        Gson().toJson(dataArray)
                    }

                    dataElement.isJsonPrimitive -> {
                        dataElement.asString
                    }

                    dataElement.isJsonNull -> {
                        ""
                    }

                    else -> {
                        ""
                    }
                }
                val dataData = NetWorkResponse<Any>(
                    parseData.code ?: "-1000",
                    parseData.msg ?: "",
                    rsp,
                    stringData = dataStr,
                    status = NetWorkStatus.Success,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    dataData.stringData,
                    dataData.isSuccess
                )
            } else {
                // Without the flag, stringData is not passed, so the NetWorkResponse default
                // applies.
                val dataData = NetWorkResponse<Any>(
                    parseData.code ?: "-1000",
                    parseData.msg ?: "",
                    rsp,
                    status = NetWorkStatus.Success,
                    serverDate = parseData.serverDate
                )
                ErrHighRateAndWeakViewModel.forwardResult(
                    model,
                    request.type,
                    request.requestId,
                    dataData.stringData,
                    dataData.isSuccess
                )
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            // An exception before code and msg are set, such as a body that is not valid JSON,
            // reports -1001 with the network_error text. A later exception keeps the server's code
            // and msg under Failure status.
            val errorCode = if (code.isEmpty()) "-1001" else code
            val errorMsg = if (msg.isEmpty()) getString2(R.string.network_error) else msg
            val errorData = NetWorkResponse<Any>(
                errorCode,
                errorMsg,
                status = NetWorkStatus.Failure
            )
            ErrHighRateAndWeakViewModel.forwardResult(
                model,
                request.type,
                request.requestId,
                errorData.stringData,
                errorData.isSuccess
            )
        }
    }

}
