/*
 * Handles the Retrofit reply to the navigation guide status request and stores four guide flags
 * from it. Every outcome takes the same steps: a transport failure, an HTTP error, an empty body,
 * a special server code or a normal reply. It drops the path from RetrofitUtil.pendingCalls and
 * builds a NetWorkResponse<NavGuideStatus>. It then clears the owner's guide-fetching flag through
 * UserInfoImpl.setGuideFetching and writes the flags to SharedPrefUtils only when that response
 * reports success and holds data. A 2xx body is read with Gson twice: first as an untyped
 * NetWorkResponse for code, message, server date and extra, then its data field is converted to
 * NavGuideStatus.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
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
 * Callback for one guide-status call. path is the key removed from pendingCalls and compared with
 * the sign-in path. resetState decides whether codes 1001, 103 and 105 call
 * userProvider.resetState. rawData decides whether the JSON text of the "data" field is kept
 * beside the typed value. owner is the instance whose fetching flag is cleared.
 */
internal class GuideStatusCallback(
    private val path: String,
    private val resetState: Boolean,
    private val rawData: Boolean,
    private val owner: UserInfoImpl
) : Callback<ResponseBody> {

    /**
     * Transport-level failure such as no connection or a cancelled call; the throwable is neither
     * inspected nor logged.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the key here and at the start of onResponse means pendingCalls no longer lists
        // this path once the call has ended, whatever the outcome.
        RetrofitUtil.pendingCalls?.remove(path)
        // The fixed code "-1000" with the localized network error text marks a transport failure,
        // the same code an empty 2xx body gets in onResponse.
        val response = NetWorkResponse<NavGuideStatus>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
        // The fetching flag is cleared before any preference write, and every branch of both
        // methods does this, so no outcome leaves it set.
        UserInfoImpl.setGuideFetching(owner, false)
        // The four keys are written only when both checks pass; otherwise the stored flags keep
        // whatever values they already had.
        if (response.isSuccess && response.data != null) {
            SharedPrefUtils.commitBoolean(
                "nav_guide_daily_shown",
                response.data!!.dailyPractice
            )
            SharedPrefUtils.commitBoolean(
                "nav_guide_error_shown",
                response.data!!.mistakeNotebook
            )
            SharedPrefUtils.commitBoolean(
                "nav_guide_plan_shown",
                response.data!!.studyPlan
            )
            SharedPrefUtils.commitBoolean(
                "nav_guide_parent_shown",
                response.data!!.parentCenter
            )
        }
    }

    /**
     * A 2xx with a body is parsed and branched on its server code; any other HTTP status becomes a
     * Failure carrying that status.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.pendingCalls?.remove(path)
        if (response.isSuccessful) {
            // A 2xx without a body is treated like a transport failure with code "-1000" and
            // returns early, so nothing below runs on a null body.
            val body = response.body() ?: run {
                val result = NetWorkResponse<NavGuideStatus>("-1000", getString2(R.string.network_error), status = NetWorkStatus.Failure)
                UserInfoImpl.setGuideFetching(owner, false)
                if (result.isSuccess && result.data != null) {
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_daily_shown",
                        result.data!!.dailyPractice
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_error_shown",
                        result.data!!.mistakeNotebook
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_plan_shown",
                        result.data!!.studyPlan
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_parent_shown",
                        result.data!!.parentCenter
                    )
                }
                return
            }
            // These stay empty until the data branch fills them, so the catch block can tell
            // whether the server's own code and message were read. For example, a reply with code
            // "200" and message "ok" whose data fails to convert ends as a Failure with "200" and
            // "ok". A body that is not JSON ends with "-1001" and the network error text.
            var msg = ""
            var code = ""
            try {
                // ResponseBody.string() consumes the stream once; jsonString is kept because the
                // rawData branch parses the same text again.
                val jsonString: String = body.string()
                val gson = Gson()
                // Parsing into the raw NetWorkResponse class leaves data and extra untyped, so
                // data is not yet a NavGuideStatus and is converted again below.
                val success = gson.fromJson(jsonString, NetWorkResponse::class.java)
                // The server date is stored for every parsed body before the code is examined, so
                // error codes update it too.
                ServerDateStore.setServerDate(success.serverDate)
                Logger.error("-----", "---tag:::$path---code::::${success.code}")
                // Codes are tested in order: 1001, then 103 or 105 unless the path is the sign-in
                // path, then 2007. Anything else, including a null code, is handled as a normal
                // reply.
                when {
                    (success.code == "1001") -> {
                        // For 1001 the reset runs before the response is built and the flag
                        // cleared; for 103 and 105 it runs only after the flag is cleared.
                        if (resetState) {
                            Interfaces.userProvider.resetState()
                        }
                        val response = NetWorkResponse<NavGuideStatus>(
                            success.code,
                            success.msg ?: "",
                            serverDate = success.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        UserInfoImpl.setGuideFetching(owner, false)
                        if (response.isSuccess && response.data != null) {
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_daily_shown",
                                response.data!!.dailyPractice
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_error_shown",
                                response.data!!.mistakeNotebook
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_plan_shown",
                                response.data!!.studyPlan
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_parent_shown",
                                response.data!!.parentCenter
                            )
                        }
                    }

                    (success.code == "103" || success.code == "105") && path != "api/app/v1/user/signIn" -> {
                        // On the sign-in path, 103 and 105 skip this branch and reach the
                        // normal-reply handling in the else branch.
                        val response = NetWorkResponse<NavGuideStatus>(
                            success.code,
                            success.msg ?: "",
                            serverDate = success.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        UserInfoImpl.setGuideFetching(owner, false)
                        if (response.isSuccess && response.data != null) {
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_daily_shown",
                                response.data!!.dailyPractice
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_error_shown",
                                response.data!!.mistakeNotebook
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_plan_shown",
                                response.data!!.studyPlan
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_parent_shown",
                                response.data!!.parentCenter
                            )
                        }
                        if (resetState) {
                            Interfaces.userProvider.resetState()
                        }
                    }

                    success.code == "2007" -> {
                        // Code 2007 clears the provider's guide status regardless of resetState,
                        // then builds a Failure carrying "2007".
                        Interfaces.userProvider.clearGuideStatus()
                        val response = NetWorkResponse<NavGuideStatus>(
                            "2007",
                            success.msg ?: "",
                            serverDate = success.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        UserInfoImpl.setGuideFetching(owner, false)
                        if (response.isSuccess && response.data != null) {
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_daily_shown",
                                response.data!!.dailyPractice
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_error_shown",
                                response.data!!.mistakeNotebook
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_plan_shown",
                                response.data!!.studyPlan
                            )
                            SharedPrefUtils.commitBoolean(
                                "nav_guide_parent_shown",
                                response.data!!.parentCenter
                            )
                        }
                    }

                    else -> {
                        // A badge extra is applied before data is examined, so it takes effect
                        // whether or not data is null.
                        if (success.extra?.type == "badge" && success.extra?.data != null) {
                            // Only a non-empty list replaces the medals; an empty list, or extra
                            // data that is not a list, leaves the current medals as they are.
                            if ((success.extra?.data as? List<*>)?.isNotEmpty() == true) {
                                Interfaces.userProvider.medals.clear()
                                // The medal list is cleared and refilled rather than merged, and
                                // clearKids is then called on the provider.
                                Interfaces.userProvider.medals.addAll(success.extra?.data as List<MedalBean>)
                                Interfaces.userProvider.clearKids()
                            }
                        }
                        // A normal reply without data still gets Success status, with the code
                        // defaulting to "-1000" when the server sent none.
                        if (success.data == null) {
                            val response = NetWorkResponse<NavGuideStatus>(
                                success.code ?: "-1000",
                                success.msg ?: "",
                                serverDate = success.serverDate,
                                status = NetWorkStatus.Success
                            )
                            UserInfoImpl.setGuideFetching(owner, false)
                            if (response.isSuccess && response.data != null) {
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_daily_shown",
                                    response.data!!.dailyPractice
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_error_shown",
                                    response.data!!.mistakeNotebook
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_plan_shown",
                                    response.data!!.studyPlan
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_parent_shown",
                                    response.data!!.parentCenter
                                )
                            }
                        } else {
                            // Recorded before conversion so that, if converting data throws, the
                            // catch block reports the server's code and message instead of the
                            // defaults.
                            msg = success.msg ?: ""
                            code = success.code ?: ""
                            val type = NavGuideStatusTypeToken().type
                            // The untyped data is serialized back to JSON and read with the
                            // NavGuideStatus type token; a null result fails the !! check and ends
                            // in the catch block.
                            val data: NavGuideStatus = gson.fromJson<NavGuideStatus>(gson.toJson(success.data), type)!!
                            val response = if (rawData) {
                                // Also keep the raw JSON of the "data" field as a string
                                val rawJsonObj = JsonParser.parseString(jsonString).asJsonObject
                                // The original text is parsed again because success.data no longer
                                // holds its JSON form.
                                val rawElement = rawJsonObj.get("data")
                                // Objects and arrays are written back as JSON text, a primitive
                                // becomes its plain string (for example 5 becomes "5"), and a JSON
                                // null becomes an empty string.
                                val rawDataValue = when {
                                    rawElement.isJsonObject -> Gson().toJson(rawElement.asJsonObject)
                                    rawElement.isJsonArray -> Gson().toJson(rawElement.asJsonArray)
                                    rawElement.isJsonPrimitive -> rawElement.asString
                                    rawElement.isJsonNull -> ""
                                    else -> ""
                                }
                                NetWorkResponse<NavGuideStatus>(
                                    success.code ?: "-1000",
                                    success.msg ?: "",
                                    rawData = rawDataValue,
                                    data = data,
                                    serverDate = success.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            } else {
                                NetWorkResponse<NavGuideStatus>(
                                    success.code ?: "-1000",
                                    success.msg ?: "",
                                    data = data,
                                    serverDate = success.serverDate,
                                    status = NetWorkStatus.Success
                                )
                            }
                            UserInfoImpl.setGuideFetching(owner, false)
                            if (response.isSuccess && response.data != null) {
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_daily_shown",
                                    response.data!!.dailyPractice
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_error_shown",
                                    response.data!!.mistakeNotebook
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_plan_shown",
                                    response.data!!.studyPlan
                                )
                                SharedPrefUtils.commitBoolean(
                                    "nav_guide_parent_shown",
                                    response.data!!.parentCenter
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from reading, parsing or converting the body ends up here and only
                // its message is logged.
                Logger.error("RetrofitUtil", (e.message ?: ""))
                // An empty code falls back to "-1001" and an empty msg to the network error text;
                // values already taken from the server are kept.
                val response = NetWorkResponse<NavGuideStatus>(
                    code.ifEmpty { "-1001" },
                    msg.ifEmpty { getString2(R.string.network_error) },
                    status = NetWorkStatus.Failure
                )
                UserInfoImpl.setGuideFetching(owner, false)
                if (response.isSuccess && response.data != null) {
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_daily_shown",
                        response.data!!.dailyPractice
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_error_shown",
                        response.data!!.mistakeNotebook
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_plan_shown",
                        response.data!!.studyPlan
                    )
                    SharedPrefUtils.commitBoolean(
                        "nav_guide_parent_shown",
                        response.data!!.parentCenter
                    )
                }
            }
        } else {
            // For a non-2xx status the HTTP code becomes the response code as text, for example
            // 404 becomes "404", and the body is never read.
            val response = NetWorkResponse<NavGuideStatus>(
                response.code().toString(),
                response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            UserInfoImpl.setGuideFetching(owner, false)
            if (response.isSuccess && response.data != null) {
                SharedPrefUtils.commitBoolean(
                    "nav_guide_daily_shown",
                    response.data!!.dailyPractice
                )
                SharedPrefUtils.commitBoolean(
                    "nav_guide_error_shown",
                    response.data!!.mistakeNotebook
                )
                SharedPrefUtils.commitBoolean(
                    "nav_guide_plan_shown",
                    response.data!!.studyPlan
                )
                SharedPrefUtils.commitBoolean(
                    "nav_guide_parent_shown",
                    response.data!!.parentCenter
                )
            }
        }
    }
}
