/*
 * Handles the Retrofit result of a progress-save request for EditProgressVM and sends every
 * outcome through the same UI update. Both callbacks first remove requestPath from
 * RetrofitUtil.callMap. They then build a NetWorkResponse from the transport error, the HTTP
 * status or the parsed JSON body, and ask its isSuccess. When isSuccess accepts it, the confirm
 * dialog is hidden and getTextbookProgress is relaunched for vm.kidId in viewModelScope; then
 * either the navigator pops back, or the current Chinese, math and English textbook ids and
 * selected ids are copied into the original fields and the leave dialog is hidden. When it does
 * not accept it, only showSaveConfirm is cleared. Server codes 1001, 103, 105 and 2007 also
 * trigger user-provider actions, and a badge extra replaces the earned-medal list.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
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
 * requestPath is both the key removed from RetrofitUtil.callMap and the path compared with the
 * sign-in endpoint. logoutOnError controls logout on codes 1001, 103 and 105. parseRawData adds
 * the raw data JSON string to the response. popOnSuccess chooses popping back over copying the
 * current selections into the original fields after an accepted save.
 */
class SaveProgressCallback(private val requestPath: kotlin.String, private val logoutOnError: kotlin.Boolean, private val parseRawData: kotlin.Boolean, private val vm: EditProgressVM, private val popOnSuccess: kotlin.Boolean) : Callback<ResponseBody> {
    /**
     * A transport failure, where no HTTP response arrived, is reported with code -1000 and the
     * network_error string, and no body is read.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The callMap entry is removed before any branch runs, so none of the return paths below
        // leaves it behind.
        RetrofitUtil.callMap?.remove(this.requestPath)
        // Only the isSuccess result of this wrapped response picks the branch; the same accepted
        // and rejected handling is repeated in every branch of onResponse.
        if (NetWorkResponse<Any>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure).isSuccess()) {
            this.vm.showSaveConfirm.value = false
            // The refresh is launched rather than awaited, so the pop or the copy into the
            // original fields below runs before getTextbookProgress finishes.
            this.vm.viewModelScope.launch {
                vm.getTextbookProgress(vm.kidId)
            }
            // With popOnSuccess the screen is left at once and the original fields keep their
            // previous values.
            if (this.popOnSuccess) {
                ZNavigator.popBackStack()
                return
            }
            // Each clear followed by addAll replaces the contents of the existing original
            // collection with the current selection instead of assigning a new collection.
            this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
            this.vm.originalChineseIds.clear()
            this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
            this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
            this.vm.originalMathIds.clear()
            this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
            this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
            this.vm.originalEnglishIds.clear()
            this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
            this.vm.showLeaveDialog.value = false
            return
        }
        // Reached only when isSuccess rejects the response; the selections, the original fields
        // and the leave dialog are left untouched.
        this.vm.showSaveConfirm.value = false
    }

    /**
     * Three cases follow: a 2xx response with no body, a 2xx response whose body is parsed as
     * NetWorkResponse, and a non-2xx response built from the HTTP status line.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap?.remove(this.requestPath)
        // isSuccessful is true for HTTP status codes 200 through 299.
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A successful status with a null body is handled exactly like a transport failure,
            // with code -1000 and the network_error message.
            if (responseBody == null) {
                if (NetWorkResponse<Any>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure).isSuccess()) {
                    this.vm.showSaveConfirm.value = false
                    this.vm.viewModelScope.launch {
                        vm.getTextbookProgress(vm.kidId)
                    }
                    if (this.popOnSuccess) {
                        ZNavigator.popBackStack()
                        return
                    }
                    this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                    this.vm.originalChineseIds.clear()
                    this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                    this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                    this.vm.originalMathIds.clear()
                    this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                    this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                    this.vm.originalEnglishIds.clear()
                    this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                    this.vm.showLeaveDialog.value = false
                    return
                }
                this.vm.showSaveConfirm.value = false
                return
            }
            // Message and code of a response with data, used as fallback if handling it fails
            var errorMsg = ""
            var errorCode = ""
            try {
                // string() consumes the body stream, which can be read only once, so the text is
                // kept in json and reused below for extracting the raw data.
                val json = responseBody.string()
                val tag = this.requestPath
                val shouldLogout = this.logoutOnError
                val keepRawData = this.parseRawData
                val gson = Gson()
                val bean = gson.fromJson(json, NetWorkResponse::class.java)
                // The server date is stored before any code check, so every parseable response
                // updates it, including 1001, 103, 105 and 2007 responses.
                ServerDateStore.setServerDate(bean.serverDate)
                Logger.error("-----", "---tag:::$tag---code::::${bean.code}")
                // For code 1001, logout runs first when logoutOnError is set, and only then are
                // the server's code and message reported, with a null msg becoming an empty
                // string.
                if (bean.code == "1001") {
                    if (shouldLogout) {
                        Interfaces.getUserProvider().logout()
                    }
                    val code = bean.code
                    val msg = bean.msg
                    // The body's serverDate is passed on here, unlike the transport and HTTP
                    // failure responses, which carry none.
                    if (NetWorkResponse<Any>(code, msg ?: "", null, status = NetWorkStatus.Failure, serverDate = bean.serverDate).isSuccess()) {
                        this.vm.showSaveConfirm.value = false
                        this.vm.viewModelScope.launch {
                            vm.getTextbookProgress(vm.kidId)
                        }
                        if (this.popOnSuccess) {
                            ZNavigator.popBackStack()
                            return
                        }
                        this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                        this.vm.originalChineseIds.clear()
                        this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                        this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                        this.vm.originalMathIds.clear()
                        this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                        this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                        this.vm.originalEnglishIds.clear()
                        this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                        this.vm.showLeaveDialog.value = false
                        return
                    }
                    this.vm.showSaveConfirm.value = false
                    return
                }
                // Codes 103/105 outside the sign-in request: handle the result, then log out if enabled
                if ((bean.code == "103" || bean.code == "105") && tag != "api/app/v1/user/signIn") {
                    val code = bean.code
                    val msg = bean.msg
                    if (NetWorkResponse<Any>(code, msg ?: "", null, status = NetWorkStatus.Failure, serverDate = bean.serverDate).isSuccess()) {
                        this.vm.showSaveConfirm.value = false
                        this.vm.viewModelScope.launch {
                            vm.getTextbookProgress(vm.kidId)
                        }
                        if (this.popOnSuccess) {
                            ZNavigator.popBackStack()
                        } else {
                            this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                            this.vm.originalChineseIds.clear()
                            this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                            this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                            this.vm.originalMathIds.clear()
                            this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                            this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                            this.vm.originalEnglishIds.clear()
                            this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                            this.vm.showLeaveDialog.value = false
                        }
                    } else {
                        this.vm.showSaveConfirm.value = false
                    }
                    // Logout runs after the dialog handling whichever way isSuccess decided,
                    // because neither branch above returns.
                    if (shouldLogout) {
                        Interfaces.getUserProvider().logout()
                    }
                    return
                }
                // Code 2007 calls handleCode2007 before the response is built, regardless of
                // logoutOnError, and the code is passed as the literal 2007.
                if (bean.code == "2007") {
                    Interfaces.getUserProvider().handleCode2007()
                    val msg = bean.msg
                    if (NetWorkResponse<Any>("2007", msg ?: "", null, status = NetWorkStatus.Failure, serverDate = bean.serverDate).isSuccess()) {
                        this.vm.showSaveConfirm.value = false
                        this.vm.viewModelScope.launch {
                            vm.getTextbookProgress(vm.kidId)
                        }
                        if (this.popOnSuccess) {
                            ZNavigator.popBackStack()
                            return
                        }
                        this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                        this.vm.originalChineseIds.clear()
                        this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                        this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                        this.vm.originalMathIds.clear()
                        this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                        this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                        this.vm.originalEnglishIds.clear()
                        this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                        this.vm.showLeaveDialog.value = false
                        return
                    }
                    this.vm.showSaveConfirm.value = false
                    return
                }
                // Medals delivered with the response replace the provider's medal list
                if (bean.extra?.type == "badge") {
                    val medals = bean.extra?.data
                    // A missing or empty medal list leaves the provider's current medals in place;
                    // only a non-empty list clears and refills the earned medals and then calls
                    // onMedalsUpdated.
                    if (!medals.isNullOrEmpty()) {
                        Interfaces.getUserProvider().getEarnedMedals().clear()
                        Interfaces.getUserProvider().getEarnedMedals().addAll(bean.extra?.data!!)
                        Interfaces.getUserProvider().onMedalsUpdated()
                    }
                }
                // Badge handling falls through to here. errorMsg and errorCode are filled only
                // once data is present. A failure while parsing data therefore reports the
                // server's own code and message. A failure earlier, such as malformed JSON at
                // fromJson, reports -1001 and network_error.
                if (bean.data != null) {
                    errorMsg = bean.msg ?: ""
                    errorCode = bean.code ?: ""
                    // data is round-tripped through toJson and fromJson with the Any type token; a
                    // null result makes the non-null assertion throw, which lands in the catch
                    // with the server's code and message.
                    val parsedData = gson.fromJson<Any>(gson.toJson(bean.data), SaveProgressTypeToken().type)!!
                    // Only with parseRawData is the body parsed a second time, as a JSON tree, to
                    // extract the untouched data member.
                    if (keepRawData) {
                        // Keep the raw "data" JSON alongside the parsed value
                        val dataString = JsonParser.parseString(json).asJsonObject.get("data")
                        // Object and array data are re-serialized and a primitive becomes its
                        // plain string, so data 5 gives 5 and data "ok" gives ok without quotes;
                        // JSON null becomes an empty string.
                        val rawDataString = when {
                            dataString.isJsonObject -> Gson().toJson(dataString.asJsonObject)
                            dataString.isJsonArray -> Gson().toJson(dataString.asJsonArray)
                            dataString.isJsonPrimitive -> dataString.asString
                            dataString.isJsonNull -> ""
                            else -> ""
                        }
                        // A missing code defaults to -1000 and a missing msg to an empty string;
                        // status is Success here, unlike the code-specific branches above, and
                        // rawData carries the string built above.
                        val code = bean.code ?: "-1000"
                        val msg = bean.msg ?: ""
                        if (NetWorkResponse<Any>(code, msg, parsedData, rawData = rawDataString, status = NetWorkStatus.Success, serverDate = bean.serverDate).isSuccess()) {
                            this.vm.showSaveConfirm.value = false
                            this.vm.viewModelScope.launch {
                                vm.getTextbookProgress(vm.kidId)
                            }
                            if (this.popOnSuccess) {
                                ZNavigator.popBackStack()
                                return
                            }
                            this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                            this.vm.originalChineseIds.clear()
                            this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                            this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                            this.vm.originalMathIds.clear()
                            this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                            this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                            this.vm.originalEnglishIds.clear()
                            this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                            this.vm.showLeaveDialog.value = false
                            return
                        }
                        this.vm.showSaveConfirm.value = false
                        return
                    }
                    // Without parseRawData the same parsed value is reported, but with no rawData.
                    val code = bean.code ?: "-1000"
                    val msg = bean.msg ?: ""
                    if (NetWorkResponse<Any>(code, msg, parsedData, status = NetWorkStatus.Success, serverDate = bean.serverDate).isSuccess()) {
                        this.vm.showSaveConfirm.value = false
                        this.vm.viewModelScope.launch {
                            vm.getTextbookProgress(vm.kidId)
                        }
                        if (this.popOnSuccess) {
                            ZNavigator.popBackStack()
                            return
                        }
                        this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                        this.vm.originalChineseIds.clear()
                        this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                        this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                        this.vm.originalMathIds.clear()
                        this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                        this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                        this.vm.originalEnglishIds.clear()
                        this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                        this.vm.showLeaveDialog.value = false
                        return
                    }
                    this.vm.showSaveConfirm.value = false
                    return
                }
                // A body without data that passed the code checks is reported with status Success
                // and null data, using the same -1000 and empty-message defaults.
                val code = bean.code ?: "-1000"
                val msg = bean.msg ?: ""
                if (NetWorkResponse<Any>(code, msg, null, status = NetWorkStatus.Success, serverDate = bean.serverDate).isSuccess()) {
                    this.vm.showSaveConfirm.value = false
                    this.vm.viewModelScope.launch {
                        vm.getTextbookProgress(vm.kidId)
                    }
                    if (this.popOnSuccess) {
                        ZNavigator.popBackStack()
                        return
                    }
                    this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                    this.vm.originalChineseIds.clear()
                    this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                    this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                    this.vm.originalMathIds.clear()
                    this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                    this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                    this.vm.originalEnglishIds.clear()
                    this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                    this.vm.showLeaveDialog.value = false
                    return
                }
                this.vm.showSaveConfirm.value = false
                return
            } catch (e: Exception) {
                // Any exception thrown in the parsing block ends here, including from string(),
                // fromJson or JsonParser; a null exception message is logged as an empty string.
                var errorText = e.message
                if (errorText == null) {
                    errorText = ""
                }
                Logger.error("RetrofitUtil", errorText)
                // The two fallbacks apply separately: a server code with an empty message keeps
                // that code but takes the network_error text, while both empty give -1001 and
                // network_error.
                val code = if (errorCode.isEmpty()) "-1001" else errorCode
                val msg = if (errorMsg.isEmpty()) getString2(R.string.network_error) else errorMsg
                if (NetWorkResponse<Any>(code, msg, status = NetWorkStatus.Failure).isSuccess()) {
                    this.vm.showSaveConfirm.value = false
                    this.vm.viewModelScope.launch {
                        vm.getTextbookProgress(vm.kidId)
                    }
                    if (this.popOnSuccess) {
                        ZNavigator.popBackStack()
                        return
                    }
                    this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
                    this.vm.originalChineseIds.clear()
                    this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
                    this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
                    this.vm.originalMathIds.clear()
                    this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
                    this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
                    this.vm.originalEnglishIds.clear()
                    this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
                    this.vm.showLeaveDialog.value = false
                    return
                }
                this.vm.showSaveConfirm.value = false
                return
            }
        }
        // Non-2xx responses carry the HTTP status as the code, so status 500 becomes "500", and
        // the status message as msg; the error body is never read.
        val code = response.code().toString()
        val msg = response.message()
        if (NetWorkResponse<Any>(code, msg ?: "", status = NetWorkStatus.Failure).isSuccess()) {
            this.vm.showSaveConfirm.value = false
            this.vm.viewModelScope.launch {
                vm.getTextbookProgress(vm.kidId)
            }
            if (this.popOnSuccess) {
                ZNavigator.popBackStack()
                return
            }
            this.vm.originalChineseTextbookId = this.vm.chineseTextbookId.value
            this.vm.originalChineseIds.clear()
            this.vm.originalChineseIds.addAll(this.vm.selectedChineseIds)
            this.vm.originalMathTextbookId = this.vm.mathTextbookId.value
            this.vm.originalMathIds.clear()
            this.vm.originalMathIds.addAll(this.vm.selectedMathIds)
            this.vm.originalEnglishTextbookId = this.vm.englishTextbookId.value
            this.vm.originalEnglishIds.clear()
            this.vm.originalEnglishIds.addAll(this.vm.selectedEnglishIds)
            this.vm.showLeaveDialog.value = false
            return
        }
        // A rejected non-2xx response only hides the confirm dialog.
        this.vm.showSaveConfirm.value = false
    }
}
