/*
 * Handles the reply to a stop-plan network request by turning each outcome into a NetWorkResponse
 * and applying it to a ReviewPlanDetailViewModel. Both callbacks first drop this request's url
 * from the RetrofitUtil call map. For a 2xx body, onResponse parses it with Gson, records the
 * server date, and checks session codes 1001, 103/105 and 2007, which go to the shared user
 * provider. It then refreshes the medal list and builds a response from the data. Every path
 * clears the view model's stopping and loading flags, then either marks the plan deleted and shows
 * the delete notice or shows a short text.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The url is both the key removed from the call map and the tag in logs. clearUser controls
 * whether session-expiry codes clear the stored user. parseData selects whether the raw data
 * element is re-read and the server's extra is kept on the built response.
 */
class StopPlanCallback(
    private val url: String,
    private val clearUser: Boolean,
    private val parseData: Boolean,
    private val viewModel: ReviewPlanDetailViewModel
) : Callback<ResponseBody> {

    /**
     * Retrofit calls this when no HTTP response arrived, for example on a network error, so a
     * fixed code of -1000 with the request_failed text is reported.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the entry keyed by url stops the call map from still listing this request as in
        // flight.
        if (RetrofitUtil.getCallMap() != null) {
            RetrofitUtil.getCallMap()?.remove(url)
        }
        NetWorkResponse<Any>(
            "-1000",
            getString2(R.string.request_failed),
            result = NetWorkStatus.Failure
        )
            .apply {
                // The flags are cleared before the outcome is checked, so the stopping and loading
                // state ends whether or not the plan was deleted.
                viewModel.isStopping = false
                viewModel.isLoading.value = false
                if (isSuccess) {
                    viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                    viewModel.isDeleteNoticeShown.value = true
                } else {
                    // An empty server message falls back to the operation_failed text, so the user
                    // never sees a blank toast.
                    showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                }
            }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (RetrofitUtil.getCallMap() != null) {
            RetrofitUtil.getCallMap()?.remove(url)
        }
        if (response.isSuccessful) {
            response.body()?.let {
                var dataToUse: Any? = null
                var errorMsgToUse = ""
                var errorCodeToUse = ""
                try {
                    // A ResponseBody can be read only once, so the raw text is kept here and
                    // reused by the parseData branch below.
                    val responseBody = it.string()
                    // A TypeToken of Any makes Gson produce generic maps, lists, strings, doubles
                    // and booleans rather than a typed model.
                    val dataToken = object : TypeToken<Any>() {}
                    val netWorkResponse = Gson().fromJson(
                        responseBody,
                        NetWorkResponse::class.java
                    )
                    // The server date is stored before any code check, so even error replies
                    // update ServerDateStore.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::" + url + "---code::::" + netWorkResponse.code)
                    // Code 1001 clears the stored user first, if clearUser is set. It then reports
                    // a failure carrying the server's code and message with no data.
                    if (netWorkResponse.code == "1001") {
                        val netWorkResponse1 = if (clearUser) {
                            Interfaces.getUserProvider()
                                .clearUser()
                            NetWorkResponse(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                serverDate = netWorkResponse.serverDate,
                                result = NetWorkStatus.Failure
                            )
                        } else {
                            NetWorkResponse(
                                netWorkResponse.code,
                                netWorkResponse.msg ?: "",
                                null,
                                serverDate = netWorkResponse.serverDate,
                                result = NetWorkStatus.Failure
                            )
                        }
                        netWorkResponse1
                            .apply {
                                viewModel.isStopping = false
                                viewModel.isLoading.value = false
                                if (isSuccess) {
                                    viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                    viewModel.isDeleteNoticeShown.value = true
                                } else {
                                    showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                }
                            }
                        return
                    }
                    // Codes 103 and 105 count as session errors on every url except the sign-in
                    // endpoint. Here the outcome is applied to the view model before the user is
                    // cleared.
                    if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") &&
                        url != "api/app/v1/user/signIn"
                    ) {
                        NetWorkResponse(
                            netWorkResponse.code,
                            netWorkResponse.msg ?: "",
                            null,
                            serverDate = netWorkResponse.serverDate,
                            result = NetWorkStatus.Failure
                        )
                            .apply {
                                viewModel.isStopping = false
                                viewModel.isLoading.value = false
                                if (isSuccess) {
                                    viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                    viewModel.isDeleteNoticeShown.value = true
                                } else {
                                    showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                }
                            }
                        if (clearUser) {
                            Interfaces.getUserProvider()
                                .clearUser()
                        }
                        return
                    }
                    // Code 2007 is passed to the user provider's own handler before the failure is
                    // shown.
                    if (netWorkResponse.code == "2007") {
                        Interfaces.getUserProvider().handleCode2007()
                        NetWorkResponse(
                            "2007",
                            netWorkResponse.msg ?: "",
                            null,
                            serverDate = netWorkResponse.serverDate,
                            result = NetWorkStatus.Failure
                        )
                            .apply {
                                viewModel.isStopping = false
                                viewModel.isLoading.value = false
                                if (isSuccess) {
                                    viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                    viewModel.isDeleteNoticeShown.value = true
                                } else {
                                    showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                }
                            }
                        return
                    }

                    // Only an extra of type "badge" with a non-empty data list replaces the shared
                    // medal list, and observers are notified after the list is refilled.
                    val medal = netWorkResponse.extra
                    if (medal != null) {
                        if (medal.type == "badge") {
                            if (!medal.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList().addAll(medal.data!!)
                                Interfaces.getUserProvider().notifyMedalsUpdated()
                            }
                        }
                    }
                    if (netWorkResponse.data != null) {
                        // The server's message and code are captured before the data is converted.
                        // If conversion later throws, the catch block reports these values instead
                        // of -1001 and the generic text.
                        errorMsgToUse = netWorkResponse.msg
                        errorCodeToUse = netWorkResponse.code as String
                        // Serializing the data and parsing it back with the Any token turns the
                        // Gson-built data into plain maps and lists.
                        dataToUse = Gson().fromJson<Any>(
                            Gson().toJson(netWorkResponse.data),
                            dataToken.type
                        )!!
                        if (parseData) {
                            // The raw body is parsed again to get the untouched data element. An
                            // object or array is re-serialized to JSON, and a primitive is read as
                            // its string form.
                            val extra = JsonParser.parseString(responseBody).asJsonObject.get("data")
                            var extraData = ""
                            if (extra.isJsonObject) {
                                extraData = Gson().toJson(extra.asJsonObject)
                            } else if (extra.isJsonArray) {
                                extraData = Gson().toJson(extra.asJsonArray)
                            } else if (extra.isJsonPrimitive) {
                                extraData = extra.asString
                            } else extra.isJsonNull

                            // This branch also copies the server's extra onto the response built
                            // for the view model.
                            NetWorkResponse(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                dataToUse,
                                serverDate = netWorkResponse.serverDate,
                                extra = netWorkResponse.extra,
                                netWorkStatus = NetWorkStatus.Success
                            )
                                .apply {
                                    viewModel.isStopping = false
                                    viewModel.isLoading.value = false
                                    if (isSuccess) {
                                        viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                        viewModel.isDeleteNoticeShown.value = true
                                    } else {
                                        showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                    }
                                }
                        } else {
                            NetWorkResponse(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                dataToUse,
                                serverDate = netWorkResponse.serverDate,
                                netWorkStatus = NetWorkStatus.Success
                            )
                                .apply {
                                    viewModel!!.isStopping = false
                                    viewModel.isLoading.value = false
                                    if (isSuccess) {
                                        viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                        viewModel.isDeleteNoticeShown.value = true
                                    } else {
                                        showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                    }
                                }
                        }
                    } else {
                        // A reply with no data still ends here as a response built with a success
                        // status, with any missing code defaulting to -1000.
                        NetWorkResponse(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            null,
                            serverDate = netWorkResponse.serverDate,
                            result = NetWorkStatus.Success
                        )
                            .apply {
                                viewModel.isStopping = false
                                viewModel.isLoading.value = false
                                if (isSuccess) {
                                    viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                    viewModel.isDeleteNoticeShown.value = true
                                } else {
                                    showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                                }
                            }
                    }
                } catch (ex: Exception) {
                    // Any exception from reading the body, parsing the JSON, the code cast or the
                    // conversion ends up here and is logged under the RetrofitUtil tag.
                    Logger.error("RetrofitUtil", ex.message ?: "")
                    NetWorkResponse<Any>(
                        errorCodeToUse.ifEmpty { "-1001" },
                        errorMsgToUse.ifEmpty { getString2(R.string.request_failed) },
                        result = NetWorkStatus.Failure
                    )
                        .apply {
                            viewModel.isStopping = false
                            viewModel.isLoading.value = false
                            if (isSuccess) {
                                viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
                                viewModel.isDeleteNoticeShown.value = true
                            } else {
                                showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                            }
                        }
                }
                // This return exits onResponse itself, so the elvis branch below runs only when
                // the body is null.
                return
            } ?: NetWorkResponse<Any>(
                "-1000",
                getString2(R.string.request_failed),
                result = NetWorkStatus.Failure
            )
                .apply {
                    viewModel.isStopping = false
                    viewModel.isLoading.value = false
                    // On failure the method returns after showing the text. Otherwise control
                    // falls through to the delete handling at the end.
                    if (!isSuccess) {
                        showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                        return
                    }
                }
        } else {
            // For a non-2xx reply, the HTTP status number becomes the code and the HTTP reason
            // phrase becomes the message.
            NetWorkResponse<Any>(
                "${response.code()}",
                response.message() ?: "",
                result = NetWorkStatus.Failure
            )
                .apply {
                    viewModel.isStopping = false
                    viewModel.isLoading.value = false
                    if (!isSuccess) {
                        showShortAppText(msg.ifEmpty { getString2(Res.R.string.operation_failed) })
                        return
                    }
                }
        }
        // This is reached only from the null-body and non-2xx branches when their response reports
        // success.
        viewModel.planStatusStore.setStatus(PlanStatus.Delete.value)
        viewModel.isDeleteNoticeShown.value = true
        return
    }
}
