/*
 * Handles the result of a plan status change request sent through Retrofit. It reads the raw JSON
 * body into a NetWorkResponse, stores the server date, branches on the response code, and then
 * wraps the outcome in a new NetWorkResponse whose isSuccess result decides what happens next. On
 * success, the view model's planStatus takes the requested status, a toast is shown, and a Delete
 * navigates to "home". Otherwise a toast shows the response message, or the Res.R.string.fe string
 * when that message is empty. Both callbacks first remove the tag from RetrofitUtil.pendingCalls,
 * and each path that returns or finishes sets viewModel.isLoading to false.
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
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the result of a plan status change request: updates the plan status,
 * shows a toast, goes back home after a deletion and clears the loading state.
 */
class ModifyPlanStatusCallback(
    private val tag: String,
    private val hideLoading: Boolean,
    private val parseDataAsString: Boolean,
    private val viewModel: ReviewPlanDetailViewModel,
    private val status: PlanStatus,
) : Callback<ResponseBody> {
    /**
     * There are four routes to a result: a coded early return inside the try, the normal data
     * handling inside the try, the catch for any exception thrown while parsing or handling, and
     * the two outer branches for an empty body or a non-2xx HTTP status.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // The tag's entry is removed before any parsing, so it is gone even when the body turns
        // out to be unreadable and the catch runs.
        RetrofitUtil.pendingCalls?.remove(tag)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var responseMsg = ""
                var responseCode = ""
                try {
                    val jsonString = body.string()
                    val mTag = tag
                    val mHideLoading = hideLoading
                    val mParseDataAsString = parseDataAsString

                    val gson = Gson()
                    // For an empty body, fromJson returns null, so the next line throws and
                    // control moves to the catch. Malformed JSON also ends up in the catch.
                    val networkResponse = gson.fromJson(jsonString, NetWorkResponse::class.java)
                    // The server date is recorded before any code check, so the early-return
                    // branches below still update it.
                    ServerDateStore.setServerDate(networkResponse.serverDate)
                    Logger.error("-----", "---tag:::${mTag}---code::::${networkResponse.code}")
                    when {
                        networkResponse.code == "1001" -> {
                            // clearLoginState runs only when hideLoading is true. In this branch
                            // it runs before the toast; in the 103/105 branch it runs after
                            // isLoading is reset.
                            if (mHideLoading) {
                                Interfaces.userProvider.clearLoginState()
                            }
                            // Every early-return branch builds its response with status Failure
                            // and null data, and the toast shown depends on what isSuccess reports
                            // for that object.
                            val resp = NetWorkResponse<Any>(
                                code = networkResponse.code,
                                msg = networkResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = networkResponse.serverDate
                            ).also {
                                if (it.isSuccess()) {
                                    viewModel.planStatus.intValue = status.value
                                    showShortAppText(getString(Res.R.string.e0))
                                    if (status == PlanStatus.Delete) {
                                        ZNavigator.navigate("home")
                                    }
                                } else {
                                    var errorMsg = it.msg ?: ""
                                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                    showShortAppText(errorMsg)
                                }
                            }
                            viewModel.isLoading.value = false
                            return
                        }
                        (networkResponse.code == "103" || networkResponse.code == "105") && mTag != "api/app/v1/user/signIn" -> {
                            val resp = NetWorkResponse<Any>(
                                code = networkResponse.code,
                                msg = networkResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = networkResponse.serverDate
                            ).also {
                                if (it.isSuccess()) {
                                    viewModel.planStatus.intValue = status.value
                                    showShortAppText(getString(Res.R.string.e0))
                                    if (status == PlanStatus.Delete) {
                                        ZNavigator.navigate("home")
                                    }
                                } else {
                                    var errorMsg = it.msg ?: ""
                                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                    showShortAppText(errorMsg)
                                }
                            }
                            viewModel.isLoading.value = false
                            if (mHideLoading) {
                                Interfaces.userProvider.clearLoginState()
                            }
                            return
                        }
                        networkResponse.code == "2007" -> {
                            // Unlike the clearLoginState calls in the other two branches, this
                            // call does not depend on hideLoading and runs before the response is
                            // built.
                            Interfaces.userProvider.onSessionExpired()
                            val resp = NetWorkResponse<Any>(
                                code = "2007",
                                msg = networkResponse.msg ?: "",
                                data = null,
                                status = NetWorkStatus.Failure,
                                serverDate = networkResponse.serverDate
                            ).also {
                                if (it.isSuccess()) {
                                    viewModel.planStatus.intValue = status.value
                                    showShortAppText(getString(Res.R.string.e0))
                                    if (status == PlanStatus.Delete) {
                                        ZNavigator.navigate("home")
                                    }
                                } else {
                                    var errorMsg = it.msg ?: ""
                                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                    showShortAppText(errorMsg)
                                }
                            }
                            viewModel.isLoading.value = false
                            return
                        }
                    }
                    // For a "badge" extra, the provider's badgeList is replaced in full and then
                    // refreshed. Null or empty data leaves the list as it was, and any other extra
                    // type is ignored.
                    networkResponse.extra?.let {
                        when (it.type) {
                            "badge" -> {
                                if (!it.data.isNullOrEmpty()) {
                                    Interfaces.userProvider.badgeList.clear()
                                    Interfaces.userProvider.badgeList.addAll(it.data!!)
                                    Interfaces.userProvider.refreshBadges()
                                }
                            }
                        }
                    }
                    // A non-null data field goes through toJson and back into fromJson with a
                    // TypeToken for Any, which turns it into a generic object. The message and
                    // code are captured first so that a failure in this step reports them.
                    if (networkResponse.data != null) {
                        responseMsg = networkResponse.msg ?: ""
                        responseCode = networkResponse.code ?: ""
                        val type = object : TypeToken<Any>() {}.type
                        val dataObj: Any = gson.fromJson(gson.toJson(networkResponse.data), type)
                        // With parseDataAsString set, the raw text is parsed again to get "data"
                        // as a string. An object or array is serialized back to JSON text, a
                        // primitive gives its string form (the number 42 becomes "42"), and a JSON
                        // null gives "".
                        if (mParseDataAsString) {
                            val jsonObject = JsonParser.parseString(jsonString).asJsonObject
                            val dataElement = jsonObject.get("data")
                            val dataString = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                            val resp = NetWorkResponse<Any>(
                                code = networkResponse.code ?: "-1000",
                                msg = networkResponse.msg ?: "",
                                data = dataObj,
                                stringData = dataString,
                                status = NetWorkStatus.Success,
                                serverDate = networkResponse.serverDate
                            ).also {
                                if (it.isSuccess()) {
                                    viewModel.planStatus.intValue = status.value
                                    showShortAppText(getString(Res.R.string.e0))
                                    if (status == PlanStatus.Delete) {
                                        ZNavigator.navigate("home")
                                    }
                                } else {
                                    var errorMsg = it.msg ?: ""
                                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                    showShortAppText(errorMsg)
                                }
                            }
                        } else {
                            val resp = NetWorkResponse<Any>(
                                code = networkResponse.code ?: "-1000",
                                msg = networkResponse.msg ?: "",
                                data = dataObj,
                                status = NetWorkStatus.Success,
                                serverDate = networkResponse.serverDate
                            ).also {
                                if (it.isSuccess()) {
                                    viewModel.planStatus.intValue = status.value
                                    showShortAppText(getString(Res.R.string.e0))
                                    if (status == PlanStatus.Delete) {
                                        ZNavigator.navigate("home")
                                    }
                                } else {
                                    var errorMsg = it.msg ?: ""
                                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                    showShortAppText(errorMsg)
                                }
                            }
                        }
                    } else {
                        // A response without data is still wrapped as Success with null data, so
                        // the server's code and message drive the isSuccess check on their own.
                        val resp = NetWorkResponse<Any>(
                            code = networkResponse.code ?: "-1000",
                            msg = networkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Success,
                            serverDate = networkResponse.serverDate
                        ).also {
                            if (it.isSuccess()) {
                                viewModel.planStatus.intValue = status.value
                                showShortAppText(getString(Res.R.string.e0))
                                if (status == PlanStatus.Delete) {
                                    ZNavigator.navigate("home")
                                }
                            } else {
                                var errorMsg = it.msg ?: ""
                                if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                                showShortAppText(errorMsg)
                            }
                        }
                    }
                    viewModel.isLoading.value = false
                    return
                } catch (e: Exception) {
                    // Only the exception message is logged; the error the user sees comes from the
                    // response built below.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    val resp = NetWorkResponse<Any>(
                        if (responseCode.isEmpty()) "-1001" else responseCode,
                        if (responseMsg.isEmpty()) getString(R.string.a) else responseMsg,
                        status = NetWorkStatus.Failure
                    ).also {
                        if (it.isSuccess()) {
                            viewModel.planStatus.intValue = status.value
                            showShortAppText(getString(Res.R.string.e0))
                            if (status != PlanStatus.Delete) {
                                viewModel.isLoading.value = false
                                return
                            }
                        } else {
                            var errorMsg = it.msg ?: ""
                            if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                            showShortAppText(errorMsg)
                            viewModel.isLoading.value = false
                            return
                        }
                    }
                }
            } else {
                // An HTTP success with a null body is reported with code "-1000" and the
                // R.string.a message.
                val resp = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString(R.string.a),
                    status = NetWorkStatus.Failure
                ).also {
                    if (it.isSuccess()) {
                        viewModel.planStatus.intValue = status.value
                        showShortAppText(getString(Res.R.string.e0))
                        if (status != PlanStatus.Delete) {
                            viewModel.isLoading.value = false
                            return
                        }
                    } else {
                        var errorMsg = it.msg ?: ""
                        if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                        showShortAppText(errorMsg)
                        viewModel.isLoading.value = false
                        return
                    }
                }
            }
        } else {
            // A non-2xx reply uses the HTTP status as its code; a 404, for example, gives code
            // "404" with the response message.
            val resp = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            ).also {
                if (it.isSuccess()) {
                    viewModel.planStatus.intValue = status.value
                    showShortAppText(getString(Res.R.string.e0))
                    if (status != PlanStatus.Delete) {
                        viewModel.isLoading.value = false
                        return
                    }
                } else {
                    var errorMsg = it.msg ?: ""
                    if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                    showShortAppText(errorMsg)
                    viewModel.isLoading.value = false
                    return
                }
            }
        }
        // This line runs only when the catch, null-body or HTTP-error fallback reports success for
        // a Delete, because every other path in onResponse has already returned.
        ZNavigator.navigate("home")
        viewModel.isLoading.value = false
    }

    /**
     * Retrofit calls this when the request produced no HTTP response. Unlike the onResponse
     * fallbacks, a successful Delete navigates inside the block, and loading is cleared afterwards
     * in every case.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls?.remove(tag)
        val resp = NetWorkResponse<Any>(
            code = "-1000",
            msg = getString(R.string.a),
            status = NetWorkStatus.Failure
        ).also {
            if (it.isSuccess()) {
                viewModel.planStatus.intValue = status.value
                showShortAppText(getString(Res.R.string.e0))
                if (status == PlanStatus.Delete) {
                    ZNavigator.navigate("home")
                }
            } else {
                var errorMsg = it.msg ?: ""
                if (errorMsg.isEmpty()) errorMsg = getString(Res.R.string.fe)
                showShortAppText(errorMsg)
            }
        }
        viewModel.isLoading.value = false
    }
}
