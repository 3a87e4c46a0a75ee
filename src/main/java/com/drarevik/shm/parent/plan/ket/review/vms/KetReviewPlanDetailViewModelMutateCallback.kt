/*
 * Builds the Retrofit callback that KetReviewPlanDetailViewModel uses for operations whose outcome
 * is reported as a toast. It turns each HTTP result into a NetWorkResponse and then into UI state.
 * onResponse parses the body with Gson and sends session codes 1001, 103/105 and 2007 to
 * Interfaces.userProvider. It refreshes the medal list from badge extras and otherwise wraps the
 * payload as a success-status response, while onFailure always yields a -1000 failure. Both paths
 * first drop tag from RetrofitUtil's call map, then compare the captured requestSeq with the view
 * model's current one, so only a matching reply clears requesting, shows a toast and may run
 * onSuccess or reload the plan detail.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
 * tag keys the call map entry and the log line; refreshUser decides whether codes 1001, 103 and
 * 105 call onTokenExpired; extractRawData adds the raw data JSON as stringData; requestSeq is the
 * value captured when the request was sent; onSuccess runs only after the success toast.
 */
internal fun KetReviewPlanDetailViewModel.mutateCallback(
    tag: String,
    refreshUser: Boolean,
    extractRawData: Boolean,
    requestSeq: Int,
    onSuccess: () -> Unit,
): Callback<ResponseBody> {
    // The anonymous callback reaches the view model through this@mutateCallback, which is why the
    // parameter requestSeq and the property requestSeq can be told apart in every check below.
    return object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Removing the tag before anything else means the entry is gone on every outcome,
            // including stale replies and parse exceptions; the ?. skips removal when callMap()
            // returns null.
            RetrofitUtil.callMap()?.remove(tag)
            // This value is only used for a null body, an HTTP error status or an exception while
            // parsing; every parsed server reply returns from inside the when below before
            // reaching the common handling at the end.
            val netWorkResponse =
                if (response.isSuccessful) {
                    val result = response.body()
                    // A 2xx reply without a body becomes a -1000 failure with the network error
                    // text, the same code and message onFailure produces.
                    if (result == null) {
                        NetWorkResponse<Any>(
                            "-1000",
                            getString2(R.string.network_error),
                            status = NetWorkStatus.Failure,
                        )
                    } else {
                        // These are filled only once a reply with data is being unpacked, so an
                        // exception after that point reports the server's own code and message
                        // instead of -1001 and the network error text.
                        var lastMsg = ""
                        var lastCode = ""

                        try {
                            // string() consumes the body stream, so the text is kept in json for
                            // the second tree parse that extractRawData needs.
                            val json = result.string()
                            val gson = Gson()
                            // The first pass reads the reply into the raw NetWorkResponse class to
                            // get code, msg, serverDate, extra and data before a branch is chosen.
                            val tempResponse = gson.fromJson(json, NetWorkResponse::class.java)

                            // The server date is stored before any code is checked, so session and
                            // error replies update it too.
                            ServerDateStore.setServerDate(tempResponse.serverDate)
                            Logger.error(
                                "-----",
                                "---tag:::${tag}---code::::${tempResponse.code}",
                            )
                            // Branches are tried in order and each one returns from onResponse;
                            // for example, code 103 under the signIn tag fails the second
                            // condition and lands in else, where it is handled as an ordinary
                            // reply.
                            when {
                                tempResponse.code == "1001" -> {
                                    // The token-expired hook runs before the sequence check, so it
                                    // fires even when this reply is stale.
                                    if (refreshUser) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    val response =
                                        NetWorkResponse<Any>(
                                            tempResponse.code, tempResponse.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = tempResponse.serverDate,
                                        )
                                    // For example, if this request was sent with 3 and the view
                                    // model now holds 4, the method returns and requesting, the
                                    // toast and the dialog are left for the newer request.
                                    if (requestSeq != this@mutateCallback.requestSeq) {
                                        return
                                    }
                                    requesting.value = false
                                    if (response.isSuccess) {
                                        showShortAppText(getString2(Res.R.string.operation_success))
                                        onSuccess()
                                    } else {
                                        // A blank server message falls back to the generic
                                        // operation-failed text.
                                        response.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                            ::showShortAppText,
                                        )
                                        // Only these four codes hide the confirm dialog and reload
                                        // the plan detail; any other failure only shows the toast,
                                        // and the same rule is repeated in every branch below.
                                        if (arrayOf("8013", "8018", "8022", "8031").contains(response.code)) {
                                            showConfirmDialog.value = false
                                            loadPlanDetail()
                                        }
                                    }
                                    return
                                }

                                (tempResponse.code == "103" || tempResponse.code == "105") &&
                                    tag != "api/app/v1/user/signIn" -> {
                                    // 103 and 105 are handled like 1001 apart from the signIn
                                    // exclusion. Here the UI update sits inside the sequence
                                    // check, but onTokenExpired is called after it and outside the
                                    // check, so it also fires for stale replies.
                                    val response =
                                        NetWorkResponse<Any>(
                                            tempResponse.code, tempResponse.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = tempResponse.serverDate,
                                        )
                                    if (requestSeq == this@mutateCallback.requestSeq) {
                                        requesting.value = false
                                        if (response.isSuccess) {
                                            showShortAppText(getString2(Res.R.string.operation_success))
                                            onSuccess()
                                        } else {
                                            response.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                                ::showShortAppText,
                                            )
                                            if (arrayOf("8013", "8018", "8022", "8031").contains(response.code)) {
                                                showConfirmDialog.value = false
                                                loadPlanDetail()
                                            }
                                        }
                                    }
                                    if (refreshUser) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    return
                                }

                                tempResponse.code == "2007" -> {
                                    // handleCode2007 runs before the sequence check, so it is
                                    // called whether or not this reply is still current.
                                    Interfaces.userProvider.handleCode2007()
                                    val response =
                                        NetWorkResponse<Any>(
                                            "2007",
                                            tempResponse.msg ?: "",
                                            status = NetWorkStatus.Failure,
                                            serverDate = tempResponse.serverDate,
                                        )
                                    if (requestSeq != this@mutateCallback.requestSeq) {
                                        return
                                    }
                                    requesting.value = false
                                    if (response.isSuccess) {
                                        showShortAppText(getString2(Res.R.string.operation_success))
                                        onSuccess()
                                    } else {
                                        response.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                            ::showShortAppText,
                                        )
                                        if (arrayOf("8013", "8018", "8022", "8031").contains(response.code)) {
                                            showConfirmDialog.value = false
                                            loadPlanDetail()
                                        }
                                    }
                                    return
                                }

                                else -> {
                                    // A badge extra with a non-empty list replaces the provider's
                                    // medal list in place and then calls notifyMedalsUpdated; a
                                    // null or empty list leaves the current medals as they are.
                                    if (tempResponse.extra?.type == "badge") {
                                        val data = tempResponse.extra?.data
                                        if (!data.isNullOrEmpty()) {
                                            Interfaces.userProvider
                                                .medalList()
                                                .clear()
                                            Interfaces.userProvider
                                                .medalList()
                                                .addAll(data)
                                            Interfaces.userProvider.notifyMedalsUpdated()
                                        }
                                    }
                                    // When data is present it is serialized back to JSON and
                                    // parsed again as NetWorkResponse<Any?>, so the nested payload
                                    // is read as its own envelope and becomes the data of the
                                    // final response.
                                    if (tempResponse.data != null) {
                                        lastMsg = tempResponse.msg
                                        lastCode = tempResponse.code
                                        // An anonymous TypeToken subclass keeps the generic
                                        // argument of NetWorkResponse<Any?>, which a plain class
                                        // literal would lose to erasure.
                                        val objectType =
                                            object : TypeToken<NetWorkResponse<Any?>>() {}.type
                                        val response =
                                            gson.fromJson<NetWorkResponse<Any?>>(
                                                gson.toJson(tempResponse.data),
                                                objectType,
                                            )!!
                                        if (extractRawData) {
                                            // The raw text is parsed again as a JSON tree, so
                                            // stringData holds the server's data field itself
                                            // rather than the re-parsed envelope.
                                            val jsonObject = JsonParser.parseString(json).asJsonObject
                                            val dataElement = jsonObject.get("data")
                                            // Objects and arrays are re-serialized and primitives
                                            // give their string form, for example the number 42
                                            // becomes "42"; JSON null, like any other element
                                            // kind, gives an empty string.
                                            val jsonObj =
                                                when {
                                                    dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                                    dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                                    dataElement.isJsonPrimitive -> dataElement.asString
                                                    dataElement.isJsonNull -> ""
                                                    else -> ""
                                                }
                                            // The response carries both the re-parsed envelope as
                                            // data and the raw data text as stringData, with -1000
                                            // standing in when the code is null.
                                            val finalResponse =
                                                NetWorkResponse(
                                                    tempResponse.code ?: "-1000",
                                                    tempResponse.msg ?: "",
                                                    response,
                                                    stringData = jsonObj,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = tempResponse.serverDate,
                                                )
                                            if (requestSeq != this@mutateCallback.requestSeq) {
                                                return
                                            }
                                            requesting.value = false
                                            if (finalResponse.isSuccess) {
                                                showShortAppText(getString2(Res.R.string.operation_success))
                                                onSuccess()
                                            } else {
                                                finalResponse.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                                    ::showShortAppText,
                                                )
                                                if (arrayOf("8013", "8018", "8022", "8031").contains(finalResponse.code)) {
                                                    showConfirmDialog.value = false
                                                    loadPlanDetail()
                                                }
                                            }
                                        } else {
                                            // This branch builds the same response without
                                            // stringData and then applies the same sequence check
                                            // and toast handling.
                                            val finalResponse =
                                                NetWorkResponse(
                                                    tempResponse.code ?: "-1000",
                                                    tempResponse.msg ?: "",
                                                    response,
                                                    status = NetWorkStatus.Success,
                                                    serverDate = tempResponse.serverDate,
                                                )
                                            if (requestSeq != this@mutateCallback.requestSeq) {
                                                return
                                            }
                                            requesting.value = false
                                            if (finalResponse.isSuccess) {
                                                showShortAppText(getString2(Res.R.string.operation_success))
                                                onSuccess()
                                            } else {
                                                finalResponse.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                                    ::showShortAppText,
                                                )
                                                if (arrayOf("8013", "8018", "8022", "8031").contains(finalResponse.code)) {
                                                    showConfirmDialog.value = false
                                                    loadPlanDetail()
                                                }
                                            }
                                        }
                                        return
                                    }
                                    // A reply with no data yields a success-status response
                                    // carrying only code, msg and serverDate.
                                    val finalResponse =
                                        NetWorkResponse<Any>(
                                            tempResponse.code ?: "-1000",
                                            tempResponse.msg ?: "",
                                            status = NetWorkStatus.Success,
                                            serverDate = tempResponse.serverDate,
                                        )
                                    if (requestSeq != this@mutateCallback.requestSeq) {
                                        return
                                    }
                                    requesting.value = false
                                    if (finalResponse.isSuccess) {
                                        showShortAppText(getString2(Res.R.string.operation_success))
                                        onSuccess()
                                    } else {
                                        finalResponse.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                                            ::showShortAppText,
                                        )
                                        if (arrayOf("8013", "8018", "8022", "8031").contains(finalResponse.code)) {
                                            showConfirmDialog.value = false
                                            loadPlanDetail()
                                        }
                                    }
                                    return
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from reading or parsing ends here; the message is
                            // logged and the failure built below flows on to the common handling
                            // after the if.
                            Logger.error("RetrofitUtil", e.message ?: "")
                            NetWorkResponse<Any>(
                                lastCode.ifEmpty { "-1001" },
                                lastMsg.ifEmpty { getString2(R.string.network_error) },
                                status = NetWorkStatus.Failure,
                            )
                        }
                    }
                } else {
                    // For a non-2xx reply the HTTP status becomes the code and the reason phrase
                    // becomes the message; for example, a 500 gives code "500".
                    NetWorkResponse<Any>(
                        response.code().toString(),
                        response.message() ?: "",
                        status = NetWorkStatus.Failure,
                    )
                }
            // This common handling serves only the null-body, HTTP-error and exception cases,
            // since parsed replies have already returned.
            if (requestSeq != this@mutateCallback.requestSeq) {
                return
            }
            requesting.value = false
            if (netWorkResponse.isSuccess) {
                showShortAppText(getString2(Res.R.string.operation_success))
                onSuccess()
            } else {
                netWorkResponse.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                    ::showShortAppText,
                )
                if (arrayOf("8013", "8018", "8022", "8031").contains(netWorkResponse.code)) {
                    showConfirmDialog.value = false
                    loadPlanDetail()
                }
            }
        }

        /**
         * A transport error carries no server code, so the result is always a -1000 failure whose
         * toast shows the network error text. The operation-failed text is used instead if that
         * string is blank, and the plan reload never runs because -1000 is not one of the four
         * codes.
         */
        override fun onFailure(
            call: Call<ResponseBody>,
            t: Throwable,
        ) {
            RetrofitUtil.callMap()?.remove(tag)
            val netWorkResponse =
                NetWorkResponse<Any>(
                    "-1000",
                    getString2(R.string.network_error),
                    status = NetWorkStatus.Failure,
                )
            if (requestSeq != this@mutateCallback.requestSeq) {
                return
            }
            requesting.value = false
            if (netWorkResponse.isSuccess) {
                showShortAppText(getString2(Res.R.string.operation_success))
                onSuccess()
            } else {
                netWorkResponse.msg.ifBlank { getString2(Res.R.string.operation_failed) }.let(
                    ::showShortAppText,
                )
                if (arrayOf("8013", "8018", "8022", "8031").contains(netWorkResponse.code)) {
                    showConfirmDialog.value = false
                    loadPlanDetail()
                }
            }
        }
    }
}
