/*
 * Retrofit callback that turns the reply to a request at path into LoginViewModel state. Both
 * onResponse and onFailure first drop path from RetrofitUtil.callMap and wrap the outcome in a
 * NetWorkResponse. They then run one finishing sequence: clear the sending and loading flags; on
 * isSuccess, show the send-code message, set captchaErrorShown and call retryCaptchaOf and
 * startCountdownOf; otherwise call retryCaptchaOf, clear captchaErrorShown and either raise the
 * dialog or show a failure toast. A 2xx body is read once, its server date stored, some codes
 * routed to the user provider and badge medals refreshed before data becomes a BaseBean.
 */
package com.tortetra.biz.user.ui.login.vm

import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.base.model.BaseBean
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil

import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * path is both the callMap key and the value compared with the sign-in endpoint. refreshUser
 * decides whether codes 1001, 103 and 105 call onAuthError, while 2007 calls onAccountStatusError
 * regardless. parseData decides whether the data node is also kept as raw text in rawData.
 */
internal class SendCodeCallback(
    private val path: String,
    private val refreshUser: Boolean,
    private val parseData: Boolean,
    private val viewModel: LoginViewModel,
) : Callback<ResponseBody?> {

    /**
     * Every branch inside the isSuccessful block returns, so the code after it runs only for
     * non-2xx statuses. Within that block, a null body, a parsed body and a thrown exception each
     * build their own NetWorkResponse.
     */
    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        // Removal happens before any parsing, so the entry under path is gone on every outcome of
        // this response, including exceptions later on.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap?.remove(path)
        }
        if (response.isSuccessful) {
            val baseBody = response.body()
            if (baseBody == null) {
                // An empty 2xx body is treated like a network failure, using code -1000 and the
                // network_error string from the network module's resources.
                val codeReq = NetWorkResponse<String>(
                    "-1000", getString2(R.string.network_error), network = NetWorkStatus.Failure
                )
                // The sending and loading flags are cleared before the outcome is decided, so
                // either branch below leaves the screen unblocked.
                viewModel.getSendingCodeOf().value = false
                viewModel.loading.value = false
                if (codeReq.isSuccess()) {
                    // Runs on viewModelScope, so it's cancelled with the view model, and the flag
                    // and countdown updates below don't wait for it.
                    viewModel.viewModelScope.launch { showSendCodeMessage() }
                    viewModel.captchaErrorShown.value = true
                    LoginViewModel.retryCaptchaOf(viewModel)
                    LoginViewModel.startCountdownOf(viewModel)
                    return
                }
                LoginViewModel.retryCaptchaOf(viewModel)
                viewModel.captchaErrorShown.value = false
                // The dialog replaces the toast only when bindModeState is true and the code is
                // exactly 1014. Any other failing code, such as -1000 here, falls through to the
                // send_code_failed toast.
                if (viewModel.bindModeState.value == true && codeReq.code == "1014") {
                    viewModel.dialogShown.value = true
                    return
                }
                showShortAppText(getString2(Res.R.string.send_code_failed))
                return
            } else {
                var msg = ""
                var code = ""
                try {
                    // string() reads the whole body and can be consumed only once, so the text is
                    // kept in bodyJson for the second parse of data further down.
                    val bodyJson = baseBody.string()
                    val logTag = "-----"

                    val gson = Gson()
                    // With the raw NetWorkResponse class, data carries no BaseBean type; it's
                    // converted explicitly later, and only when present.
                    val bean = gson.fromJson(bodyJson, NetWorkResponse::class.java) as NetWorkResponse<*>

                    // Stored for every parsed body, before any code is inspected, so even error
                    // replies update the server date.
                    ServerDateStore.setServerDate(bean.serverDate)
                    Logger.error(logTag, "---tag:::$path---code::::${bean.code}")

                    // Only these three cases return here. Every other code, including 103 or 105
                    // on the sign-in path, continues to the badge and data handling below.
                    when {
                        bean.code == "1001" -> {
                            // With refreshUser false, code 1001 still goes through the finishing
                            // sequence, but the user provider isn't told.
                            if (refreshUser) {
                                Interfaces.userProvider.onAuthError()
                            }
                            val dataReq = NetWorkResponse<String>(
                                bean.code, bean.msg ?: "", null,
                                network = NetWorkStatus.Failure, serverDate = bean.serverDate
                            )
                            viewModel.getSendingCodeOf().value = false
                            viewModel.loading.value = false
                            if (dataReq.isSuccess()) {
                                viewModel.viewModelScope.launch { showSendCodeMessage() }
                                viewModel.captchaErrorShown.value = true
                                LoginViewModel.retryCaptchaOf(viewModel)
                                LoginViewModel.startCountdownOf(viewModel)
                                return
                            }
                            LoginViewModel.retryCaptchaOf(viewModel)
                            viewModel.captchaErrorShown.value = false
                            if (viewModel.bindModeState.value == true && dataReq.code == "1014") {
                                viewModel.dialogShown.value = true
                                return
                            }
                            showShortAppText(getString2(Res.R.string.send_code_failed))
                            return
                        }

                        // Auth errors, except on the sign-in request itself
                        (bean.code == "103" || bean.code == "105") && path != "api/app/v1/user/signIn" -> {
                            val dataReq = NetWorkResponse<String>(
                                bean.code, bean.msg ?: "", null,
                                network = NetWorkStatus.Failure, serverDate = bean.serverDate
                            )
                            viewModel.getSendingCodeOf().value = false
                            viewModel.loading.value = false
                            if (dataReq.isSuccess()) {
                                viewModel.viewModelScope.launch { showSendCodeMessage() }
                                viewModel.captchaErrorShown.value = true
                                LoginViewModel.retryCaptchaOf(viewModel)
                                LoginViewModel.startCountdownOf(viewModel)
                            } else {
                                LoginViewModel.retryCaptchaOf(viewModel)
                                viewModel.captchaErrorShown.value = false
                                if (viewModel.bindModeState.value == true && dataReq.code == "1014") {
                                    viewModel.dialogShown.value = true
                                } else {
                                    showShortAppText(getString2(Res.R.string.send_code_failed))
                                }
                            }
                            // Called after the UI updates here, whereas the 1001 case calls
                            // onAuthError before building its response.
                            if (refreshUser) {
                                Interfaces.userProvider.onAuthError()
                            }
                            return
                        }

                        bean.code == "2007" -> {
                            // Runs unconditionally, ignoring refreshUser, and before any view
                            // model state changes.
                            Interfaces.userProvider.onAccountStatusError()
                            val dataReq = NetWorkResponse<String>(
                                "2007", bean.msg ?: "", null,
                                network = NetWorkStatus.Failure, serverDate = bean.serverDate
                            )
                            viewModel.getSendingCodeOf().value = false
                            viewModel.loading.value = false
                            if (dataReq.isSuccess()) {
                                viewModel.viewModelScope.launch { showSendCodeMessage() }
                                viewModel.captchaErrorShown.value = true
                                LoginViewModel.retryCaptchaOf(viewModel)
                                LoginViewModel.startCountdownOf(viewModel)
                                return
                            }
                            LoginViewModel.retryCaptchaOf(viewModel)
                            viewModel.captchaErrorShown.value = false
                            if (viewModel.bindModeState.value == true && dataReq.code == "1014") {
                                viewModel.dialogShown.value = true
                                return
                            }
                            showShortAppText(getString2(Res.R.string.send_code_failed))
                            return
                        }
                    }

                    // Assigned in exactly one of the two branches below, depending on whether data
                    // is present.
                    var req: NetWorkResponse<BaseBean>
                    // A badge extra with non-empty data replaces the provider's medals wholesale
                    // and then notifies; a null or empty list leaves the current medals untouched.
                    // This runs before the data check, so it applies whether or not data is
                    // present.
                    if (bean.extra != null && bean.extra!!.type == "badge") {
                        val dataList = bean.extra!!.data
                        if (!dataList.isNullOrEmpty()) {
                            Interfaces.userProvider.medals().clear()
                            Interfaces.userProvider.medals().addAll(
                                bean.extra!!.data!!
                            )
                            Interfaces.userProvider.onMedalsUpdated()
                        }
                    }

                    if (bean.data != null) {
                        // msg and code are captured before the conversion so the catch block can
                        // report the server's values. For example, if the body has code "42" and
                        // msg "x" and the BaseBean conversion throws, the fallback response
                        // carries "42" and "x" rather than -1001.
                        msg = bean.msg ?: ""
                        code = bean.code ?: ""
                        // Round-trips data through JSON so Gson can rebuild it as a BaseBean via
                        // BaseBeanTypeToken. A null result trips the !! and lands in the catch
                        // block.
                        val base = gson.fromJson<BaseBean>(gson.toJson(bean.data), BaseBeanTypeToken().type)!!
                        // With parseData, the data node is re-read from bodyJson. Objects and
                        // arrays are re-serialized, a primitive becomes its string form (5 becomes
                        // "5"), and JSON null becomes an empty string.
                        val dataJson = if (parseData) {
                            val root = JsonParser.parseString(bodyJson)
                            val dataElement = root.asJsonObject.get("data")
                            when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                        } else null

                        // The two branches differ only in whether rawData is passed; without
                        // parseData it isn't set here.
                        req = if (parseData) {
                            NetWorkResponse(
                                bean.code ?: "-1000",
                                msg,
                                base,
                                rawData = dataJson,
                                network = NetWorkStatus.Success,
                                serverDate = bean.serverDate
                            )
                        } else {
                            NetWorkResponse(
                                bean.code ?: "-1000",
                                msg,
                                base,
                                network = NetWorkStatus.Success,
                                serverDate = bean.serverDate
                            )
                        }
                        viewModel.getSendingCodeOf().value = false
                        viewModel.loading.value = false
                        if (req.isSuccess()) {
                            viewModel.viewModelScope.launch { showSendCodeMessage() }
                            viewModel.captchaErrorShown.value = true
                            LoginViewModel.retryCaptchaOf(viewModel)
                            LoginViewModel.startCountdownOf(viewModel)
                            return
                        }
                        LoginViewModel.retryCaptchaOf(viewModel)
                        viewModel.captchaErrorShown.value = false
                        if (viewModel.bindModeState.value == true && req.code == "1014") {
                            viewModel.dialogShown.value = true
                            return
                        }
                        showShortAppText(getString2(Res.R.string.send_code_failed))
                        return
                    }
                    // Reached only when data is null: the response carries no payload, and the
                    // message falls back to an empty string.
                    req = NetWorkResponse(
                        bean.code ?: "-1000",
                        bean.msg ?: "",
                        null,
                        network = NetWorkStatus.Success,
                        serverDate = bean.serverDate
                    )
                    viewModel.getSendingCodeOf().value = false
                    viewModel.loading.value = false
                    if (req.isSuccess()) {
                        viewModel.viewModelScope.launch { showSendCodeMessage() }
                        viewModel.captchaErrorShown.value = true
                        LoginViewModel.retryCaptchaOf(viewModel)
                        LoginViewModel.startCountdownOf(viewModel)
                        return
                    }
                    LoginViewModel.retryCaptchaOf(viewModel)
                    viewModel.captchaErrorShown.value = false
                    if (viewModel.bindModeState.value == true && req.code == "1014") {
                        viewModel.dialogShown.value = true
                        return
                    }
                    showShortAppText(getString2(Res.R.string.send_code_failed))
                    return
                } catch (e: Exception) {
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // Falls back to -1001 and network_error only when code and msg are still
                    // empty, as when the throw comes before they're captured or the server sent no
                    // code.
                    val req = NetWorkResponse<String>(
                        if (code.isEmpty()) "-1001" else code,
                        if (msg.isEmpty()) getString2(R.string.network_error) else msg,
                        network = NetWorkStatus.Failure
                    )
                    viewModel.getSendingCodeOf().value = false
                    viewModel.loading.value = false
                    if (req.isSuccess()) {
                        viewModel.viewModelScope.launch { showSendCodeMessage() }
                        viewModel.captchaErrorShown.value = true
                        LoginViewModel.retryCaptchaOf(viewModel)
                        LoginViewModel.startCountdownOf(viewModel)
                    } else {
                        LoginViewModel.retryCaptchaOf(viewModel)
                        viewModel.captchaErrorShown.value = false
                        if (viewModel.bindModeState.value == true && req.code == "1014") {
                            viewModel.dialogShown.value = true
                        } else {
                            showShortAppText(getString2(Res.R.string.send_code_failed))
                        }
                    }
                    return
                }
            }
        }
        // The HTTP status and reason phrase become the code and message. A 404 reply yields code
        // "404", and since that isn't 1014, a failing outcome ends in the send_code_failed toast
        // rather than the dialog.
        val req = NetWorkResponse<String>(
            response.code().toString(), response.message() ?: "", network = NetWorkStatus.Failure
        )
        viewModel.getSendingCodeOf().value = false
        viewModel.loading.value = false
        if (req.isSuccess()) {
            viewModel.viewModelScope.launch { showSendCodeMessage() }
            viewModel.captchaErrorShown.value = true
            LoginViewModel.retryCaptchaOf(viewModel)
            LoginViewModel.startCountdownOf(viewModel)
            return
        }
        LoginViewModel.retryCaptchaOf(viewModel)
        viewModel.captchaErrorShown.value = false
        if (viewModel.bindModeState.value == true && req.code == "1014") {
            viewModel.dialogShown.value = true
            return
        }
        showShortAppText(getString2(Res.R.string.send_code_failed))
    }

    /**
     * Handles transport-level failures such as no connection or a cancelled call. The throwable
     * isn't inspected, and every failure is reported as code -1000 with network_error.
     */
    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        // The callMap entry is cleared here too, so a failed call doesn't leave path registered.
        if (RetrofitUtil.callMap != null) {
            RetrofitUtil.callMap?.remove(path)
        }
        val req = NetWorkResponse<String>(
            "-1000", getString2(R.string.network_error), network = NetWorkStatus.Failure
        )
        viewModel.getSendingCodeOf().value = false
        viewModel.loading.value = false
        if (req.isSuccess()) {
            viewModel.viewModelScope.launch { showSendCodeMessage() }
            viewModel.captchaErrorShown.value = true
            LoginViewModel.retryCaptchaOf(viewModel)
            LoginViewModel.startCountdownOf(viewModel)
            return
        }
        LoginViewModel.retryCaptchaOf(viewModel)
        viewModel.captchaErrorShown.value = false
        if (viewModel.bindModeState.value == true && req.code == "1014") {
            viewModel.dialogShown.value = true
            return
        }
        showShortAppText(getString2(Res.R.string.send_code_failed))
    }
}
