/*
 * Handles the reply to a textbook or progress change request for EditProgressVM. It turns the
 * Retrofit result into a NetWorkResponse and hands it to finish, which either refreshes the view
 * model or shows a snackbar. Both onFailure and onResponse drop requestKey from RetrofitUtil's
 * call map first, then classify the outcome: transport error, HTTP error, missing body,
 * intercepted server code, or a parsed reply. On success, applyOnSuccess starts a coroutine
 * refresh on the vm's viewModelScope and resets the vm's dirty flag or original selection,
 * depending on the constructor flags.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * clearUser decides whether codes 1001, 103 and 105 log the user out. useRawData decides whether
 * the raw JSON of "data" is kept. clearChineseDirty picks which vm state is reset on success.
 */
internal class ChangeTextbookCallback(
    private val requestKey: String,
    private val clearUser: Boolean,
    private val useRawData: Boolean,
    private val vm: EditProgressVM,
    private val clearChineseDirty: Boolean,
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(requestKey)
        // A transport failure becomes code "-1000" with the generic network error text, so finish
        // shows that text as a snackbar.
        finish(NetWorkResponse<Any>(code = "-1000", msg = getString2(R.string.network_error), status = NetWorkStatus.Failure))
        return
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // The key is removed before any parsing, so the entry is gone even if handling later
        // throws.
        RetrofitUtil.getCallMap()?.remove(requestKey)
        // A non-2xx reply carries the HTTP status as its code string, for example 500 becomes
        // "500", with the status message or an empty string.
        if (!response.isSuccessful) {
            finish(
                NetWorkResponse<Any>(
                    code = response.code().toString(),
                    msg = response.message() ?: "",
                    status = NetWorkStatus.Failure,
                )
            )
            return
        }

        val responseBody = response.body()
        // A successful reply without a body is reported exactly like a transport failure.
        if (responseBody == null) {
            finish(NetWorkResponse<Any>(code = "-1000", msg = getString2(R.string.network_error), status = NetWorkStatus.Failure))
            return
        }

        // These stay empty until the data branch assigns them, so an exception thrown earlier, for
        // example by fromJson, ends in code "-1001" and the generic message.
        var msg = ""
        var code = ""
        try {
            val rawBody = responseBody.string()
            val gson = Gson()
            val netWorkResponse = gson.fromJson(rawBody, NetWorkResponse::class.java)
            // The server date is stored before any code checks, so replies with intercepted error
            // codes still update it.
            ServerDateStore.setServerDate(netWorkResponse.serverDate)
            Logger.error("-----", "---tag:::$requestKey---code::::${netWorkResponse.code}")

            // Only the codes below stop processing early; any other code falls through to the
            // badge and data handling and ends with Success status.
            when (netWorkResponse.code) {
                "1001" -> {
                    if (clearUser) {
                        Interfaces.getUserProvider().logout()
                    }
                    finish(
                        NetWorkResponse<Any>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            serverDate = netWorkResponse.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                    )
                    return
                }

                "103", "105" -> {
                    // For the signIn key, 103 and 105 are not intercepted and fall through to
                    // normal handling. Here finish runs before logout, the reverse of the 1001
                    // branch.
                    if (requestKey != "api/app/v1/user/signIn") {
                        finish(
                            NetWorkResponse<Any>(
                                code = netWorkResponse.code,
                                msg = netWorkResponse.msg ?: "",
                                serverDate = netWorkResponse.serverDate,
                                status = NetWorkStatus.Failure,
                            )
                        )
                        if (clearUser) {
                            Interfaces.getUserProvider().logout()
                        }
                        return
                    }
                }

                "2007" -> {
                    // Notifies the user provider first, then reports a failure whose code is fixed
                    // to "2007".
                    Interfaces.getUserProvider().onServerCode2007()
                    finish(
                        NetWorkResponse<Any>(
                            code = "2007",
                            msg = netWorkResponse.msg ?: "",
                            serverDate = netWorkResponse.serverDate,
                            status = NetWorkStatus.Failure,
                        )
                    )
                    return
                }
            }

            val extra = netWorkResponse.extra
            // A badge extra replaces the medal list wholesale by clearing it and then adding the
            // new items. A null or empty list leaves the existing medals and listeners untouched.
            if (extra?.type == "badge") {
                val badgeData = extra.data
                if (!badgeData.isNullOrEmpty()) {
                    val userProvider = Interfaces.getUserProvider()
                    userProvider.getMedalList().clear()
                    userProvider.getMedalList().addAll(extra.data!!)
                    userProvider.onMedalsUpdated()
                }
            }

            val data = netWorkResponse.data
            if (data != null) {
                msg = netWorkResponse.msg
                code = netWorkResponse.code
                // Re-serializing data and reading it back as Any makes Gson produce its generic
                // maps, lists and primitives instead of the original object.
                val dataType = object : TypeToken<Any>() {}.type
                val formatData: Any = gson.fromJson<Any>(gson.toJson(data), dataType)!!
                var oldData: String? = null
                if (useRawData) {
                    // Keep the raw "data" field as a JSON string next to the parsed value
                    val jsonObject = JsonParser.parseString(rawBody).asJsonObject
                    val oldDataToken = jsonObject.get("data")
                    // Objects and arrays are re-serialized, and a primitive becomes its string
                    // form, so the number 5 gives "5". A JSON null falls to the else case and
                    // gives an empty string.
                    oldData = when {
                        oldDataToken.isJsonObject -> Gson().toJson(oldDataToken.asJsonObject)
                        oldDataToken.isJsonArray -> Gson().toJson(oldDataToken.asJsonArray)
                        oldDataToken.isJsonPrimitive -> oldDataToken.asString
                        else -> ""
                    }
                }
                finish(
                    NetWorkResponse<Any>(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        data = formatData,
                        rawData = oldData,
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Success,
                    )
                )
            } else {
                finish(
                    NetWorkResponse<Any>(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Success,
                    )
                )
            }
        } catch (error: Exception) {
            Logger.error("RetrofitUtil", error.message ?: "")
            // Falls back to "-1001" only while code is still empty, that is, when the failure
            // happened before the data branch.
            val errorCode = code.ifEmpty { "-1001" }
            val errorMsg = msg.ifEmpty { getString2(R.string.network_error) }
            finish(
                NetWorkResponse<Any>(
                    code = errorCode,
                    msg = errorMsg,
                    status = NetWorkStatus.Failure,
                )
            )
        }
    }

    /**
     * A success runs applyOnSuccess. A failure shows a snackbar only when its message is
     * non-empty, and otherwise nothing visible happens.
     */
    private fun finish(response: NetWorkResponse<*>) {
        Logger.error(
            "EditProgressTrace",
            "reset response success=${response.isSuccess()} msg=${response.msg}"
        )
        when {
            response.isSuccess() -> {
                applyOnSuccess()
            }

            response.msg.isNotEmpty() -> {
                launchSnack(response)
            }
        }
    }

    private fun applyOnSuccess() {
        // This only launches a coroutine, so the fields below are set without waiting for the
        // refresh to complete.
        launchRefresh()
        if (clearChineseDirty) {
            vm.chineseDirty.value = false
        } else {
            // Records the current selection as the original textbook and unit; this happens only
            // when clearChineseDirty is false.
            vm.originalTextbookId = vm.selectedTextbookId.value
            vm.originalUnit = vm.selectedUnit.value
        }
    }

    private fun launchRefresh() {
        vm.viewModelScope.launch {
            // The non-math path refetches common progress for kidId and then the lesson lists. The
            // math path first copies the selected textbook into mathTextbookId and refreshes
            // groups only when the math progress refresh returns true.
            if (vm.currentCategory != CategoryType.MATH) {
                vm.fetchCommonProgressFromVm(vm.kidId, showLoading = true)
                vm.refreshLessonListsFromVm()
            } else {
                vm.mathTextbookId.value = vm.selectedTextbookId.value
                Logger.error(
                    "EditProgressTrace",
                    "reset success preset local mathTextbookId=${vm.mathTextbookId.value} before refresh"
                )
                if (vm.refreshMathProgressFromVm(showLoading = true)) {
                    vm.refreshGroupsFromVm()
                }
            }
            // The success toast follows either branch, whatever the math refresh returned.
            showShortAppText(getString2(Res.R.string.change_success))
        }
    }

    /**
     * The snackbar is shown from a coroutine in the vm's viewModelScope, so it is tied to that
     * scope's lifetime.
     */
    private fun launchSnack(response: NetWorkResponse<*>) {
        vm.viewModelScope.launch {
            showSnackBar(response.msg)
        }
    }
}
