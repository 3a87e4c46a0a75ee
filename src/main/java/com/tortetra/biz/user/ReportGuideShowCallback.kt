/*
 * Retrofit callback for a guide-show report request: whatever the outcome, it builds a
 * NetWorkResponse and commits the guide's shown flag to shared preferences only if that response's
 * isSuccess() is true. Each path first removes the tag from RetrofitUtil's call map, then derives
 * a response from the transport failure, the HTTP status, a missing body or the parsed JSON. A
 * parsed reply always updates ServerDateStore. Codes 1001, 103/105 and 2007 also drive logout or
 * teenager mode through Interfaces.userProvider. A badge extra replaces the shared medal list.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.GuideType
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.common.util.getString2
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tag is both the call map key and the value compared to the sign-in path, logoutOnFail gates the
 * logout calls, parseData decides whether rawData is filled, and guideType picks the preference
 * key.
 */
class ReportGuideShowCallback(val tag: String, val logoutOnFail: Boolean, val parseData: Boolean, val guideType: GuideType) :
    Callback<ResponseBody> {

    /**
     * Transport failure: the response is always built with code -1000, the network_error string
     * and Failure status.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        RetrofitUtil.getCallMap()?.remove(tag)
        val response = NetWorkResponse<Any>(
            "-1000",
            getString2(com.tortetra.network.R.string.network_error),
            netWorkStatus = NetWorkStatus.Failure
        )
        if (response.isSuccess()) {
            // Every when over GuideType here is used as an expression with no else branch, so a
            // new enum value will not compile until each of the nine blocks maps it to a key.
            val key = when (guideType) {
                GuideType.Daily -> "nav_guide_daily_shown"
                GuideType.Plan -> "nav_guide_plan_shown"
                GuideType.ErrorBook -> "nav_guide_error_shown"
                GuideType.ParentCenter -> "nav_guide_parent_shown"
            }
            SharedPrefUtils.commitBoolean(key, true)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.getCallMap()?.remove(tag)
        // Non-2xx HTTP reply: the HTTP status code becomes the response code and the body is not
        // read.
        if (!response.isSuccessful) {
            val netWorkResponse =
                NetWorkResponse<Any>(
                    response.code().toString(),
                    response.message() ?: "",
                    netWorkStatus = NetWorkStatus.Failure
                )
            if (netWorkResponse.isSuccess()) {
                val key = when (guideType) {
                    GuideType.Daily -> "nav_guide_daily_shown"
                    GuideType.Plan -> "nav_guide_plan_shown"
                    GuideType.ErrorBook -> "nav_guide_error_shown"
                    GuideType.ParentCenter -> "nav_guide_parent_shown"
                }
                SharedPrefUtils.commitBoolean(key, true)
            }
            return
        }
        val responseBody = response.body()
        // A 2xx reply with no body is treated like a transport failure, with code -1000.
        if (responseBody == null) {
            val netWorkResponse = NetWorkResponse<Any>(
                "-1000",
                getString2(com.tortetra.network.R.string.network_error),
                netWorkStatus = NetWorkStatus.Failure
            )
            if (netWorkResponse.isSuccess()) {
                val key = when (guideType) {
                    GuideType.Daily -> "nav_guide_daily_shown"
                    GuideType.Plan -> "nav_guide_plan_shown"
                    GuideType.ErrorBook -> "nav_guide_error_shown"
                    GuideType.ParentCenter -> "nav_guide_parent_shown"
                }
                SharedPrefUtils.commitBoolean(key, true)
            }
            return
        }

        // These stay empty until data is found non-null, so the catch block can tell whether the
        // server's code and message were already taken.
        var responseCode = ""
        var responseMsg = ""
        try {
            // OkHttp's string() consumes the body, so the raw text is kept in responseStr and
            // reparsed later instead of reading the body again.
            val responseStr = responseBody.string()
            val gson = Gson()
            val netWorkResponse = gson.fromJson(responseStr, NetWorkResponse::class.java)
            // The server date is stored before any code check, so it is updated even on replies
            // that end in logout or teenager mode.
            ServerDateStore.setServerDate(netWorkResponse.serverDate)
            Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
            // On 1001 the logout runs before the flag decision, while the 103/105 branch below
            // decides the flag first and logs out afterwards.
            if (netWorkResponse.code == "1001") {
                if (logoutOnFail) {
                    Interfaces.userProvider.logout()
                }
                var dataResponse =
                    NetWorkResponse<Any>(
                        netWorkResponse.code,
                        netWorkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Failure,
                        serverTime = netWorkResponse.serverDate
                    )
                if (dataResponse.isSuccess()) {
                    val key = when (guideType) {
                        GuideType.Daily -> "nav_guide_daily_shown"
                        GuideType.Plan -> "nav_guide_plan_shown"
                        GuideType.ErrorBook -> "nav_guide_error_shown"
                        GuideType.ParentCenter -> "nav_guide_parent_shown"
                    }
                    SharedPrefUtils.commitBoolean(key, true)
                }
                return
            } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") &&
                tag != "api/app/v1/user/signIn"
            ) {
                var dataResponse =
                    NetWorkResponse<Any>(
                        netWorkResponse.code,
                        netWorkResponse.msg ?: "",
                        netWorkStatus = NetWorkStatus.Failure,
                        serverTime = netWorkResponse.serverDate
                    )
                if (dataResponse.isSuccess()) {
                    val key = when (guideType) {
                        GuideType.Daily -> "nav_guide_daily_shown"
                        GuideType.Plan -> "nav_guide_plan_shown"
                        GuideType.ErrorBook -> "nav_guide_error_shown"
                        GuideType.ParentCenter -> "nav_guide_parent_shown"
                    }
                    SharedPrefUtils.commitBoolean(key, true)
                }

                if (logoutOnFail) {
                    Interfaces.userProvider.logout()
                }
                return
            } else if (netWorkResponse.code == "2007") {
                // Called whatever logoutOnFail says, unlike the logout calls in the two branches
                // above.
                Interfaces.userProvider.onTeenagerMode()
                var dataResponse = NetWorkResponse<Any>(
                    "2007",
                    netWorkResponse.msg ?: "",
                    netWorkStatus = NetWorkStatus.Failure,
                    serverTime = netWorkResponse.serverDate
                )
                if (dataResponse.isSuccess()) {
                    val key = when (guideType) {
                        GuideType.Daily -> "nav_guide_daily_shown"
                        GuideType.Plan -> "nav_guide_plan_shown"
                        GuideType.ErrorBook -> "nav_guide_error_shown"
                        GuideType.ParentCenter -> "nav_guide_parent_shown"
                    }
                    SharedPrefUtils.commitBoolean(key, true)
                }
                return
            }
            //数据类型
            val dataType = ReportGuideShowTypeToken().type
            val extra = netWorkResponse.extra
            if (extra != null) {
                // The medal list is replaced only for a badge extra with a non-empty list, so an
                // empty or missing list keeps the current medals. This runs whether data is
                // present or not.
                if (extra.type == "badge") {
                    val list = extra.data
                    if (list != null && list.isNotEmpty()) {
                        Interfaces.userProvider.medalList.clear()
                        Interfaces.userProvider.medalList.addAll(list)
                        Interfaces.userProvider.notifyMedalsUpdated()
                    }
                }
            }
            if (netWorkResponse.data != null) {
                responseMsg = netWorkResponse.msg
                responseCode = netWorkResponse.code
                // data is serialized back to JSON and read again as dataType, so the payload gets
                // that type however the first parse held it.
                val dataStr = gson.toJson(netWorkResponse.data)
                val parsedData: Any = gson.fromJson(dataStr, dataType)
                // With parseData the "data" field of the original text is also kept as rawData,
                // read from responseStr rather than from the converted object.
                val dataResponse = if (parseData) {
                    val jsonElement =
                        JsonParser.parseString(responseStr).asJsonObject["data"]
                    // Objects and arrays are reserialized as compact JSON and a primitive keeps
                    // its string form, for example data 42 gives "42". Anything else gives an
                    // empty string.
                    val rawDataString = if (jsonElement.isJsonObject) {
                        val jsonObject = jsonElement.asJsonObject
                        Gson().toJson(jsonObject)
                    } else if (jsonElement.isJsonArray) {
                        val jsonArray = jsonElement.asJsonArray
                        Gson().toJson(jsonArray)
                    } else if (jsonElement.isJsonPrimitive) {
                        jsonElement.asString
                    } else {
                        ""
                    }
                    NetWorkResponse(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        parsedData,
                        netWorkStatus = NetWorkStatus.Success,
                        rawData = rawDataString,
                        serverTime = netWorkResponse.serverDate
                    )
                } else {
                    NetWorkResponse(
                        netWorkResponse.code ?: "-1000",
                        netWorkResponse.msg ?: "",
                        parsedData,
                        netWorkStatus = NetWorkStatus.Success,
                        serverTime = netWorkResponse.serverDate
                    )
                }
                if (dataResponse.isSuccess()) {
                    val key = when (guideType) {
                        GuideType.Daily -> "nav_guide_daily_shown"
                        GuideType.Plan -> "nav_guide_plan_shown"
                        GuideType.ErrorBook -> "nav_guide_error_shown"
                        GuideType.ParentCenter -> "nav_guide_parent_shown"
                    }
                    SharedPrefUtils.commitBoolean(key, true)
                }
            } else {
                // With no data the status is still Success, and only the code, message and server
                // date are carried.
                val dataResponse = NetWorkResponse<Any>(
                    netWorkResponse.code ?: "-1000",
                    netWorkResponse.msg ?: "",
                    netWorkStatus = NetWorkStatus.Success,
                    serverTime = netWorkResponse.serverDate
                )
                if (dataResponse.isSuccess()) {
                    val key = when (guideType) {
                        GuideType.Daily -> "nav_guide_daily_shown"
                        GuideType.Plan -> "nav_guide_plan_shown"
                        GuideType.ErrorBook -> "nav_guide_error_shown"
                        GuideType.ParentCenter -> "nav_guide_parent_shown"
                    }
                    SharedPrefUtils.commitBoolean(key, true)
                }
            }
        } catch (e: Exception) {
            Logger.error("RetrofitUtil", e.message ?: "")
            // Any exception lands here, JSON parsing included. If it is thrown before data is
            // handled, the code is -1001 with the network_error string. If it is thrown at or
            // after the conversion of data, the server's code and message set earlier are kept,
            // unless they are empty.
            val response = NetWorkResponse<Any>(
                if (responseCode.isEmpty()) "-1001" else responseCode,
                if (responseMsg.isEmpty()) getString2(com.tortetra.network.R.string.network_error) else responseMsg,
                netWorkStatus = NetWorkStatus.Failure
            )
            if (response.isSuccess()) {
                val key = when (guideType) {
                    GuideType.Daily -> "nav_guide_daily_shown"
                    GuideType.Plan -> "nav_guide_plan_shown"
                    GuideType.ErrorBook -> "nav_guide_error_shown"
                    GuideType.ParentCenter -> "nav_guide_parent_shown"
                }
                SharedPrefUtils.commitBoolean(key, true)
            }
        }
    }
}
