/*
 * Fetches the practice sign info for the current kid and a given session, and stores the decoded
 * result in signInfo. fetchSignInfo posts the request, registers the pending call in
 * RetrofitUtil's call map, and returns at once; a Callback later removes that entry and reads the
 * raw body. The body is dispatched on its "code" value: some codes clear or notify the shared
 * user, a "badge" extra replaces the user's medal list, and any "data" is converted to SignInfo.
 * Every branch wraps its outcome in a NetWorkResponse. The field is written only when that
 * response reports success and carries data.
 */
package com.tortetra.navigation.compose.globaldialog

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.projectbase.model.SignInfo
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PracticeDoneViewModel : ViewModel(){

    /**
     * Latest decoded sign info. It stays null until a reply passes the success-and-data check, and
     * no failing branch clears it, so a failed fetch leaves any earlier value in place.
     */
    var signInfo: SignInfo? = null

    /**
     * The result arrives asynchronously in signInfo, so callers must read the field after the
     * callback has run. kidId comes from the shared user at call time.
     */
    fun fetchSignInfo(sessionId:String){
        val url = "api/app/v1/practise/query"

        val params = mutableMapOf<String, String?>()
        params["kidId"] = Interfaces.user.kidId.value
        params["sessionId"] = sessionId


        RetrofitUtil.apiService().post(url, params).apply {
            // The pending call is stored under the url key so it can be found while in flight;
            // both callbacks remove it first.
            RetrofitUtil.callMap()[url] = this
        }.enqueue(object : Callback<ResponseBody> {
            // Request tag, whether auth errors reset the user, whether the raw "data" json is kept
            private val tag = url
            private val resetUser = true
            val parseData = false
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (RetrofitUtil.callMap() != null) {
                    RetrofitUtil.callMap().remove(tag)
                }
                // Transport failures (no connection, timeout and similar) become code "-1000" with
                // the localized network-error text.
                val info = NetWorkResponse<SignInfo?>(
                    code = "-1000",
                    msg = getString2(R.string.network_error),
                    status = NetWorkStatus.Failure
                )
                // Every branch ends with this same guard, so the field changes only for a response
                // that is both successful and holds non-null data.
                if(info.isSuccess && info.data != null){
                    signInfo = info.data!!
                }
            }

            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (RetrofitUtil.callMap() != null) {
                    RetrofitUtil.callMap().remove(tag)
                }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        var code: String? = ""
                        var msg: String? = ""
                        try {
                            // The body stream can be read only once, so the text is kept in result
                            // and parsed from there.
                            val result = body.string()
                            val url = tag
                            val resetUser = this.resetUser
                            val parseData = this.parseData
                            val gson = Gson()
                            // This parse uses the raw NetWorkResponse class, so data is not yet a
                            // SignInfo; it is converted further down once the code checks pass.
                            val baseResponse = gson.fromJson(result, NetWorkResponse::class.java)
                            // The server date is stored for every parsed reply, before any code
                            // check, so error replies update it too.
                            ServerDateStore.setServerDate(baseResponse.serverDate)
                            Logger.error(
                                "-----",
                                "---tag:::" + url + "---code::::" + baseResponse.code
                            )
                            // Code "1001" clears the shared user, because resetUser is true.
                            if (baseResponse.code == "1001") {
                                if (resetUser) {
                                    Interfaces.user.clearUser()
                                }
                                val info = NetWorkResponse<SignInfo?>(
                                    code = baseResponse.code,
                                    msg = baseResponse.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseResponse.serverDate
                                )
                                if(info.isSuccess && info.data != null){
                                    signInfo = info.data!!
                                }
                            } else if ((baseResponse.code == "103" || baseResponse.code == "105")
                                && url != "api/app/v1/user/signIn"
                            ) {
                                val signInfo = NetWorkResponse<SignInfo?>(
                                    code = baseResponse.code,
                                    msg = baseResponse.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseResponse.serverDate
                                )
                                if(signInfo.isSuccess && signInfo.data != null){
                                    this@PracticeDoneViewModel.signInfo = signInfo.data!!
                                }
                                if (resetUser) {
                                    Interfaces.user.clearUser()
                                }
                            } else if (baseResponse.code == "2007") {
                                // Code "2007" is handed to the user object before a failure
                                // response is built.
                                Interfaces.user.onCode2007()
                                val info = NetWorkResponse<SignInfo?>(
                                    code = "2007",
                                    msg = baseResponse.msg ?: "",
                                    status = NetWorkStatus.Failure,
                                    serverDate = baseResponse.serverDate
                                )
                                if(info.isSuccess && info.data != null){
                                    signInfo = info.data!!
                                }
                            } else {
                                // A "badge" extra replaces the medal list wholesale and notifies
                                // listeners. A null or empty list leaves the existing medals
                                // untouched.
                                if (baseResponse.extra != null && baseResponse.extra.type == "badge") {
                                    val medals: List<MedalBean>? = baseResponse.extra.data
                                    if (medals != null && medals.isNotEmpty()) {
                                        Interfaces.user.medals().clear()
                                        Interfaces.user.medals().addAll(baseResponse.extra.data!!)
                                        Interfaces.user.notifyMedalsChanged()
                                    }
                                }
                                if (baseResponse.data != null) {
                                    msg = baseResponse.msg
                                    code = baseResponse.code
                                    // Gson decodes the untyped data into maps. Serializing it back
                                    // to JSON and parsing it with the SignInfo type token yields a
                                    // real SignInfo.
                                    val type = object : TypeToken<SignInfo?>() {}.type
                                    // If this yields null, !! throws and the catch below reports
                                    // the failure, keeping the code and msg already set just
                                    // above.
                                    val data = gson.fromJson<SignInfo>(gson.toJson(baseResponse.data), type)!!
                                    if (parseData) {
                                        val dataJsonElement =
                                            JsonParser.parseString(result).asJsonObject["data"]
                                        // The raw "data" element becomes a string: objects and
                                        // arrays are re-serialized, primitives use their string
                                        // form, and JSON null becomes "".
                                        val dataJson: String = if (dataJsonElement.isJsonObject) {
                                            val dataJsonObject = dataJsonElement.asJsonObject
                                            Gson().toJson(dataJsonObject)
                                        } else if (dataJsonElement.isJsonArray) {
                                            val jsonArray = dataJsonElement.asJsonArray
                                            Gson().toJson(jsonArray)
                                        } else if (dataJsonElement.isJsonPrimitive) {
                                            dataJsonElement.asString
                                        } else {
                                            dataJsonElement.isJsonNull
                                            ""
                                        }
                                        val info = NetWorkResponse<SignInfo?>(
                                            code = baseResponse.code ?: "-1000",
                                            msg = baseResponse.msg ?: "",
                                            data = data,
                                            stringData = dataJson,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseResponse.serverDate
                                        )
                                        if(info.isSuccess && info.data != null){
                                            signInfo = info.data!!
                                        }
                                    } else {
                                        val info = NetWorkResponse<SignInfo?>(
                                            code = baseResponse.code ?: "-1000",
                                            msg = baseResponse.msg ?: "",
                                            data = data,
                                            status = NetWorkStatus.Success,
                                            serverDate = baseResponse.serverDate
                                        )
                                        if(info.isSuccess && info.data != null){
                                            signInfo = info.data!!
                                        }
                                    }
                                } else {
                                    // A success with no data keeps the server's code and msg but
                                    // carries no data, so signInfo is left unchanged.
                                    val info = NetWorkResponse<SignInfo?>(
                                        code = baseResponse.code ?: "-1000",
                                        msg = baseResponse.msg ?: "",
                                        status = NetWorkStatus.Success,
                                        serverDate = baseResponse.serverDate
                                    )
                                    if(info.isSuccess && info.data != null){
                                        signInfo = info.data!!
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Logger.error("RetrofitUtil", e.message ?: "")
                            if(code.isNullOrEmpty()){
                                code = "-1001"
                            }
                            if(msg.isNullOrEmpty()){
                                msg = getString2(R.string.network_error)
                            }
                            val netWorkResponse = NetWorkResponse<SignInfo?>(
                                code = code,
                                msg = msg,
                                status = NetWorkStatus.Failure
                            )
                            if(netWorkResponse.isSuccess && netWorkResponse.data != null){
                                signInfo = netWorkResponse.data!!
                            }
                        }
                    } else {
                        // A successful HTTP status with an empty body is treated like a transport
                        // failure, code "-1000".
                        val info = NetWorkResponse<SignInfo?>(
                            code = "-1000",
                            msg = getString2(R.string.network_error),
                            status = NetWorkStatus.Failure
                        )
                        if(info.isSuccess && info.data != null){
                            signInfo = info.data!!
                        }
                    }
                } else {
                    // A non-2xx reply uses the HTTP status as the code: for example, 404 becomes
                    // "404", with the status message as msg.
                    val info = NetWorkResponse<SignInfo?>(
                        code = response.code().toString(),
                        msg = response.message()?:"",
                        status = NetWorkStatus.Failure
                    )
                    if(info.isSuccess && info.data != null){
                        signInfo = info.data!!
                    }
                }
            }
        })
    }
}
