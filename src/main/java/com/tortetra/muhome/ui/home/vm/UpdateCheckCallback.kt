/*
 * Handles the update-check response for MainPageViewModel. It removes the call from RetrofitUtil's
 * pending map, turns each outcome into a NetWorkResponse of AppUpdateBean and passes that to
 * applyUpdate. Server codes 1001, 103, 105 and 2007 go to the user provider's login or account
 * handlers and are then treated as failures. A badge extra refills the shared medal list. Only a
 * successful response carrying data writes the check_update preference and may raise the update
 * popup, and every path ends with versionChecked set to true.
 */
package com.tortetra.muhome.ui.home.vm

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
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
 * hideLoading decides whether codes 1001, 103 and 105 call onLoginInvalid; extractData decides
 * whether the raw data JSON is also kept as text.
 */
class UpdateCheckCallback(
    private val url: String,
    private val hideLoading: Boolean,
    private val extractData: Boolean,
    private val viewModel: MainPageViewModel
) : Callback<ResponseBody> {
    /**
     * A transport failure becomes code -1000 with the network error text. applyUpdate ignores it
     * because its status is Failure, so the preference is not written and a later checkVersion
     * queries again.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls().remove(url)
        applyUpdate(
            NetWorkResponse<AppUpdateBean>(
                code = "-1000",
                msg = getString2(R.string.network_error),
                status = NetWorkStatus.Failure
            )
        )
        viewModel.versionChecked.value = true
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.pendingCalls().remove(url)
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) {
                var msg = ""
                var code = ""
                try {
                    // The body stream is read once here; everything below parses this string.
                    val json = body.string()
                    val readUrl = url
                    val readHideLoading = hideLoading
                    val readExtractData = extractData
                    val gson = Gson()
                    // The envelope is parsed with the raw class, so data comes back as Gson's
                    // generic maps and lists rather than an AppUpdateBean.
                    val result = gson.fromJson<NetWorkResponse<*>>(json, NetWorkResponse::class.java)
                    ServerDateStore.setServerDate(result.serverDate)
                    Logger.error("-----", "---tag:::$readUrl---code::::${result.code}")

                    // Code 1001 calls onLoginInvalid only when hideLoading is true. Either way it
                    // is reported as a failure, so check_update is left as it was.
                    if (result.code == "1001") {
                        if (readHideLoading) {
                            Interfaces.getUserProvider().onLoginInvalid()
                        }
                        applyUpdate(
                            NetWorkResponse<AppUpdateBean>(
                                code = result.code ?: "-1000",
                                msg = result.msg ?: "",
                                data = null,
                                serverDate = result.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        )
                        viewModel.versionChecked.value = true
                        return
                    }

                    // With the update-check URL passed in by MainPageViewModel, this reduces to
                    // the code test, since that URL never equals the sign-in path.
                    if ((result.code == "103" || result.code == "105")
                        && readUrl != "api/app/v1/user/signIn"
                    ) {
                        applyUpdate(
                            NetWorkResponse<AppUpdateBean>(
                                code = result.code ?: "-1000",
                                msg = result.msg ?: "",
                                data = null,
                                serverDate = result.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        )
                        viewModel.versionChecked.value = true
                        if (readHideLoading) {
                            Interfaces.getUserProvider().onLoginInvalid()
                        }
                        return
                    }

                    // 2007 calls onAccountError unconditionally before reporting failure.
                    if (result.code == "2007") {
                        Interfaces.getUserProvider().onAccountError()
                        applyUpdate(
                            NetWorkResponse<AppUpdateBean>(
                                code = "2007",
                                msg = result.msg ?: "",
                                data = null,
                                serverDate = result.serverDate,
                                status = NetWorkStatus.Failure
                            )
                        )
                        viewModel.versionChecked.value = true
                        return
                    }

                    // A badge extra replaces the provider's medal list in place with clear then
                    // addAll, then calls onMedalsReceived. A null or empty list leaves the old
                    // medals. This runs before the data check, so it happens even when data is
                    // null.
                    if (result.extra != null && result.extra!!.type == "badge") {
                        val data = result.extra!!.data
                        if (data != null && data.isNotEmpty()) {
                            Interfaces.getUserProvider().getMedalList().clear()
                            Interfaces.getUserProvider().getMedalList()
                                .addAll(result.extra!!.data!!)
                            Interfaces.getUserProvider().onMedalsReceived()
                        }
                    }

                    if (result.data != null) {
                        // msg and code are captured before the conversion, so if it throws, the
                        // catch reports the server's code and message instead of -1001.
                        msg = result.msg ?: ""
                        code = result.code ?: ""
                        val dataToken = AppUpdateBeanTypeToken().type
                        // The generic tree is written back to JSON and read again with the type
                        // token to get a real AppUpdateBean.
                        val data = gson.fromJson<AppUpdateBean>(gson.toJson(result.data), dataToken)!!
                        if (readExtractData) {
                            // The data field is also kept as raw text: objects and arrays are
                            // re-serialized, a primitive gives its string form and JSON null gives
                            // an empty string. For example, {"data":5} gives "5".
                            val jsonElement = JsonParser.parseString(json).asJsonObject.get("data")
                            val extractedData = when {
                                jsonElement.isJsonObject -> Gson().toJson(jsonElement.asJsonObject)
                                jsonElement.isJsonArray -> Gson().toJson(jsonElement.asJsonArray)
                                jsonElement.isJsonPrimitive -> jsonElement.asString
                                jsonElement.isJsonNull -> ""
                                else -> ""
                            }
                            applyUpdate(
                                NetWorkResponse<AppUpdateBean>(
                                    code = result.code ?: "-1000",
                                    msg = result.msg ?: "",
                                    data = data,
                                    rawData = extractedData,
                                    serverDate = result.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            )
                            viewModel.versionChecked.value = true
                            return
                        }
                        applyUpdate(
                            NetWorkResponse<AppUpdateBean>(
                                code = result.code ?: "-1000",
                                msg = result.msg ?: "",
                                data = data,
                                serverDate = result.serverDate,
                                status = NetWorkStatus.Success
                            )
                        )
                        viewModel.versionChecked.value = true
                        return
                    }
                    // Success with no data: applyUpdate does nothing, so check_update stays true
                    // and the next check queries again.
                    applyUpdate(
                        NetWorkResponse<AppUpdateBean>(
                            code = result.code ?: "-1000",
                            msg = result.msg ?: "",
                            data = null,
                            serverDate = result.serverDate,
                            status = NetWorkStatus.Success
                        )
                    )
                    viewModel.versionChecked.value = true
                    return
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    applyUpdate(
                        NetWorkResponse<AppUpdateBean>(
                            code = code.ifEmpty { "-1001" },
                            msg = msg.ifEmpty { getString2(R.string.network_error) },
                            status = NetWorkStatus.Failure
                        )
                    )
                }
            } else {
                applyUpdate(
                    NetWorkResponse<AppUpdateBean>(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                )
            }
        } else {
            applyUpdate(
                NetWorkResponse<AppUpdateBean>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure
                )
            )
        }
        // Reached by the null-body, non-2xx and exception paths; the other branches set the flag
        // themselves before returning.
        viewModel.versionChecked.value = true
    }

    /**
     * A successful response with data stores check_update as false even when no update exists, so
     * later checks skip the server. The popup fields are filled only when hasUpdate and homePopup
     * are both true. updatePopupVisible is set last, after the fields it shows. A null
     * updateRequired counts as optional.
     */
    private fun applyUpdate(response: NetWorkResponse<*>) {
        if (response.isSuccess && response.data != null) {
            SharedPrefUtils.commitBoolean("check_update", false)
            val bean = response.data as AppUpdateBean
            if (bean.hasUpdate == true && bean.homePopup == true) {
                viewModel.downloadUrl = bean.downloadUrl
                viewModel.updateRequired = bean.updateRequired == true
                viewModel.updateMessage = bean.updateMessage
                viewModel.updatePopupVisible.value = true
            }
        }
    }
}
