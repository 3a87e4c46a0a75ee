/*
 * Turns the raw Retrofit reply for the textbook options request into a result for
 * ErrHighRateAndWeakViewModel. Every path ends in ErrHighRateAndWeakViewModel.forwardResult with
 * the request's type and requestId, plus the stringData and isSuccess of a NetWorkResponse built
 * here; code and msg are not passed on separately. onResponse parses the body and records the
 * server date. It then handles the session codes 1001, 103/105 and 2007, and refreshes the shared
 * medal list from a badge extra. Only after that does it convert data with
 * TextbookOptionsTypeToken. Transport failures, HTTP errors, empty bodies and exceptions while
 * parsing each end as a Failure result.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the textbook options request and hands the parsed result back to the view model.
 */
class TextbookOptionsCallback(
    private val path: String,val logoutOnFail:Boolean,val extractDataFromJson:Boolean,private val viewModel: ErrHighRateAndWeakViewModel, private val request: ShareUiHighRateErrAndWeakRequest) : Callback<ResponseBody> {
    /**
     * Runs when the call never produced an HTTP response. The result is a Failure with code -1000
     * and the localized network_error text, whatever t holds.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // the call is finished, so drop it from the pending calls
        RetrofitUtil.call?.remove(path)
        val errorBean = NetWorkResponse<Any>(code = "-1000", status = NetWorkStatus.Failure, msg = getString2(R.string.network_error))
        ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

    }

    /**
     * Removing the pending entry for this path before anything else means it is dropped on every
     * outcome below, including thrown parse errors.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.call?.remove(path)

        // Only 2xx replies are parsed. Any other status skips this block and falls to the HTTP
        // error at the end.
        if (response.isSuccessful) {
            val body = response.body()
            // A successful reply with no body is reported like a network failure, with code -1000.
            if (body == null) {
                val errorBean = NetWorkResponse<Any>(code = "-1000", status = NetWorkStatus.Failure, msg = getString2(R.string.network_error))
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)
                return
            }
            // These stay empty until the data is about to be converted. So the catch reuses the
            // server's code and msg only for exceptions from that point on; earlier exceptions
            // report -1001.
            var errorCode = ""
            var errorMsg = ""
            try {
                // The body can be read only once, and reading it inside try sends I/O errors to
                // the catch.
                val json = body.string()
                val URl = path
                val openLog = logoutOnFail
                val reDataFromJson = extractDataFromJson
                // An empty body makes Gson's fromJson return null, so the next line throws into
                // the catch.
                val netWorkResponse =Gson().fromJson(json,NetWorkResponse::class.java)

                // The server date is stored for every parsed reply before any code check, so error
                // replies update it too.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                Logger.log("-----","---tag:::$URl---code::::"+netWorkResponse.code)
                // Code 1001 first logs the user out when logoutOnFail is set, then reports a
                // Failure carrying the server's code and msg.
                if (netWorkResponse.code == "1001") {
                    if (openLog == true) Interfaces.getUserProvider().logout()
                    val errorBean = NetWorkResponse<Any>(code = netWorkResponse.code?:"-1000", msg = netWorkResponse.msg?:"", data = null, status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate)
                    ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

                    return
                }
                // For 103 and 105 the sign-in path has an empty branch, so a sign-in reply with
                // these codes goes on through the steps below. Every other path reports Failure
                // and only then logs out, if logoutOnFail is set.
                if (netWorkResponse.code == "103" || netWorkResponse.code == "105") {
                    if (URl == "api/app/v1/user/signIn") {

                    } else {

                        val errorBean = NetWorkResponse<Any>(
                            code = netWorkResponse.code?:"-1000", msg = netWorkResponse.msg?:"", data = null, status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate)
                        ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)
                        if (openLog == true) Interfaces.getUserProvider().logout()

                        return
                    }
                }
                // 2007 calls onAccountInvalid without checking logoutOnFail and reports a Failure
                // whose code is fixed to 2007.
                if (netWorkResponse.code == "2007") {
                    Interfaces.getUserProvider().onAccountInvalid()
                    val errorBean = NetWorkResponse<Any>(
                        code = "2007", msg = netWorkResponse.msg?:"", data = null, status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate)
                    ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

                    return
                }

                // a "badge" extra carries the user's medals
                if (netWorkResponse.extra?.type == "badge") {
                    // Only a collection is accepted. Its elements are cast to MedalBean without
                    // being checked, and an empty list leaves the stored medals as they were.
                    if (netWorkResponse.extra?.data is Collection<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val badgeList = netWorkResponse.extra?.data as Collection<MedalBean>
                        if (badgeList != null && badgeList.isNotEmpty()) {
                            val userData = Interfaces.getUserProvider()
                            // Clearing before addAll replaces the list instead of merging with it.
                            // onMedalsUpdated then shows the new medals.
                            userData.getMedalList().clear()
                            userData.getMedalList()
                                .addAll(netWorkResponse.extra?.data!!)//存储徽章
                            userData.onMedalsUpdated()
                        }
                    }
                }


                // A reply with no data is reported as Success whatever its code, as long as none
                // of the codes above matched. For example, code 500 with null data still gives
                // isSuccess.
                if(netWorkResponse.data==null){
                    val errorBean = NetWorkResponse<Any>(code = netWorkResponse.code?:"-1000", status = NetWorkStatus.Success, msg = netWorkResponse.msg?:"", data = null, serverDate = netWorkResponse.serverDate)
                    ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)
                    return
                }
                // From here on, the catch reports the server's own code and msg instead of -1001
                // and the generic message; a null code or msg still falls back.
                errorMsg = netWorkResponse.msg ?: ""

                errorCode = netWorkResponse.code ?: ""
                val infoType = TextbookOptionsTypeToken().type
                // data is serialized back to JSON and read again with TextbookOptionsTypeToken's
                // type. The !! turns a null result into an exception that the catch handles.
                val dataBean = Gson().fromJson<Any>(Gson().toJson(netWorkResponse.data), infoType)!!

                // extractDataFromJson decides whether stringData is filled with the raw JSON of
                // the data field. Otherwise stringData keeps the constructor's default.
                val string: NetWorkResponse<Any> = if (reDataFromJson) {
                    var dataJsonStr: String? = ""
                    // The data field is read again from the original text. Objects and arrays are
                    // re-serialized, and a primitive gives its plain text, so 42 becomes "42" and
                    // "abc" becomes abc without quotes.
                    if (JsonParser.parseString(json).asJsonObject.get("data").isJsonObject) {
                        dataJsonStr= Gson()
                            .toJson(JsonParser.parseString(json).asJsonObject.get("data").asJsonObject)
                    } else if (JsonParser.parseString(json).asJsonObject.get("data").isJsonArray) {
                        dataJsonStr= Gson()
                            .toJson(JsonParser.parseString(json).asJsonObject.get("data").asJsonArray)
                    } else if (JsonParser.parseString(json).asJsonObject.get("data").isJsonPrimitive) {
                        dataJsonStr= JsonParser.parseString(json).asJsonObject.get("data").asString
                    } else if (JsonParser.parseString(json).asJsonObject.get("data").isJsonNull) {

                    }
                    NetWorkResponse(
                        code = netWorkResponse.code?:"-1000",
                        status = NetWorkStatus.Success,
                        msg = netWorkResponse.msg?:"",
                        data = dataBean,
                        stringData = dataJsonStr,
                        serverDate = netWorkResponse.serverDate
                    )

                } else {
                    NetWorkResponse(
                        code = netWorkResponse.code?:"-1000",
                        status = NetWorkStatus.Success,
                        msg = netWorkResponse.msg?:"",
                        data = dataBean,
                        serverDate = netWorkResponse.serverDate
                    )
                }
                // Only stringData and isSuccess of the built response are forwarded, so dataBean
                // itself does not reach the view model through this call.
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,string.stringData,string.isSuccess)
                return
            } catch (ex: Exception) {
                Logger.log("RetrofitUtil", ex.message?:"")

                // Example: if conversion fails after the server sent code 0 and msg ok, the result
                // carries 0 and ok. A parse failure before that point reports -1001 with
                // network_error.
                val errBean = NetWorkResponse<Any>(code=if (errorCode.isEmpty()) "-1001" else errorCode,status = NetWorkStatus.Failure, msg = if (errorMsg.isEmpty()) getString2(R.string.network_error) else errorMsg)
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errBean.stringData,errBean.isSuccess)
                return
            }
        }

        // Non-2xx replies use the HTTP status as the code (404 becomes "404") and the HTTP reason
        // phrase as msg.
        val errorBean = NetWorkResponse<Any>(code = response.code().toString(), status = NetWorkStatus.Failure, msg = response.message()?:"")
        ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

    }
}

