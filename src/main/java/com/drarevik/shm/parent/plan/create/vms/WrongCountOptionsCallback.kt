/*
 * Converts the HTTP reply of a WrongCountOptions fetch into one deliverResult call on
 * ErrAndWeaksPlanCreateViewModel, keyed by request.type and request.requestId, following the same
 * steps as KnowledgeOptionsCallback. The reply is read as a NetWorkResponse envelope, and its
 * server date is stored. Envelope codes "1001", "103"/"105" and "2007" stop processing with a
 * failed result and user-provider side effects. A "badge" extra refreshes the shared medal list,
 * and the remaining replies are delivered as successes. Any break in the chain, from a missing
 * reply to an exception, is reported as a failure with a fallback code.
 */
package com.drarevik.shm.parent.plan.create.vms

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
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for WrongCountOptions fetch.
 */
internal class WrongCountOptionsCallback(
    private val path: String,
    private val logoutOnAuthError: Boolean,
    private val parseDataAsString: Boolean,
    private val viewModel: ErrAndWeaksPlanCreateViewModel,
    private val request: ShareUiPlanCreateRequest
) : Callback<ResponseBody> {

    /**
     * Transport-level failure: no status or body exists, so the code is fixed at "-1000" and the
     * message at network_error.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls?.remove(path)
        val networkResponse = with(
            NetWorkResponse<Any>(code = "-1000", msg = getString2(R.string.network_error), status = NetWorkStatus.Failure)
        ) { this }
        viewModel.deliverResult(request.type, request.requestId, networkResponse.stringData, networkResponse.isSuccess)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Cleared first in both callbacks so the path leaves RetrofitUtil.pendingCalls on every
        // outcome, error codes included.
        RetrofitUtil.pendingCalls?.remove(path)
        if (response.isSuccessful) {
            if (response.body() != null) {
                var netWorkResult: NetWorkResponse<*>
                // Both start empty and are reset again after parsing; the catch block swaps an
                // empty code for "-1001" and an empty msg for the network_error text, so only an
                // exception after the data step carries the envelope's non-empty values.
                var code: String? = ""
                var msg: String? = ""
                var data: Any? = null
                try {
                    val body: ResponseBody = response.body()!!
                    // result holds the full body text, which an OkHttp ResponseBody can supply
                    // only once; the string-data branch re-parses it.
                    val result = body.string()
                    val gSon = Gson()
                    netWorkResult = with(gSon.fromJson(result, NetWorkResponse::class.java)) { this }
                    // Stored for every parsed envelope, before the code checks that may return
                    // early.
                    ServerDateStore.setServerDate(netWorkResult.serverDate)
                    Logger.error("-----", "---tag:::" + path + "---code::::" + netWorkResult.code)
                    code = ""
                    msg = ""
                    // For "1001" the optional logout comes first, then the failure is delivered
                    // with the envelope's message and server date.
                    if (netWorkResult.code == "1001") {
                        run {
                            if (logoutOnAuthError) Interfaces.userProvider.logout()
                            with(
                                NetWorkResponse<Any>(
                                    code = netWorkResult.code, msg = netWorkResult.msg ?: "",
                                    data = null, status = NetWorkStatus.Failure, serverDate = netWorkResult.serverDate
                                )
                            ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                        }
                        return
                    }
                    // "103" and "105" deliver the failure before the optional logout, unlike
                    // "1001".
                    if (netWorkResult.code == "103" || netWorkResult.code == "105") {
                        // When path is the sign-in endpoint this block does nothing, and the reply
                        // goes on to be handled as an ordinary one.
                        if (path != "api/app/v1/user/signIn") {
                            run {
                                with(
                                    NetWorkResponse<Any>(
                                        code = netWorkResult.code, msg = netWorkResult.msg ?: "",
                                        data = null, status = NetWorkStatus.Failure, serverDate = netWorkResult.serverDate
                                    )
                                ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                                if (logoutOnAuthError) Interfaces.userProvider.logout()
                            }
                            return
                        }
                    }
                    // Calls onCode2007 unconditionally and reports "2007" as a failure.
                    if (netWorkResult.code == "2007") {
                        Interfaces.userProvider.onCode2007()
                        with(
                            NetWorkResponse<Any>(
                                code = "2007", msg = netWorkResult.msg ?: "",
                                data = null, status = NetWorkStatus.Failure, serverDate = netWorkResult.serverDate
                            )
                        ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                        return
                    }
                    // The medal list on the user provider is cleared and refilled only for a
                    // "badge" extra whose data is a non-empty collection, and then
                    // notifyMedalsChanged runs once.
                    if (netWorkResult.extra != null) {
                        if (netWorkResult.extra!!.type == "badge") {
                            if (netWorkResult.extra!!.data != null && (netWorkResult.extra!!
                                    .data as Collection<MedalBean>).isNotEmpty()
                            ) {
                                with(Interfaces.userProvider) {
                                    this.medals.clear()
                                    this.medals.addAll(netWorkResult.extra!!.data as MutableCollection<MedalBean>)
                                    this.notifyMedalsChanged()
                                }
                            }
                        }
                    }
                    // Envelopes whose data is null end here as a success; a null code is replaced
                    // by "-1000", so {"msg":"ok"} is delivered as a success with code "-1000".
                    if (netWorkResult.data == null) {
                        run {
                            with(
                                NetWorkResponse<Any>(
                                    code = netWorkResult.code ?: "-1000", msg = netWorkResult.msg ?: "",
                                    data = null, status = NetWorkStatus.Success, serverDate = netWorkResult.serverDate
                                )
                            ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                        }
                        return
                    }
                    code = netWorkResult.code
                    msg = netWorkResult.msg
                    val datas = netWorkResult.data
                    // WrongCountOptionsTypeToken, like the anonymous token in
                    // KnowledgeOptionsCallback, names plain Any as the target type.
                    val typeToken = WrongCountOptionsTypeToken()
                    // The JSON round trip turns data into Gson's generic maps, lists and
                    // primitives; if fromJson returns null the !! throws and the catch block
                    // reports a failure.
                    data = gSon.fromJson<Any>(gSon.toJson(datas), typeToken.type)!!
                    if (parseDataAsString) {
                        var returnData: String = ""
                        // Read from the raw body text, not from the rebuilt object, so stringData
                        // mirrors the JSON tree of "data".
                        val dataStr = JsonParser.parseString(result).asJsonObject.get("data")
                        // Example: {"data":[1,2]} gives "[1,2]", {"data":true} gives "true", and
                        // {"data":"x"} gives x without quotes.
                        if (dataStr.isJsonObject) {
                            with(Gson()) { returnData = this.toJson(dataStr.asJsonObject) }
                        } else if (dataStr.isJsonArray) {
                            with(Gson()) { returnData = this.toJson(dataStr.asJsonArray) }
                        } else if (dataStr.isJsonPrimitive) {
                            returnData = dataStr.asString
                        } else if (dataStr.isJsonNull) {
                            returnData = ""
                        }
                        run {
                            with(
                                NetWorkResponse<Any>(
                                    code = netWorkResult.code ?: "-1000",
                                    msg = netWorkResult.msg ?: "",
                                    data = data, stringData = returnData, status = NetWorkStatus.Success,
                                    serverDate = netWorkResult.serverDate
                                )
                            ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                        }
                    } else {
                        // Without parseDataAsString the stringData field keeps the NetWorkResponse
                        // default.
                        run {
                            with(
                                NetWorkResponse<Any>(
                                    code = netWorkResult.code ?: "-1000",
                                    msg = netWorkResult.msg ?: "",
                                    data = data, status = NetWorkStatus.Success, serverDate = netWorkResult.serverDate
                                )
                            ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    run {
                        // A body that is not a JSON object fails at fromJson while code and msg
                        // are still empty, so it is reported as "-1001" with the network_error
                        // text.
                        if (code!!.isEmpty()) code = "-1001"
                        if (msg!!.isEmpty()) msg = getString2(R.string.network_error)
                        with(NetWorkResponse<Any>(code = code ?: "-1001", msg = msg ?: "", status = NetWorkStatus.Failure)) {
                            viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess)
                        }
                    }
                    return
                }
            } else {
                // A 2xx status with a null body is delivered as a "-1000" failure with the
                // network_error text.
                with(
                    NetWorkResponse<Any>(code = "-1000", msg = getString2(R.string.network_error), status = NetWorkStatus.Failure)
                ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
            }
        } else {
            // The HTTP status code and status message are passed on as text, for example "500" for
            // a server error.
            with(
                NetWorkResponse<Any>(
                    code = response.code().toString(), msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            ) { viewModel.deliverResult(request.type, request.requestId, this.stringData, this.isSuccess) }
        }
    }
}
