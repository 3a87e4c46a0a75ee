/*
 * Handles the reply to the plan suggestion request that loadPlanSuggestion enqueues. Every path
 * first removes the call stored under the tag, then builds a NetWorkResponse for the outcome. Each
 * path clears the model's loading flag and branches on that response's isSuccess. On success it
 * shows save_success, then pops back if the model was opened with isUpdate, or otherwise leaves
 * modify mode and reloads the detail with the loading flag. On failure it shows the message, or
 * save_failed when the message is empty. The auth codes 1001, 103, 105 and 2007 also trigger
 * reLogin or clear the user info, and a badge extra replaces the stored medals.
 */
package com.drarevik.shm.parent.plan.special

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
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
import java.lang.reflect.Type

/**
 * loadPlanSuggestion passes true and false here, so reLogin may run on the auth codes, and the raw
 * data element is not turned into an errors text.
 */
class UpdatePlanCallback(
    private val tag: String,
    private val showProgress: Boolean,
    private val showLoading: Boolean,
    private val model: ReviewPlanDetailViewModel,
) : Callback<ResponseBody> {

    /**
     * Used for transport failures: the response is built with code -1000, network_error and
     * Failure status.
     */
    private fun finishWithFailure() {
        val response = NetWorkResponse(
            "-1000",
            getString(R.string.network_error),
            null,
            null,
            null,
            null,
            NetWorkStatus.Failure,
            null
        )
        model.loadingState.value = false
        if (response.isSuccess) {
            showShortAppText(getString(Res.R.string.save_success))
            if (model.isUpdate) {
                ZNavigator.popBackStack()
            } else {
                model.updateState.value = false
                model.refreshDetail(true)
            }
            return
        }
        showShortAppText(response.msg.ifEmpty { getString(Res.R.string.save_failed) })
    }

    private fun clearAfterCancel() {
        // Run first on every path, so a finished call does not stay in the call map.
        RetrofitUtil.callMap?.remove(tag)
    }

    override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
        clearAfterCancel()
        finishWithFailure()
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        clearAfterCancel()
        // For a non-2xx reply, the HTTP status becomes the code and the HTTP message becomes the
        // text shown.
        if (!response.isSuccessful) {
            val response = NetWorkResponse(
                response.code().toString(),
                response.message() ?: "",
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null)
            model.loadingState.value = false
            if (response.isSuccess) {
                showShortAppText(getString(Res.R.string.save_success))
                if (model.isUpdate) {
                    ZNavigator.popBackStack()
                } else {
                    model.updateState.value = false
                    model.refreshDetail(true)
                }
                return
            }
            showShortAppText(response.msg.ifEmpty { getString(Res.R.string.save_failed) })
            return
        }

        val responseBody = response.body()
        // A 2xx reply with no body is reported like a transport failure, with -1000 and
        // network_error.
        if (responseBody == null) {
            val response = NetWorkResponse(
                "-1000",
                getString(R.string.network_error),
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null)
            model.loadingState.value = false
            if (response.isSuccess) {
                showShortAppText(getString(Res.R.string.save_success))
                if (model.isUpdate) {
                    ZNavigator.popBackStack()
                } else {
                    model.updateState.value = false
                    model.refreshDetail(true)
                }
                return
            }
            showShortAppText(response.msg.ifEmpty { getString(Res.R.string.save_failed) })
            return
        }
        // Filled once the response carries data, used for the failure reported on a parse error
        var errorMsg = ""
        // Stays empty until the data branch fills it, so a parse error before that point is
        // reported as -1001.
        var errorCode = ""
        try {
            // The body can be read only once. The same string is parsed again below when
            // handleResponse is true.
            val string = responseBody.string()

            // The two flags get new names here: showProgress decides whether reLogin runs on auth
            // codes, and showLoading decides whether the data element is converted into errors.
            val apiUrl = tag
            val authExpire = showProgress
            val handleResponse = showLoading

            val gson = Gson()
            val response = gson.fromJson(string, NetWorkResponse::class.java)
            // The server date is stored from every parsed reply before any code check.
            ServerDateStore.setServerDate(response.serverDate)

            Logger.error("-----", "---tag:::$apiUrl---code::::${response.code}")

            if (response.code == "1001") {
                // For 1001, reLogin runs before the failure is reported. For 103 and 105 the order
                // is reversed.
                if (authExpire) {
                    Interfaces.iUserProvider.reLogin()
                }

                model.loadingState.value = false
                val response = NetWorkResponse(
                    response.code,
                    response.msg ?: "",
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure,
                    response.serverDate
                )
                if (response.isSuccess) {
                    showShortAppText(getString(Res.R.string.save_success))
                    if (model.isUpdate) {
                        ZNavigator.popBackStack()
                    } else {
                        model.updateState.value = false
                        model.refreshDetail(true)
                    }
                } else {
                    showShortAppText(
                        response.msg.ifEmpty { getString(Res.R.string.save_failed) })
                }
                return
            } else if ((response.code == "103"
                        || response.code == "105") && apiUrl != "api/app/v1/user/signIn"
            ) {
                // Codes 103 and 105 are handled here for every path except the sign-in path, so
                // the suggestion path always qualifies.
                model.loadingState.value = false
                val response = NetWorkResponse(
                    response.code,
                    response.msg ?: "",
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure,
                    response.serverDate
                )
                if (response.isSuccess) {
                    showShortAppText(getString(Res.R.string.save_success))
                    if (model.isUpdate) {
                        ZNavigator.popBackStack()
                    } else {
                        model.updateState.value = false
                        model.refreshDetail(true)
                    }
                } else {
                    showShortAppText(
                        response.msg.ifEmpty { getString(Res.R.string.save_failed) })
                }

                if (authExpire) {
                    Interfaces.iUserProvider.reLogin()
                }
                return
            } else if (response.code == "2007") {
                // The user info is cleared before the result is reported, and the code is set to
                // "2007" in the response.
                Interfaces.iUserProvider.clearUserInfo()

                model.loadingState.value = false
                val response = NetWorkResponse(
                    "2007",
                    response.msg ?: "",
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure,
                    response.serverDate
                )
                if (response.isSuccess) {
                    showShortAppText(getString(Res.R.string.save_success))
                    if (model.isUpdate) {
                        ZNavigator.popBackStack()
                    } else {
                        model.updateState.value = false
                        model.refreshDetail(true)
                    }
                } else {
                    showShortAppText(
                        response.msg.ifEmpty { getString(Res.R.string.save_failed) })
                }

                return
            }

            // Only a badge extra with a non-empty list replaces the stored medals and saves them.
            // Processing then carries on with the data checks.
            val medalList = response.extra?.takeIf { it.type == "badge" }?.data
            if (medalList?.isNotEmpty() == true) {
                Interfaces.iUserProvider.getMedalList().clear()
                Interfaces.iUserProvider.getMedalList()
                    .addAll(medalList)
                Interfaces.iUserProvider.saveMedals()
            }
            if (response.data == null) {
                // 无数据时仍视为成功
                val networkResponse = NetWorkResponse(
                    response.code ?: "-1000",
                    response.msg ?: "",
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Success,
                    response.serverDate
                )
                model.loadingState.value = false
                if (networkResponse.isSuccess) {
                    showShortAppText(getString(Res.R.string.save_success))
                    if (model.isUpdate) {
                        ZNavigator.popBackStack()
                    } else {
                        model.updateState.value = false
                        model.refreshDetail(true)
                    }
                } else {
                    showShortAppText(
                        networkResponse.msg.ifEmpty { getString(Res.R.string.save_failed) })
                }
            } else {
                // Recorded before the conversion below, which may throw, so the catch can report
                // the server's code and message instead of the defaults.
                errorMsg = response.msg
                errorCode = response.code
                // The data is round-tripped through JSON into a plain Any tree before it goes into
                // the response.
                val collectionType: Type = object : TypeToken<Any>() {}.type
                val data = gson.fromJson<Any>(gson.toJson(response.data), collectionType)!!
                val responseMsg = response.msg ?: ""

                // The data element is turned into errors text: objects and arrays become JSON
                // text, primitives become their string (data 5 gives "5"), and JSON null becomes
                // an empty string.
                if (handleResponse) {
                    val dataElement = JsonParser.parseString(string)
                        .asJsonObject["data"]
                    val errors: String = when {
                        dataElement.isJsonObject -> {
                            val jsonObject = dataElement.asJsonObject
                            Gson().toJson(jsonObject)
                        }

                        dataElement.isJsonArray -> {
                            val array = dataElement.asJsonArray
                            Gson().toJson(array)
                        }

                        dataElement.isJsonPrimitive -> {
                            dataElement.asString
                        }

                        dataElement.isJsonNull -> ""

                        else -> ""
                    }
                    val networkResponse = NetWorkResponse(
                        response.code ?: "-1000",
                        responseMsg,
                        data,
                        null,
                        null,
                        errors,
                        NetWorkStatus.Success,
                        response.serverDate
                    )
                    model.loadingState.value = false
                    if (networkResponse.isSuccess) {
                        showShortAppText(getString(Res.R.string.save_success))
                        if (model.isUpdate) {
                            ZNavigator.popBackStack()
                        } else {
                            model.updateState.value = false
                            model.refreshDetail(true)
                        }
                    } else {
                        showShortAppText(
                            networkResponse.msg.ifEmpty { getString(Res.R.string.save_failed) })
                    }
                } else {
                    // Same outcome as the branch above, but with no errors text attached.
                    val networkResponse = NetWorkResponse(
                        response.code ?: "-1000",
                        responseMsg,
                        data,
                        null,
                        null,
                        null,
                        NetWorkStatus.Success,
                        response.serverDate
                    )
                    model.loadingState.value = false
                    if (networkResponse.isSuccess) {
                        showShortAppText(getString(Res.R.string.save_success))
                        if (model.isUpdate) {
                            ZNavigator.popBackStack()
                        } else {
                            model.updateState.value = false
                            model.refreshDetail(true)
                        }
                    } else {
                        showShortAppText(
                            networkResponse.msg.ifEmpty { getString(Res.R.string.save_failed) })
                    }
                }
            }
        } catch (exception: Exception) {
            Logger.error("RetrofitUtil", exception.message ?: "")
            // The code falls back to -1001 and the message to network_error only when nothing was
            // recorded before the exception. For example, a failure while reading the body gives
            // -1001 and network_error.
            val networkResponse = NetWorkResponse(
                errorCode.ifEmpty { "-1001" },
                errorMsg.ifEmpty { getString(R.string.network_error) },
                null,
                null,
                null,
                null,
                NetWorkStatus.Failure,
                null
            )
            model.loadingState.value = false
            if (networkResponse.isSuccess) {
                showShortAppText(getString(Res.R.string.save_success))
                if (model.isUpdate) {
                    ZNavigator.popBackStack()
                } else {
                    model.updateState.value = false
                    model.refreshDetail(true)
                }
            } else {
                showShortAppText(
                    networkResponse.msg.ifEmpty { getString(Res.R.string.save_failed) })
            }
        }
    }

}
