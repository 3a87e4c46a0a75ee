/*
 * Handles the reply to a plan-modification request and drives the review-plan screen from it.
 * Every outcome is first turned into a NetWorkResponse: a transport failure, an HTTP error, an
 * empty body, a special server code or a normal payload. Each path then runs the same completion
 * step: clear the view model's loading flag, then on success show a toast and either pop back or
 * reload the plan detail, otherwise show the message. The request's tag is removed from the
 * RetrofitUtil call map at the start of both callbacks. The view model's isUpdate flag decides
 * between leaving the screen and refreshing it.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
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
 * tag is the key in the call map and is also compared with the sign-in path. clearUser decides
 * whether codes 1001, 103 and 105 log the user out. parseData decides whether the raw "data" JSON
 * is kept as stringData.
 */
class ModifyPlayCallback(
    private val tag: String,
    private val clearUser: Boolean,
    private val parseData: Boolean,
    private val viewModel: ReviewPlanDetailViewModel
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The request is finished, so it no longer needs to be tracked by its tag
        RetrofitUtil.getCallMap()?.remove(tag)

        // Transport failures get the fixed code "-1000" with the network-error text and Failure
        // status, then run the shared completion below.
        val response = NetWorkResponse<Any>(
            "-1000",
            getString(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // The loading flag is cleared before any toast or navigation, so it is reset whichever
        // branch follows.
        viewModel.isLoading.value = false

        // Shared completion: isSuccess on the built response decides between a success toast and
        // the message toast. An empty msg falls back to the generic request-failed text.
        if (response.isSuccess()) {
            showShortAppText(getString(Res.R.string.modify_success))

            // When updating an existing plan the screen is popped. Otherwise the chapter-loading
            // flag is cleared and loadPlanDetail(true) reloads the current screen.
            if (viewModel.isUpdate)
                ZNavigator.popBackStack()
            else {
                viewModel.isChapterLoading.value=false
                viewModel.loadPlanDetail(true)
            }
        } else showShortAppText(response.msg.ifEmpty { getString(Res.R.string.request_failed) })
    }

    /**
     * Checks run in a fixed order: HTTP status, missing body, then the server codes 1001, 103/105
     * and 2007, medal extras, null data, and finally the normal payload. Each early branch returns
     * after its completion step.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)

        // For a non-2xx reply, the HTTP status becomes the code (for example 500 gives "500") and
        // the HTTP reason phrase becomes the message.
        if (!response.isSuccessful) {
            val netWorkResponse =
                NetWorkResponse<Any>(
                    response.code()?.toString().orEmpty(),
                    response.message().orEmpty(),
                    status = NetWorkStatus.Failure
                )
            viewModel.isLoading.value = false

            if (netWorkResponse.isSuccess()) {
                showShortAppText(getString(Res.R.string.modify_success))

                if (viewModel.isUpdate)
                    ZNavigator.popBackStack()
                else {
                    viewModel.isChapterLoading.value=false
                    viewModel.loadPlanDetail(true)
                }
            } else showShortAppText(
                netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })
            return
        }

        val body = response.body()
        if (body == null) {
            // A 2xx reply without a body is reported like a transport failure, with "-1000" and
            // the network-error text.
            val netWorkResponse = NetWorkResponse<Any>(
                "-1000",
                getString(R.string.network_error),
                status = NetWorkStatus.Failure
            )
            viewModel.isLoading.value = false

            if (netWorkResponse.isSuccess()) {
                showShortAppText(getString(Res.R.string.modify_success))

                if (viewModel.isUpdate)
                    ZNavigator.popBackStack()
                else {
                    viewModel.isChapterLoading.value=false
                    viewModel.loadPlanDetail(true)
                }
            } else showShortAppText(
                netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })
            return
        }

        // These are only filled once a parsed reply reaches the normal payload stage. If a later
        // step throws, the catch block then reports the server's code and message instead of the
        // generic ones.
        var msg = ""
        var code = ""

        try {
            // The body can be read only once, so the raw text is kept in data for the second parse
            // in the parseData branch.
            val data = body.string()
            val netWorkResponse = Gson().fromJson(data, NetWorkResponse::class.java)

            // The server date is stored before any code check, so every reply that parses updates
            // it, including error codes.
            ServerDateStore.setServerDate(netWorkResponse.serverDate)
            Logger.error("-----", "---tag:::" + tag + "---code::::" + netWorkResponse.code)

            // Code 1001: the logout, if clearUser is set, happens before the failure toast is
            // shown.
            if (netWorkResponse.code == "1001") {
                if (clearUser) Interfaces.getUserProvider().logout()

                val netWorkResponse = NetWorkResponse<Any>(
                    netWorkResponse.code,
                    netWorkResponse.msg ?: "",
                    null,
                    status = NetWorkStatus.Failure,
                    serverDate = netWorkResponse.serverDate
                )
                viewModel.isLoading.value = false

                if (netWorkResponse.isSuccess()) {
                    showShortAppText(getString(Res.R.string.modify_success))

                    if (viewModel.isUpdate)
                        ZNavigator.popBackStack()
                    else {
                        viewModel.isChapterLoading.value=false
                        viewModel.loadPlanDetail(true)
                    }
                }
                else
                    showShortAppText(netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })

                return
            } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                val netWorkResponse = NetWorkResponse<Any>(
                    netWorkResponse.code,
                    netWorkResponse.msg ?: "",
                    null,
                    status = NetWorkStatus.Failure,
                    serverDate = netWorkResponse.serverDate
                )
                viewModel.isLoading.value = false

                if (netWorkResponse.isSuccess()) {
                    showShortAppText(getString(Res.R.string.modify_success))

                    if (viewModel.isUpdate)
                        ZNavigator.popBackStack()
                    else{
                        viewModel.isChapterLoading.value=false
                        viewModel.loadPlanDetail(true)
                    }
                }
                else
                    showShortAppText(netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })

                if (clearUser)
                    Interfaces.getUserProvider().logout()

                return
            } else if (netWorkResponse.code == "2007") {
                // Code 2007 always calls handleNoAuth, whatever clearUser is set to.
                Interfaces.getUserProvider().handleNoAuth()

                val netWorkResponse =
                    NetWorkResponse<Any>(
                        "2007",
                        netWorkResponse.msg ?: "",
                        null,
                        status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate
                    )
                viewModel.isLoading.value = false

                if (netWorkResponse.isSuccess()) {
                    showShortAppText(getString(Res.R.string.modify_success))

                    if (viewModel.isUpdate)
                        ZNavigator.popBackStack()
                    else {
                        viewModel.isChapterLoading.value=false
                        viewModel.loadPlanDetail(true)
                    }
                }
                else
                    showShortAppText(netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })

                return
            }

            // Medals delivered alongside the response replace the user's current medal list
            if (netWorkResponse.extra?.type == "badge") {
                // A null or empty medal list leaves the stored medals untouched. A non-empty list
                // replaces them through clear-then-addAll, and listeners are notified only after
                // both calls.
                if (netWorkResponse.extra?.data != null && (netWorkResponse.extra?.data as List<MedalBean>).isNotEmpty()) {
                    Interfaces.getUserProvider().getMedals().clear()
                    Interfaces.getUserProvider().getMedals()
                        .addAll(netWorkResponse.extra?.data!!)
                    Interfaces.getUserProvider().notifyMedalsChanged()
                }
            }

            if (netWorkResponse.data == null) {
                // A reply with no data still counts as success. A null code becomes "-1000".
                val netWorkResponse = NetWorkResponse<Any>(
                    netWorkResponse.code ?: "-1000",
                    netWorkResponse.msg ?: "",
                    null,
                    status = NetWorkStatus.Success,
                    serverDate = netWorkResponse.serverDate
                )
                viewModel.isLoading.value = false

                if (netWorkResponse.isSuccess()) {
                    showShortAppText(getString(Res.R.string.modify_success))

                    if (viewModel.isUpdate)
                        ZNavigator.popBackStack()
                    else {
                        viewModel.isChapterLoading.value=false
                        viewModel.loadPlanDetail(true)
                    }
                }
                else
                    showShortAppText(netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })

                return
            }

            msg = netWorkResponse.msg
            code = netWorkResponse.code

            val gson = Gson()
            val type: Type = object : TypeToken<Any>() {}.type

            // Round-tripping data through JSON into Any turns objects into maps, arrays into lists
            // and numbers into doubles. This generic value becomes the response's data.
            val first = gson.fromJson<Any>(gson.toJson(netWorkResponse.data), type)!!

            // When requested, the raw "data" JSON is kept next to the parsed value
            val finalResponse = if (parseData) {
                // The raw text is parsed again so the "data" element can be taken as it was sent,
                // not as re-serialized from the generic value.
                val root = JsonParser.parseString(data).asJsonObject
                val element = root.get("data")

                // Objects and arrays are re-serialized to compact JSON. A primitive gives its
                // string form, for example "data": 5 gives "5". A JSON null gives "".
                val dataJson = when {
                    element.isJsonObject -> element.asJsonObject.let { Gson().toJson(it) }
                    element.isJsonArray -> element.asJsonArray.let { Gson().toJson(it) }
                    element.isJsonPrimitive -> element.asString
                    element.isJsonNull -> ""
                    else -> ""
                }

                NetWorkResponse<Any>(
                    netWorkResponse.code ?: "-1000",
                    netWorkResponse.msg ?: "",
                    first,
                    stringData = dataJson,
                    status = NetWorkStatus.Success,
                    serverDate = netWorkResponse.serverDate
                )
            } else {
                NetWorkResponse<Any>(
                    netWorkResponse.code ?: "-1000",
                    netWorkResponse.msg ?: "",
                    first,
                    status = NetWorkStatus.Success,
                    serverDate = netWorkResponse.serverDate
                )
            }
            viewModel.isLoading.value = false

            if (finalResponse.isSuccess()) {
                showShortAppText(getString(Res.R.string.modify_success))

                if (viewModel.isUpdate)
                    ZNavigator.popBackStack()
                else{
                    viewModel.isChapterLoading.value=false
                    viewModel.loadPlanDetail(true)
                }
            }
            else
                showShortAppText(finalResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })

        } catch (e: Exception) {
            // This catches failures in reading, parsing or handling the body. The code falls back
            // to "-1001" and the message to the network-error text when neither was captured.
            Logger.error("RetrofitUtil", e.message ?: "")

            val netWorkResponse =
                NetWorkResponse<Any>(
                    code.ifEmpty { "-1001" },
                    msg.ifEmpty { getString(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
            viewModel.isLoading.value = false

            if (netWorkResponse.isSuccess()){
                showShortAppText(getString(Res.R.string.modify_success))

                if (viewModel.isUpdate)
                    ZNavigator.popBackStack()
                else {
                    viewModel.isChapterLoading.value=false
                    viewModel.loadPlanDetail(true)
                }
            }
            else showShortAppText(netWorkResponse.msg.ifEmpty { getString(Res.R.string.request_failed) })
        }
    }
}
