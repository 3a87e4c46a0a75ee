/*
 * Parses the plan tab response and pushes the result into PlanCreateChooseViewModel. Every exit
 * first drops the call from RetrofitUtil.callMap and builds a NetWorkResponse. It then writes
 * state only if requestId still equals viewModel.requestSeq, so superseded calls and calls
 * finishing after onCleared are ignored. Session codes 1001, 103/105 and 2007 notify the user
 * provider, and a badge extra replaces the medal list. Only an envelope with non-null data can
 * fill groups. Every other matching outcome sets showError, and each matching outcome clears
 * loading.
 */
package com.drarevik.shm.parent.plan.create.vms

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
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance serves one enqueued call; requestId is the requestSeq value captured when it was
 * queued, and useRawData chooses whether the data element is also kept as a raw string.
 */
@Suppress("UNCHECKED_CAST")
class PlanTabCallback(
    private val tag: String,
    private val refreshUser: Boolean,
    private val useRawData: Boolean = false,
    private val requestId: Int,
    private val viewModel: PlanCreateChooseViewModel
) : Callback<ResponseBody> {

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removed before anything else, so the map stops holding a finished call even when its
        // result is then ignored.
        RetrofitUtil.callMap?.remove(tag)
        // Transport errors become code -1000 with the network error text; a call cancelled by
        // getPlanTab or onCleared also arrives here, but requestSeq has already moved on.
        val response = NetWorkResponse<PlanTypeRes>(
            code = "-1000",
            msg = getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Stale guard: a call queued with requestId 2 after getPlanTab has raised requestSeq to 3
        // returns here without touching any state.
        if (requestId != viewModel.requestSeq) {
            return
        }
        // Shared result step, repeated on every path: data is mapped through toPlanTypeGroups and
        // replaces the old groups; otherwise the error view is flagged.
        if (response.isSuccess && response.data != null) {
            viewModel.showError.value = false
            viewModel.groups.clear()
            viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
        } else {
            viewModel.showError.value = true
        }
        // Cleared only after the guard, so a superseded call leaves the loading indicator to the
        // newer request.
        viewModel.loading.value = false
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(tag)
        // Only HTTP 2xx is parsed; any other status goes to the last branch with the HTTP code and
        // message.
        if (response.isSuccessful) {
            response.body()?.let { responseBody ->
                var errorCode: String? = ""
                var errorMsg: String? = ""
                try {
                    // string() reads and closes the body, so it can be read only once; json is
                    // kept for the raw-data branch.
                    val json = responseBody.string()
                    val gson = Gson()
                    // Parsed with the raw class only to read the envelope fields; data is parsed
                    // again below with the PlanTypeRes token.
                    val netWorkResponse = gson.fromJson(json, NetWorkResponse::class.java) as NetWorkResponse<*>
                    // The server date is stored from every parsed envelope, as empty when absent,
                    // before any code check or stale check.
                    ServerDateStore.serverDate = netWorkResponse.serverDate.orEmpty()
                    Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                    // For 1001, login expiry is signalled (when refreshUser is set) before the
                    // stale check, so it fires even for superseded responses.
                    if (netWorkResponse.code == "1001") {
                        if (refreshUser) Interfaces.userProvider.onLoginExpired()
                        val response = NetWorkResponse<PlanTypeRes>(
                            netWorkResponse.code,
                            netWorkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (requestId != viewModel.requestSeq) {
                            return
                        }
                        if (response.isSuccess && response.data != null) {
                            viewModel.showError.value = false
                            viewModel.groups.clear()
                            viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                        } else {
                            viewModel.showError.value = true
                        }
                        viewModel.loading.value = false
                        return
                    } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        val response = NetWorkResponse<PlanTypeRes>(
                            netWorkResponse.code,
                            netWorkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        // The same stale check as elsewhere, inverted, so the expiry signal below
                        // still runs when it fails.
                        if (requestId == viewModel.requestSeq) {
                            if (response.isSuccess && response.data != null) {
                                viewModel.showError.value = false
                                viewModel.groups.clear()
                                viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                            } else {
                                viewModel.showError.value = true
                            }
                            viewModel.loading.value = false
                        }
                        if (refreshUser) Interfaces.userProvider.onLoginExpired()
                        return
                    } else if (netWorkResponse.code == "2007") {
                        // Account status errors are reported whatever refreshUser is and even when
                        // the response is stale.
                        Interfaces.userProvider.onAccountStatusError()
                        val response = NetWorkResponse<PlanTypeRes>(
                            "2007",
                            netWorkResponse.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (requestId != viewModel.requestSeq) {
                            return
                        }
                        if (response.isSuccess && response.data != null) {
                            viewModel.showError.value = false
                            viewModel.groups.clear()
                            viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                        } else {
                            viewModel.showError.value = true
                        }
                        viewModel.loading.value = false
                        return
                    }
                    // A badge extra with data replaces the medal list wholesale and notifies
                    // listeners; this runs for stale responses too, and before data is handled.
                    if (netWorkResponse.extra?.type == "badge" &&
                        !netWorkResponse.extra?.data.isNullOrEmpty()) {
                        Interfaces.userProvider.medals.clear()
                        Interfaces.userProvider.medals.addAll(
                            netWorkResponse.extra?.data!!
                        )
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                    // Only a non-null data field can reach groups; code and message are saved
                    // here, so a later parse failure reports the server's values.
                    netWorkResponse.data?.let { data ->
                        errorMsg = netWorkResponse.msg
                        errorCode = netWorkResponse.code
                        val listType: Type = PlanTypeResToken().type
                        // Data goes back through JSON to turn Gson's generic maps into
                        // PlanTypeRes; a null result throws, and the catch below handles it with
                        // the saved code.
                        val responseData = gson.fromJson<PlanTypeRes>(gson.toJson(netWorkResponse.data), listType)!!
                        // The raw string keeps objects and arrays as re-serialized JSON,
                        // primitives as their text, and JSON null as empty.
                        if (useRawData) {
                            val jsonElement = JsonParser.parseString(json).asJsonObject
                            val element = jsonElement.get("data")
                            val raw = if (element.isJsonObject) {
                                val asJsonObject = element.asJsonObject
                                Gson().toJson(asJsonObject)
                            } else if (element.isJsonArray) {
                                val asJsonArray = element.asJsonArray
                                Gson().toJson(asJsonArray)
                            } else if (element.isJsonPrimitive) {
                                element.asString
                            } else {
                                element.isJsonNull
                                ""
                            }
                            // The code falls back to -1000 when the envelope has none, while the
                            // status stays Success.
                            val response = NetWorkResponse<PlanTypeRes>(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                data = responseData,
                                rawData = raw,
                                status = com.tortetra.network.model.NetWorkStatus.Success,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (requestId != viewModel.requestSeq) {
                                return
                            }
                            if (response.isSuccess && response.data != null) {
                                viewModel.showError.value = false
                                viewModel.groups.clear()
                                viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                            } else {
                                viewModel.showError.value = true
                            }
                        } else {
                            val response = NetWorkResponse<PlanTypeRes>(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                data = responseData,
                                status = com.tortetra.network.model.NetWorkStatus.Success,
                                serverDate = netWorkResponse.serverDate
                            )
                            if (requestId != viewModel.requestSeq) {
                                return
                            }
                            if (response.isSuccess && response.data != null) {
                                viewModel.showError.value = false
                                viewModel.groups.clear()
                                viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                            } else {
                                viewModel.showError.value = true
                            }
                        }
                        // Reached only when the branch's guard passed, since each guard returns
                        // early.
                        viewModel.loading.value = false
                        return
                    }
                    // An envelope whose data field is null ends here; no data is passed on, so the
                    // view takes the error branch.
                    val response = NetWorkResponse<PlanTypeRes>(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        status = com.tortetra.network.model.NetWorkStatus.Success,
                        serverDate = netWorkResponse.serverDate
                    )
                    if (requestId != viewModel.requestSeq) {
                        return
                    }
                    if (response.isSuccess && response.data != null) {
                        viewModel.showError.value = false
                        viewModel.groups.clear()
                        viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                    } else {
                        viewModel.showError.value = true
                    }
                    viewModel.loading.value = false
                    return
                } catch (e: Exception) {
                    // Any exception in the try block is logged and mapped to a failure response;
                    // this includes parse errors and exceptions thrown by the user provider calls
                    // above.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // The code is -1001 unless a code was saved once data was seen, for example a
                    // server code "0" stays "0".
                    val response = NetWorkResponse<PlanTypeRes>(
                        if (errorCode.isNullOrEmpty()) "-1001" else errorCode,
                        if (errorMsg.isNullOrEmpty()) getString2(R.string.network_error) else errorMsg,
                        status = NetWorkStatus.Failure
                    )
                    if (requestId != viewModel.requestSeq) {
                        return
                    }
                    if (response.isSuccess && response.data != null) {
                        viewModel.showError.value = false
                        viewModel.groups.clear()
                        viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                    } else {
                        viewModel.showError.value = true
                    }
                    viewModel.loading.value = false
                    return
                }
            } ?: run {
                // A 2xx status with no body is treated like a transport error, as -1000 with the
                // network error text.
                val response = NetWorkResponse<PlanTypeRes>(
                    "-1000",
                    getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                if (requestId != viewModel.requestSeq) {
                    return
                }
                if (response.isSuccess && response.data != null) {
                    viewModel.showError.value = false
                    viewModel.groups.clear()
                    viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
                } else {
                    viewModel.showError.value = true
                }
                viewModel.loading.value = false
                return
            }
        } else {
            // The HTTP status becomes the code string, so a 500 status is reported as "500" with
            // the status message.
            val response = NetWorkResponse<PlanTypeRes>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (requestId != viewModel.requestSeq) {
                return
            }
            if (response.isSuccess && response.data != null) {
                viewModel.showError.value = false
                viewModel.groups.clear()
                viewModel.groups.addAll(response.data!!.toPlanTypeGroups())
            } else {
                viewModel.showError.value = true
            }
            viewModel.loading.value = false
            return
        }
    }
}
