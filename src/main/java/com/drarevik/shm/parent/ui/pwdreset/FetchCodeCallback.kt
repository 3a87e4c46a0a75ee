/*
 * Handles the reply to the send-code request from PwdResetViewModel.fetchCode and feeds the result
 * back into that ViewModel. onResponse removes the pending call map entry, reads and parses the
 * body, stores the server date, and either exits early for codes 1001, 103/105 and 2007 or updates
 * badge data and wraps the payload. Each path ends with a NetWorkResponse whose isSuccess decides
 * the outcome. A success starts the model's resend countdown and shows a code-sent snackbar;
 * otherwise a non-empty msg is shown as a snackbar. Snackbars are launched in the model's
 * viewModelScope, so they are cancelled once that ViewModel is cleared.
 */
package com.drarevik.shm.parent.ui.pwdreset

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.network.R as AppR
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * url must match the key fetchCode stored in the call map, since both callback methods remove the
 * entry by it. model receives the countdown and snackbar effects. resetOnFailure controls the user
 * state reset on session codes, and extractRawData controls whether the data field is also kept as
 * raw text.
 */
internal class FetchCodeCallback(
    private val url: String,
    private val resetOnFailure: Boolean,
    private val extractRawData: Boolean,
    private val model: PwdResetViewModel
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this for every completed HTTP exchange, including error statuses; only
     * transport errors go to onFailure.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // The entry is removed before any parsing, so the early returns and the catch all leave
        // the map without this url.
        RetrofitUtil.getCallMap()?.remove(url)
        // realCode and realMsg are filled only once a reply with non-null data is read. The catch
        // block prefers them, so a later failure still reports the server's values rather than
        // -1001.
        var realCode = ""
        var realMsg = ""
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                try {
                    // The body can be consumed only once, so its text is held in json for the raw
                    // data extraction below.
                    val json = responseBody.string()
                    val gson = Gson()
                    val baseResponse = gson.fromJson(json, NetWorkResponse::class.java)
                    // The server date is recorded for every parsed reply, the special codes
                    // included.
                    ServerDateStore.setServerDate(baseResponse.serverDate)
                    Logger.error("-----", "---tag:::$url---code::::${baseResponse.code}")
                    // These three branches return, so badge handling and payload wrapping are
                    // skipped for codes 1001, 103/105 and 2007.
                    when {
                        baseResponse.code == "1001" -> {
                            // fetchCode passes true, so code 1001 resets the user provider state
                            // before the outcome is shown.
                            if (resetOnFailure) {
                                Interfaces.userProvider.resetState()
                            }
                            // The server's code and msg are wrapped with Failure status; a null
                            // msg becomes an empty string, and then no snackbar appears.
                            NetWorkResponse<Nothing>(
                                baseResponse.code,
                                baseResponse.msg ?: "",
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                baseResponse.serverDate
                            )
                                .also {
                                    // A success restarts the countdown, which cancels any running
                                    // timer, and announces that the code was sent.
                                    if (it.isSuccess) {
                                        model.startCountdown()
                                        model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                                    } else if (it.msg.isNotEmpty()) {
                                        model.viewModelScope.launch { showSnackBar(it.msg) }
                                    }
                                }
                            return
                        }

                        (baseResponse.code == "103" || baseResponse.code == "105") && url != "api/app/v1/user/signIn" -> {

                            // For any url other than the sign-in endpoint, codes 103 and 105 end
                            // here, which always holds for the send-code url. The outcome is shown
                            // first and the state is reset afterwards, the reverse of the 1001
                            // order.
                            val responseData =
                                NetWorkResponse<Nothing>(
                                    baseResponse.code,
                                    baseResponse.msg ?: "",
                                    null,
                                    null,
                                    null,
                                    null,
                                    NetWorkStatus.Failure,
                                    baseResponse.serverDate
                                )
                            if (responseData.isSuccess) {
                                model.startCountdown()
                                model.viewModelScope.launch {  showSnackBar(getString2(AppR.string.code_sent)) }
                            }else
                             if (responseData.msg.isNotEmpty()) {
                                     model.viewModelScope.launch {
                                    showSnackBar(responseData.msg)
                                }
                            }
                            // The reset runs after the snackbar coroutine has only been launched,
                            // so it may finish before the snackbar is shown.
                            if (resetOnFailure) {
                                Interfaces.userProvider.resetState()
                            }
                            return
                        }

                        baseResponse.code == "2007" -> {
                            // Code 2007 clears the guide status and is reported with the literal
                            // code; resetOnFailure does not apply here.
                            Interfaces.userProvider.clearGuideStatus()

                            NetWorkResponse<Nothing>(
                                "2007",
                                baseResponse.msg ?: "",
                                null,
                                null,
                                null,
                                null,
                                NetWorkStatus.Failure,
                                baseResponse.serverDate
                            )
                                .also {
                                    if (it.isSuccess) {
                                        model.startCountdown()
                                        model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                                    } else {
                                        if (it.msg.isNotEmpty()) {
                                            model.viewModelScope.launch {
                                            showSnackBar(it.msg)
                                        }
                                        }
                                    }
                                }
                            return
                        }
                    }
                    // The medal list is replaced and the kids cleared only for a badge extra with
                    // non-empty data; anything else leaves the provider unchanged.
                    baseResponse.extra?.takeIf { it.type == "badge" }?.let {
                        if (!it.data.isNullOrEmpty()) {
                            Interfaces.userProvider.medals.clear()
                            Interfaces.userProvider.medals.addAll(it.data)
                            Interfaces.userProvider.clearKids()
                        }
                    }
                    // With non-null data the payload is converted and wrapped as Success. With
                    // null data, a Success wrapper with only code and msg is used.
                    if (baseResponse.data != null) {
                        realMsg = baseResponse.msg
                        realCode = baseResponse.code
                        // The data goes through a JSON round trip with the Any type token,
                        // producing Gson's generic maps, lists or primitives. A null result fails
                        // the !! and is reported by the catch with the already captured realCode
                        // and realMsg.
                        val typeToken = FetchCodeCallbackTypeToken().type
                        val data = gson.fromJson<Any>(gson.toJson(baseResponse.data), typeToken)!!

                        // fetchCode passes false for extractRawData, so this branch is not taken
                        // for the send-code request.
                        if (this.extractRawData) {
                            // The data field is taken from the original text. Objects and arrays
                            // keep their JSON text, primitives their string value (data true gives
                            // "true"), and JSON null gives an empty string.
                            val element = JsonParser.parseString(json).asJsonObject.get("data")
                            var realData = ""
                            realData = when {
                                element.isJsonObject -> Gson().toJson(element.asJsonObject)
                                element.isJsonArray -> Gson().toJson(element.asJsonArray)
                                element.isJsonPrimitive -> element.asString
                                element.isJsonNull -> ""
                                else -> ""
                            }
                            // A null code becomes -1000 and a null msg becomes an empty string;
                            // realData occupies the sixth constructor argument.
                            NetWorkResponse(
                                baseResponse.code ?: "-1000",
                                baseResponse.msg ?: "",
                                data,
                                null,
                                null,
                                realData,
                                NetWorkStatus.Success,
                                baseResponse.serverDate
                            )
                                .also {
                                    // This outcome block is the same on every path; only the
                                    // wrapped response differs.
                                    if (it.isSuccess) {
                                        model.startCountdown()
                                        model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                                    } else if (it.msg.isNotEmpty()) {
                                        model.viewModelScope.launch {
                                            showSnackBar(it.msg)
                                        }
                                    }
                                }
                        } else {
                            NetWorkResponse(
                                baseResponse.code ?: "-1000",
                                baseResponse.msg ?: "",
                                data,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                baseResponse.serverDate
                            )
                                .also {
                                    if (it.isSuccess) {
                  model.startCountdown()
                                        model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                                    } else if (it.msg.isNotEmpty()) {
                                        model.viewModelScope.launch { showSnackBar(it.msg) }
                                    }
                                }
                        }
                    } else {
                        // In the no-data case, the reply still counts as Success status and goes
                        // through the same countdown-or-snackbar outcome.
                        NetWorkResponse(
                            baseResponse.code ?: "-1000",
                            baseResponse.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Success,
                            baseResponse.serverDate
                        )
                            .also {
                                if (it.isSuccess) {
                    model.startCountdown()
                                    model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                                } else if (it.msg.isNotEmpty()) {
                                    model.viewModelScope.launch { showSnackBar(it.msg) }
                                }
                            }
                    }
                } catch (e: Exception) {
                    // Any exception from parsing, conversion or handling ends here, and only its
                    // message is logged.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Unparseable JSON is reported as -1001 with the request_failed text. If the
                    // failure came after a reply with code 200 and msg sent was read, that 200 and
                    // sent are reported instead.
                    NetWorkResponse<Nothing>(
                        if (realCode.isEmpty()) "-1001" else realCode,
                        if (realMsg.isEmpty()) getString2(R.string.request_failed) else realMsg,
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        null
                    )
                        .also {
                            if (it.isSuccess) {
                model.startCountdown()
model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                            } else if (it.msg.isNotEmpty()) {
model.viewModelScope.launch { showSnackBar(it.msg) }
                            }
                        }
                }
            } else {
                // A successful status whose body is null is reported as -1000 with the
                // request_failed text.
                NetWorkResponse<Nothing>(
                    "-1000",
                    getString2(R.string.request_failed),
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure,
                    null
                )
                    .also {
                        if (it.isSuccess) {
                model.startCountdown()
model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                        } else if (it.msg.isNotEmpty()) {
                            model.viewModelScope.launch {  showSnackBar(it.msg)  }
                        }
                    }
            }
        } else {
            // An HTTP error status is reported as its number in text form (404 becomes "404") with
            // the status message as msg.
            NetWorkResponse<Nothing>(
                response.code().toString(),
                response.message() ?: "",
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null
            )
                .also {
                    if (it.isSuccess) {
                model.startCountdown()
model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                    } else if (it.msg.isNotEmpty()) {
 model.viewModelScope.launch {    showSnackBar(it.msg)}
                    }
                }
        }
    }

    /**
     * This runs for transport failures. The pending entry is removed and a -1000 failure with the
     * request_failed text is shown as a snackbar; the throwable itself is discarded.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(url)
        NetWorkResponse<Nothing>(
            "-1000",
            getString2(R.string.request_failed),
            null,
            null,
            null,
            null,
            NetWorkStatus.Failure,
            null
        )
            .also {
                if (it.isSuccess) {
                model.startCountdown()
model.viewModelScope.launch { showSnackBar(getString2(AppR.string.code_sent)) }
                } else if (it.msg.isNotEmpty()) {
                model.viewModelScope.launch {    showSnackBar(it.msg) }
                }
            }
    }
}
