/*
 * Handles the reply to a day-detail request from ErrNoteBookViewModelBak.loadSelectedDateData.
 * Both entry points first remove the path from RetrofitUtil.callMap, then turn every outcome into
 * a NetWorkResponse passed to deliver: transport or HTTP errors, a missing body, special codes,
 * missing data, parsed data, or an exception. Login-expiry, account-restriction and medal updates
 * on the user provider run as side effects of matching replies. deliver applies knowledge groups
 * only while requestSeq and date still match the view model, and always invokes onFinished.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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

class LoadSelectedDateCallback(
    private val path: String,
    private val clearUser: Boolean,
    private val unwrapData: Boolean,
    private val requestSeq: Int,
    private val viewModel: ErrNoteBookViewModelBak,
    private val date: String,
    private val onFinished: (() -> Unit)?,
) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.callMap?.remove(path)
        deliver(NetWorkResponse("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(path)
        // Non-2xx statuses report the HTTP code and message without reading the body.
        if (!response.isSuccessful) {
            deliver(NetWorkResponse(status = NetWorkStatus.Failure, code = response.code().toString(), msg = response.message() ?: ""))
            return
        }
        val body = response.body()
        if (body == null) {
            deliver(NetWorkResponse("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure))
            return
        }
        var msg = ""
        var code = ""
        try {
            // string() consumes the body, so it is read once and bodyString is reused for
            // unwrapData.
            val bodyString = body.string()
            val gson = Gson()
            // serverDate is stored before the code is examined, so every parsed reply updates
            // ServerDateStore.
            val ret = gson.fromJson(bodyString, NetWorkResponse::class.java)
            ServerDateStore.setServerDate(ret.serverDate)
            Logger.error("-----", "---tag:::$path---code::::${ret.code}")
            when {
                // For 1001 the login-expired handler runs before delivery, and only when clearUser
                // is set, which loadSelectedDateData always does.
                ret.code == "1001" -> {
                    if (clearUser) Interfaces.getUserProvider().onLoginExpired()
                    deliver(
                        NetWorkResponse(
                            status = NetWorkStatus.Failure,
                            code = ret.code ?: "",
                            msg = ret.msg ?: "",
                            serverDate = ret.serverDate
                        )
                    )
                }
                (ret.code == "103" || ret.code == "105") &&
                    path != "api/app/v1/user/signIn" -> {
                    // Codes 103 and 105 count as failures except on the signIn path, which falls
                    // through to the else branch; here delivery happens before onLoginExpired.
                    deliver(
                        NetWorkResponse(
                            status = NetWorkStatus.Failure,
                            code = ret.code ?: "",
                            msg = ret.msg ?: "",
                            serverDate = ret.serverDate
                        )
                    )
                    if (clearUser) Interfaces.getUserProvider().onLoginExpired()
                }
                ret.code == "2007" -> {
                    Interfaces.getUserProvider().onAccountRestricted()
                    deliver(
                        NetWorkResponse(
                            status = NetWorkStatus.Failure,
                            code = "2007",
                            msg = ret.msg ?: "",
                            serverDate = ret.serverDate
                        )
                    )
                }
                else -> {
                    // A badge extra with a non-empty list replaces the provider's medal list and
                    // calls onMedalsUpdated; otherwise medals are untouched.
                    val extra = ret.extra
                    if (extra != null) {
                        if (extra.type == "badge") {
                            if (!extra.data.isNullOrEmpty()) {
                                Interfaces.getUserProvider().getMedalList().clear()
                                Interfaces.getUserProvider().getMedalList().addAll(extra.data!!)
                                Interfaces.getUserProvider().onMedalsUpdated()
                            }
                        }
                    }
                    // A reply without data is still Success, but deliver rebuilds nothing because
                    // data is null; only dateLoading is cleared.
                    if (ret.data == null) {
                        deliver(
                            NetWorkResponse(
                                status = NetWorkStatus.Success,
                                code = ret.code ?: "-1000",
                                msg = ret.msg ?: "",
                                serverDate = ret.serverDate
                            )
                        )
                    } else {
                        // Saved so the catch block can report the server's code and message if the
                        // conversion below throws; otherwise it falls back to -1001 and
                        // network_error.
                        code = ret.code
                        msg = ret.msg
                        // data is converted by serializing it back to JSON and reading it as
                        // ErrNoteBookTodayResData; a null result throws at !! and ends in the
                        // catch block.
                        val type = object : TypeToken<ErrNoteBookTodayResData>() {}.type
                        val jsonobject = gson.fromJson<ErrNoteBookTodayResData>(
                            gson.toJson(ret.data),
                            type
                        )!!
                        // loadSelectedDateData passes false, so stringData stays unset for that
                        // caller; when true it holds the raw data node as JSON, a primitive's
                        // string, or empty.
                        if (unwrapData) {
                            val unwrappedData = JsonParser.parseString(bodyString)?.asJsonObject?.get("data")
                                ?.let { data ->
                                    when {
                                        data.isJsonObject -> Gson().toJson(data.asJsonObject)
                                        data.isJsonArray -> Gson().toJson(data.asJsonArray)
                                        data.isJsonPrimitive -> data.asString
                                        data.isJsonNull -> ""
                                        else -> ""
                                    }
                                }
                                ?: ""
                            deliver(
                                NetWorkResponse(
                                    status = NetWorkStatus.Success,
                                    code = ret.code ?: "-1000",
                                    msg = ret.msg ?: "",
                                    data = jsonobject,
                                    stringData = unwrappedData,
                                    serverDate = ret.serverDate
                                )
                            )
                        } else {
                            deliver(
                                NetWorkResponse(
                                    status = NetWorkStatus.Success,
                                    code = ret.code ?: "-1000",
                                    msg = ret.msg ?: "",
                                    data = jsonobject,
                                    serverDate = ret.serverDate
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            deliver(
                NetWorkResponse(
                    status = NetWorkStatus.Failure,
                    code = code.ifEmpty { "-1001" },
                    msg = msg.ifEmpty { getString2(R.string.network_error) }
                )
            )
        }
    }

    // Only applies the result if it still belongs to the latest request for the selected date.
    private fun deliver(response: NetWorkResponse<ErrNoteBookTodayResData>) {
        // Both checks are needed: if clearInvalidDate emptied selectedDate, requestSeq can still
        // match, and the date check drops the stale result.
        if (requestSeq == viewModel.requestSeq && viewModel.selectedDate.value == date) {
            // Failures leave the current rows untouched; only a successful reply with data
            // rebuilds them.
            if (response.isSuccess() && response.data != null) {
                viewModel.rebuildListItems(response.data?.knowledgeGroupList ?: emptyList())
            }
            // Only the current request clears dateLoading, so a stale reply cannot hide the
            // loading state of a newer one.
            viewModel.dateLoading.value = false
        }
        // Runs outside the checks, so the search dialog closes even for stale or failed replies.
        onFinished?.invoke()
    }
}
