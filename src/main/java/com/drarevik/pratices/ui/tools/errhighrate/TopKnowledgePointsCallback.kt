/*
 * Receives the reply to the top knowledge points request and reports it to
 * ErrHighRateAndWeakViewModel through the class-level forwardResult, passing the request's type
 * and requestId with a stringData and a success flag. onResponse works in a fixed order. It drops
 * the pending entry, parses the envelope and stores the server date. It stops on the session codes
 * 1001, 103/105 and 2007, replaces the user's medals from a badge extra, and then converts data
 * with TopKnowledgePointsTypeToken. A reply without data counts as success, while network errors,
 * non-2xx statuses, missing bodies and exceptions each yield a Failure.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import com.google.gson.Gson
import com.google.gson.JsonParser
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
 * Handles the top knowledge points request and hands the parsed result back to the view model.
 */
class TopKnowledgePointsCallback(
    private val path: String,val logoutOnFail:Boolean,val extractDataFromJson:Boolean,private val viewModel: ErrHighRateAndWeakViewModel, private val request: ShareUiHighRateErrAndWeakRequest) : Callback<ResponseBody> {
    /**
     * No HTTP response arrived. The Throwable is ignored, and the view model gets a Failure with
     * code -1000 and the network_error string.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // the call is finished, so drop it from the pending calls
        RetrofitUtil.call?.remove(path)
        val errorBean =
            NetWorkResponse<Any>(code = "-1000", status = NetWorkStatus.Failure, msg = getString2(R.string.network_error))
        ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // This runs before the isSuccessful check and outside the try, so the entry is removed
        // even when parsing throws later.
        RetrofitUtil.call?.remove(path)

        // Statuses outside 2xx jump straight to the error built after this block.
        if (response.isSuccessful) {
            val body = response.body()
            // A success without a body is treated like a dropped connection, with code -1000.
            if (body == null) {
                val errorBean =
                    NetWorkResponse<Any>(code = "-1000", status = NetWorkStatus.Failure, msg = getString2(R.string.network_error))
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)
                return
            }
            // These are filled in only just before the data conversion. An exception earlier than
            // that leaves them empty, and the catch falls back to -1001.
            var errorCode = ""
            var errorMsg = ""
            try {
                // body.string() consumes the stream, and errors while reading it are caught below.
                val json = body.string()
                val URl = path
                val openLog = logoutOnFail
                val reDataFromJson = extractDataFromJson
                // If the body is empty, Gson returns null and reading serverDate throws, ending in
                // the catch.
                val netWorkResponse =Gson().fromJson(json,NetWorkResponse::class.java)

                // Recorded for every envelope that parses, error codes included.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                Logger.log("-----","---tag:::$URl---code::::"+netWorkResponse.code)
                // On 1001, logout happens before forwarding, and only when logoutOnFail is true.
                // The server's code and msg go into the Failure.
                if (netWorkResponse.code == "1001") {
                    if (openLog == true) Interfaces.getUserProvider().logout()
                    val errorBean = NetWorkResponse<Any>(code = netWorkResponse.code?:"-1000", msg = netWorkResponse.msg?:"", data = null, status = NetWorkStatus.Failure,
                        serverDate = netWorkResponse.serverDate)
                    ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

                    return
                }
                // 103 or 105 on the sign-in path hits the empty branch and carries on with
                // processing. On any other path the Failure is forwarded first, and logout follows
                // when logoutOnFail allows it.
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
                // 2007 triggers onAccountInvalid regardless of logoutOnFail, and the code sent
                // back is the literal 2007.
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
                    // Only the collection type is checked; the element cast is unchecked.
                    if (netWorkResponse.extra?.data is Collection<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val badgeList = netWorkResponse.extra?.data as Collection<MedalBean>
                        if (badgeList != null && badgeList.isNotEmpty()) {
                            val userData = Interfaces.getUserProvider()
                            // Clearing first makes the server's list replace the stored medals,
                            // and onMedalsUpdated runs after the new ones are added. An empty
                            // badge list keeps the old medals.
                            userData.getMedalList().clear()
                            userData.getMedalList()
                                .addAll(badgeList)//存储徽章
                            userData.onMedalsUpdated()
                        }
                    }
                }


                // Missing data means Success with empty data for any code not handled above, and
                // this return comes before errorCode and errorMsg are set.
                if(netWorkResponse.data==null){
                    val errorBean = NetWorkResponse<Any>(code = netWorkResponse.code?:"-1000", status = NetWorkStatus.Success, msg = netWorkResponse.msg?:"", data = null, serverDate = netWorkResponse.serverDate)
                    ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)
                    return
                }
                // Past this point, a failing conversion reports the server's code and msg, and the
                // catch falls back to its defaults for either one if it is null.
                errorMsg = netWorkResponse.msg ?: ""

                errorCode = netWorkResponse.code ?: ""
                // TopKnowledgePointsTypeToken is TypeToken<Any>, so the type is Object and Gson
                // yields its generic maps, lists, strings, doubles and booleans rather than a
                // specific bean.
                val infoType = TopKnowledgePointsTypeToken().type
                // The round trip to JSON and back feeds data through that type, and a null result
                // makes !! throw into the catch.
                val dataBean = Gson().fromJson<Any>(Gson().toJson(netWorkResponse.data), infoType)!!

                // When extractDataFromJson is false, stringData is not set here and keeps the
                // constructor's default.
                val string: NetWorkResponse<Any> = if (reDataFromJson) {
                    var dataJsonStr: String? = ""
                    // Each branch parses the original text again. Object or array data becomes
                    // compact JSON and primitive data its string value, so true becomes "true";
                    // JSON null leaves the empty string.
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
                // dataBean is built, but only stringData and isSuccess are handed on.
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,string.stringData,string.isSuccess)
                return
            } catch (ex: Exception) {
                Logger.log("RetrofitUtil", ex.message?:"")
                // For instance, a conversion failure after server code 0 and msg ok gives code 0
                // and ok. A failure before conversion gives -1001 and network_error.
                val errBean = NetWorkResponse<Any>(code=if (errorCode.isEmpty()) "-1001" else errorCode,status = NetWorkStatus.Failure, msg = if (errorMsg.isEmpty()) getString2(R.string.network_error) else errorMsg)
                ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errBean.stringData,errBean.isSuccess)
                return
            }
        }

        // The status number becomes the code (500 gives "500") and the reason phrase becomes the
        // msg.
        val errorBean = NetWorkResponse<Any>(code = response.code().toString(), status = NetWorkStatus.Failure, msg = response.message()?:"")
        ErrHighRateAndWeakViewModel.forwardResult(viewModel, request.type,request.requestId,errorBean.stringData,errorBean.isSuccess)

    }
}
