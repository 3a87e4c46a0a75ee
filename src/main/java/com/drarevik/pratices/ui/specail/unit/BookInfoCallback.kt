/*
 * Turns the outcome of one Retrofit call into updates on UnitPracticeViewModel. Both callbacks
 * first drop requestKey from RetrofitUtil's pending calls. They then build a
 * NetWorkResponse<KidSubjectInfo> from a transport failure, a non-2xx status, a missing body or
 * the parsed JSON body, and pass it to the same view-model dispatch. A parsed body is first read
 * as an untyped NetWorkResponse to get its code, server date and extra payload. Codes 1001,
 * 103/105 and 2007 also act on the user provider's login state, while other codes may refresh
 * medals and convert the data field into KidSubjectInfo. An exception while parsing falls back to
 * a Failure response built from whatever code and message were captured by then.
 */
package com.drarevik.pratices.ui.specail.unit

import com.drarevik.shm.parent.plan.daily.vms.KidSubjectInfo
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString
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
 * Retrofit callback for one request, keyed by requestKey. Every outcome becomes a
 * NetWorkResponse<KidSubjectInfo> that drives the view model. With success and data, it sets
 * textbookId and unitKey, then calls getBookOptionInfo. With code "11004", it calls resetState.
 * Anything else sets loading to true.
 */
class BookInfoCallback(
    private val requestKey: String,
    private val logoutOnFailure: Boolean,
    private val parseRawData: Boolean,
    private val viewModel: UnitPracticeViewModel) : Callback<ResponseBody> {

    /**
     * Handles any HTTP response, successful or not; transport errors go to onFailure instead.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Done before any branch or early return, so every response frees its requestKey entry.
        RetrofitUtil.pendingCalls()?.remove(requestKey)

        if (!response.isSuccessful) {
            // Non-2xx status: the HTTP status becomes the code, for example 404 gives "404", and a
            // null status message becomes an empty string.
            val responseData: NetWorkResponse<KidSubjectInfo> = NetWorkResponse(
                response.code().toString(), response.message() ?: "", status = NetWorkStatus.Failure
            )
            if (responseData.isSuccess && responseData.data != null) {
                viewModel.textbookId.value = responseData.data.currentTextbookId
                viewModel.unitKey.value = responseData.data.currentUnit
                viewModel.getBookOptionInfo()
            }else {
                if (responseData.code == "11004"){
                    viewModel.resetState()
                }else {
                    viewModel._loading.value = true
                }

            }
            // Returns before the body is touched, so an error body is never read here.
            return
        }

        val responseBody = response.body()
        if (responseBody == null) {
            // A successful status with no body is treated as a failed request with code "-1000"
            // and the localized request_failed text.
            val failResponse: NetWorkResponse<KidSubjectInfo> =
                NetWorkResponse(code = "-1000", msg = getString(R.string.request_failed), status = NetWorkStatus.Failure)
            if (failResponse.isSuccess && failResponse.data != null) {
                viewModel.textbookId.value = failResponse.data.currentTextbookId
                viewModel.unitKey.value = failResponse.data.currentUnit
                viewModel.getBookOptionInfo()
            }else {
                if (failResponse.code == "11004"){
                    viewModel.resetState()
                }else {
                    viewModel._loading.value = true
                }
            }
            return
        }

        var rawString: String
        // Code and message of a response with data, kept for the error response if parsing fails
        var code: String? = ""
        var msg: String? = ""
        try {
            // string() consumes the body stream, so it is read once and rawString is reused for
            // the raw "data" extraction further down.
            rawString = responseBody.string()
            val ctag = requestKey
            val cLogout = logoutOnFailure

            val gson = Gson()
            // An untyped parse is done first because the code, serverDate and extra fields decide
            // the branch before the data is converted to KidSubjectInfo.
            val netWorkResponse: NetWorkResponse<*> =
                gson.fromJson(rawString, NetWorkResponse::class.java)
            // The server date is stored for every body that parses, whatever its code.
            ServerDateStore.setServerDate(netWorkResponse.serverDate)

            Logger.error("-----", "---tag:::$ctag---code::::${netWorkResponse.code}")
            // For code 1001, login is cleared only when logoutOnFailure is set, and the clearing
            // happens before the view model is notified.
            if (netWorkResponse.code == "1001") {
                if (cLogout) {
                    Interfaces.userProvider.clearLogin()
                }
                val responseData = NetWorkResponse<KidSubjectInfo>(
                    code = netWorkResponse.code,
                    msg = netWorkResponse.msg ?: "",
                    serverDate = netWorkResponse.serverDate,
                    status = NetWorkStatus.Failure
                )

                if (responseData.isSuccess && responseData.data != null) {
                    viewModel.textbookId.value = responseData.data.currentTextbookId
                    viewModel.unitKey.value = responseData.data.currentUnit
                    viewModel.getBookOptionInfo()
                }else {
                    if (responseData.code == "11004"){
                        viewModel.resetState()
                    }else {
                        viewModel._loading.value = true
                    }
                }

            } else if ((netWorkResponse.code == "103" ||
                        netWorkResponse.code == "105") &&
                ctag != "api/app/v1/user/signIn"
            ) {
                // Codes 103 and 105 count as login failures except on the sign-in request itself,
                // where they fall through to the general branch below.
                val loginResponse = NetWorkResponse<KidSubjectInfo>(
                    code = netWorkResponse.code,
                    msg = netWorkResponse.msg ?: "",
                    serverDate = netWorkResponse.serverDate,
                    status = NetWorkStatus.Failure
                )
                if (loginResponse.isSuccess && loginResponse.data != null) {
                    viewModel.textbookId.value = loginResponse.data.currentTextbookId
                    viewModel.unitKey.value = loginResponse.data.currentUnit
                    viewModel.getBookOptionInfo()
                }else {
                    if (loginResponse.code == "11004"){
                        viewModel.resetState()
                    }else {
                        viewModel._loading.value = true
                    }
                }
                // Unlike the 1001 branch, login is cleared here after the view model has been
                // notified.
                if (cLogout) {
                    Interfaces.userProvider.clearLogin()
                }

            } else if (netWorkResponse.code == "2007") {
                // Code 2007 calls onSignInExpired whatever logoutOnFailure says.
                Interfaces.userProvider.onSignInExpired()

                val expiredResponse = NetWorkResponse<KidSubjectInfo>(
                    code = "2007",
                    msg = netWorkResponse.msg ?: "",
                    serverDate = netWorkResponse.serverDate,
                    status = NetWorkStatus.Failure
                )
                if (expiredResponse.isSuccess && expiredResponse.data != null) {
                    viewModel.textbookId.value = expiredResponse.data.currentTextbookId
                    viewModel.unitKey.value = expiredResponse.data.currentUnit
                    viewModel.getBookOptionInfo()
                }else {
                    if (expiredResponse.code == "11004"){
                        viewModel.resetState()
                    }else {
                        viewModel._loading.value = true
                    }
                }
            } else {

                var dynamicResponse: NetWorkResponse<KidSubjectInfo?>
                // A "badge" extra replaces the user's medal list only when it holds a non-empty
                // collection. A null or empty payload leaves the current list as it is, and a
                // payload that is not a collection throws a ClassCastException that lands in the
                // catch block.
                if (netWorkResponse.extra != null && netWorkResponse.extra!!.type == "badge") {
                    if (netWorkResponse.extra!!.data != null && (netWorkResponse.extra!!.data as Collection<MedalBean?>).isNotEmpty()) {
                        Interfaces.userProvider.medalList.clear()
                        Interfaces.userProvider.medalList.addAll((netWorkResponse.extra!!.data) as Collection<MedalBean>)
                        Interfaces.userProvider.refreshMedals()
                    }
                }
                if (netWorkResponse.data != null) {
                    // Code and message are captured here so that a later conversion error reports
                    // the server's code and message instead of the "-1001" default.
                    msg = netWorkResponse.msg
                    code = netWorkResponse.code

                    // Gson has parsed data into generic maps and lists. Serializing it back to
                    // JSON and parsing it with the KidSubjectInfo token produces the typed object,
                    // and a null result throws through !! into the catch.
                    val listType: Type = KidSubjectInfoTypeToken().type
                    val jsonStr: String = gson.toJson(netWorkResponse.data)
                    val dataObj: KidSubjectInfo = gson.fromJson<KidSubjectInfo>(jsonStr, listType)!!

                    if (parseRawData) {

                        // The raw text is parsed again so that "data" can be passed on exactly as
                        // the server sent it, separate from the typed conversion.
                        val rootElement = JsonParser.parseString(rawString).asJsonObject
                        val dataElement = rootElement.get("data")
                        var rawDataString: String = ""

                        // Objects and arrays are re-serialized as JSON text, a primitive such as 5
                        // or "abc" becomes its plain string, and JSON null becomes an empty
                        // string.
                        if (dataElement.isJsonObject) {
                            val dataJsonObject = dataElement.asJsonObject
                            rawDataString = Gson().toJson(dataJsonObject)
                        } else if (dataElement.isJsonArray) {
                            val dataArray = dataElement.asJsonArray
                            rawDataString = Gson().toJson(dataArray)
                        } else if (dataElement.isJsonPrimitive) {
                            rawDataString = dataElement.asString
                        } else if (dataElement.isJsonNull) {
                             rawDataString = ""
                        }

                        // A missing server code defaults to "-1000". The status is Success even
                        // though the server's code has not been checked in this branch.
                        dynamicResponse = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = dataObj,
                            serverDate = netWorkResponse.serverDate,
                            rawData = rawDataString,
                            status = NetWorkStatus.Success
                        )

                        if (dynamicResponse.isSuccess && dynamicResponse.data != null) {
                            viewModel.textbookId.value = dynamicResponse.data.currentTextbookId
                            viewModel.unitKey.value = dynamicResponse.data.currentUnit
                            viewModel.getBookOptionInfo()
                        }else {
                            if (dynamicResponse.code == "11004"){
                                viewModel.resetState()
                            }else {
                                viewModel._loading.value = true
                            }
                        }
                    } else {
                        // Same as the raw-data case, but rawData is left at its default because
                        // parseRawData is off.
                        dynamicResponse = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = dataObj,
                            serverDate = netWorkResponse.serverDate,
                            status = NetWorkStatus.Success
                        )
                        if (dynamicResponse.isSuccess && dynamicResponse.data != null) {
                            viewModel.textbookId.value = dynamicResponse.data.currentTextbookId
                            viewModel.unitKey.value = dynamicResponse.data.currentUnit
                            viewModel.getBookOptionInfo()
                        }else {
                            if (dynamicResponse.code == "11004"){
                                viewModel.resetState()
                            }else {
                                viewModel._loading.value = true
                            }
                        }
                    }

                } else {
                    // With no data field, the response carries only code, message and server date,
                    // so the dispatch depends on the code alone.
                    dynamicResponse = NetWorkResponse(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Success
                    )
                    if (dynamicResponse.isSuccess && dynamicResponse.data != null) {
                        viewModel.textbookId.value = dynamicResponse.data.currentTextbookId
                        viewModel.unitKey.value = dynamicResponse.data.currentUnit
                        viewModel.getBookOptionInfo()
                    }else {
                        if (dynamicResponse.code == "11004"){
                            viewModel.resetState()
                        }else {
                            viewModel._loading.value = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Reached by I/O errors from string(), malformed JSON, failed casts or the null
            // conversion result. The exception is logged and not rethrown.
            Logger.error("RetrofitUtil", e.message ?: "")

            // Example: if parsing fails before code was captured, it is still "" and becomes
            // "-1001". If it fails after capture with server code "0", then "0" is kept. An empty
            // message falls back to request_failed.
            val errorCode = if (code.isNullOrEmpty()) "-1001" else code
            val errorMessage = if (msg.isNullOrEmpty()) getString(R.string.request_failed) else msg
            val errorResponse: NetWorkResponse<KidSubjectInfo> = NetWorkResponse(
                code = errorCode, msg = errorMessage,
                status = NetWorkStatus.Failure
            )
            if (errorResponse.isSuccess && errorResponse.data != null) {
                viewModel.textbookId.value = errorResponse.data.currentTextbookId
                viewModel.unitKey.value = errorResponse.data.currentUnit
                viewModel.getBookOptionInfo()
            }else {
                if (errorResponse.code == "11004"){
                    viewModel.resetState()
                }else {
                    viewModel._loading.value = true
                }
            }
        }
    }

    /**
     * Called when no HTTP response arrived at all. The result is reported as code "-1000" with the
     * request_failed text, and the Throwable is not logged or passed on.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.pendingCalls()?.remove(requestKey)
        val failRes = NetWorkResponse<KidSubjectInfo>(
            code = "-1000",
            msg = getString(R.string.request_failed),
            status = NetWorkStatus.Failure
        )
        if (failRes.isSuccess && failRes.data != null) {
            viewModel.textbookId.value = failRes.data.currentTextbookId
            viewModel.unitKey.value = failRes.data.currentUnit
            viewModel.getBookOptionInfo()
        }else {
            if (failRes.code == "11004"){
                viewModel.resetState()
            }else {
                viewModel._loading.value = true
            }
        }
    }

}
