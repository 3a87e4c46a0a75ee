/*
 * Maps a Retrofit JSON response for a form-with-file post into a NetWorkResponse for the supplied
 * callback, clearing the call's tag from RetrofitUtil.callMap() first. The body is parsed as an
 * envelope. Codes 1001, 103, 105 and 2007 trigger user-provider handling and a failure result. A
 * badge extra refreshes the medal list. Any other code yields Success with data rebuilt through
 * PostFormWithFileTypeToken, plus raw data text when requested. Network errors, empty bodies and
 * exceptions yield failures coded -1000 or -1001.
 */
package com.tortetra.network.util

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is removed from the call map and compared with the sign-in path. logoutOnError gates logout
 * for codes 1001, 103 and 105. parseRawData enables the stringData copy.
 */
internal class PostFormWithFileCallback(
    private val callback: (netWorkResponse: NetWorkResponse<Any>) -> Unit,
    private val tag: String,
    private val logoutOnError: Boolean,
    private val parseRawData: Boolean
) : Callback<ResponseBody> {
    /**
     * Every transport failure collapses to -1000 with the network_error string, and the throwable
     * is discarded.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Nothing is removed when callMap() returns null.
        RetrofitUtil.callMap()?.remove(tag)
        val netWorkResponse =
            NetWorkResponse<Any>(
                code = "-1000",
                msg = getString2(R.string.network_error),
                status = NetWorkStatus.Failure
            )
        callback(netWorkResponse)
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap()?.remove(tag)
        //네트워크만 제대로 연결되었을 경우
        if (response.isSuccessful) {
            val body = response.body()
            //응답은 제대로 왔는데 바디가 없을때
            if (body == null) {
                callback(
                    NetWorkResponse(
                        code = "-1000",
                        msg = getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                )
                return
            }
            // These are set only after data proves non-null. The catch block then prefers them
            // over the -1001 and network_error defaults.
            var code: String? = ""
            var msg: String? = ""
            var netWorkResponse: NetWorkResponse<Any>
            //결과가 성공적으로 왔을 경우
            try {
                // The stream can be read only once, so the text is kept for the second parse in
                // the raw-data branch.
                val bodyString = body.string()
                val gson = Gson()
                // Because the target is the raw class, data ends up as Gson's generic JSON
                // structures.
                netWorkResponse = gson.fromJson(bodyString, NetWorkResponse::class.java) as NetWorkResponse<Any>
                // Stored before the code checks, so failure responses update the server date too.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)
                Logger.error(
                    "-----",
                    "---tag:::" + tag + "---code::::" + netWorkResponse.code
                )
                // Logout, when enabled, precedes the callback here.
                if (netWorkResponse.code == "1001") {
                    if (logoutOnError) {
                        Interfaces.userProvider.logout()
                    }
                    callback(
                        NetWorkResponse(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate =  netWorkResponse.serverDate
                        )
                    )
                    return
                }
                // For the sign-in tag these codes fall through to the normal path and are reported
                // as Success.
                if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    callback(
                        NetWorkResponse(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate =  netWorkResponse.serverDate
                        )
                    )
                    // Logout follows the callback in this branch.
                    if (logoutOnError) {
                        Interfaces.userProvider.logout()
                    }
                    return
                }
                if (netWorkResponse.code == "2007") {
                    // Called unconditionally, independent of logoutOnError.
                    Interfaces.userProvider.handleCode2007()
                    callback(
                        NetWorkResponse(
                            code = "2007",
                            msg = netWorkResponse.msg ?: "",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate =  netWorkResponse.serverDate
                        )
                    )
                    return
                }
                //메달을 획득했을 경우 처리
                val extra = netWorkResponse.extra
                // A null or empty badge list leaves the existing medals in place.
                if (extra != null && extra.type == "badge") {
                    if (extra.data?.isNotEmpty() == true) {
                        //메달을 삭제한다.
                        Interfaces.userProvider.medalList().clear()
                        //최신 메달 정보로 업데이트 한다.
                        Interfaces.userProvider.medalList().addAll(extra.data!!)
                        //메달 후처리
                        Interfaces.userProvider.onMedalsUpdated()
                    }
                }
                // Without data the result is still Success, carrying a null payload.
                if (netWorkResponse.data != null) {
                    msg = netWorkResponse.msg
                    code = netWorkResponse.code
                    // The token's type is Object, so Gson rebuilds data as maps, lists and
                    // primitives.
                    val typeToken = PostFormWithFileTypeToken().type

                    // A null result from the re-parse throws through !! and is reported by the
                    // catch block with the server's code.
                    val map = gson.fromJson<Any>(
                        gson.toJson(netWorkResponse.data),
                        typeToken
                    )!!

                    var extraData: String? = ""
                    if (parseRawData) {

                        // A second parse of the body pulls the data field out as a JSON tree for
                        // stringData.
                        val parser = JsonParser.parseString(bodyString)
                        val dataElement = parser.asJsonObject.get("data")

                        // Objects and arrays become JSON text, and primitives their plain string,
                        // for example true gives "true".
                        when {
                            dataElement.isJsonObject -> extraData = Gson().toJson(dataElement.asJsonObject)
                            dataElement.isJsonArray -> extraData = Gson().toJson(dataElement.asJsonArray)
                            dataElement.isJsonPrimitive -> extraData = dataElement.asString
                            dataElement.isJsonNull -> extraData = ""
                        }
                        netWorkResponse = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = map,
                            stringData = extraData,
                            serverDate =  netWorkResponse.serverDate,
                            status = NetWorkStatus.Success
                        )
                        // Returning here keeps the final callback from also running.
                        callback(netWorkResponse)
                        return


                    } else {
                        netWorkResponse = NetWorkResponse(
                            code = netWorkResponse.code ?: "-1000",
                            msg = netWorkResponse.msg ?: "",
                            data = map,
                            serverDate = netWorkResponse.serverDate,
                            status = NetWorkStatus.Success
                        )
                    }
                } else {
                    netWorkResponse = NetWorkResponse(
                        code = netWorkResponse.code ?: "-1000",
                        msg = netWorkResponse.msg ?: "",
                        data = null,
                        serverDate = netWorkResponse.serverDate,
                        status = NetWorkStatus.Success
                    )
                }
                callback(netWorkResponse)
            } catch (e: Exception) {
                // Malformed JSON or any other exception inside the try block ends here, logged
                // under the RetrofitUtil tag.
                Logger.error("RetrofitUtil", e.message ?: "")
                netWorkResponse = NetWorkResponse(
                    code = if (code.isNullOrEmpty()) "-1001" else code,
                    msg = if (msg.isNullOrEmpty()) getString2(R.string.network_error) else msg,
                    status = NetWorkStatus.Failure
                )
                callback(netWorkResponse)
            }
        } else {
            //통신은 되었는데 실패했을 경우 처리
            val netWorkResponse = NetWorkResponse<Any>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            callback(netWorkResponse)
        }
    }
}
