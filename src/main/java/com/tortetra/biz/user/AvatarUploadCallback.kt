/*
 * Handles the Retrofit result of an avatar upload whose body arrives as raw text, and turns every
 * outcome into an update of the shared avatar edit status. Each path first removes the pending
 * call stored under `path` in RetrofitUtil's call map. It then sorts the outcome into a transport
 * failure, an HTTP error, an empty body, or a JSON envelope whose `code` selects a branch, and
 * wraps that outcome in a NetWorkResponse. From that response, one repeated block either writes
 * the returned URL into the child whose kidId equals getEditingText() and reports SUCCESS, or
 * reports FAIL. Because the target child is read from getEditingText() when the result arrives,
 * the editing text has to be set before the request is sent.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.EditAvatarStatus
import com.tortetra.base.getAvatarEditStatus
import com.tortetra.base.getEditingText
import com.tortetra.base.setEditingText
import com.tortetra.common.projectbase.Interfaces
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

/**
 * `path` is both the call-map key and the value compared with the sign-in path. `resetUser`
 * decides whether user provider state is reset on codes 1001, 103 and 105, `parseData` decides
 * whether the raw `data` text is attached as rawData, and `userInfoImpl` supplies and stores the
 * user info whose children are searched.
 */
class AvatarUploadCallback(
    private val path: String,
    private val resetUser: Boolean,
    private val parseData: Boolean,
    private val userInfoImpl: UserInfoImpl
) : Callback<ResponseBody> {
    /**
     * Retrofit calls this when no HTTP response was produced, for example on a network error or a
     * cancelled call. The response built here carries code "-1000" and the network_error text;
     * unless it reports isSuccess with non-empty data, control falls through to the FAIL at the
     * end.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The entry is removed before any branching, so every outcome drops the finished call from
        // the map.
        RetrofitUtil.getCallMap()?.remove(path)
        var success = false
        val r = NetWorkResponse<String>("-1000", R.string.network_error.getString2(), status = NetWorkStatus.Failure)
        if (r.isSuccess) {
            if (!r.data.isNullOrEmpty()) {
                // A null user info or a null children list makes `info` null through the safe
                // calls, which leads to FAIL below.
                val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                if (info != null) {
                    info.avatarUrl = r.data
                    // Clearing the editing text ends the edit, so the kid id is no longer held
                    // once the URL has been stored.
                    setEditingText("")
                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                    success = true
                }
                // This runs whether or not a child matched, so the user info object is written
                // back after the in-place avatarUrl change. The `!!` throws NullPointerException
                // if no user info is present here.
                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                if (!success)
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                return
            }
        }
        getAvatarEditStatus().value = EditAvatarStatus.FAIL
    }

    override fun onResponse(
        call: Call<ResponseBody>, response: Response<ResponseBody>
    ) {

        RetrofitUtil.getCallMap()?.remove(path)
        // For a non-2xx reply, the HTTP status becomes the code (for example "500") and the reason
        // phrase becomes the message.
        if (!response.isSuccessful) {
            var success = false
            val r =
                NetWorkResponse<String>(
                    response.code().toString(), response.message() ?: "", status = NetWorkStatus.Failure
                )
            if (r.isSuccess && !r.data.isNullOrEmpty()) {
                val info =
                    userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                if (info != null) {
                    info.avatarUrl = r.data
                    setEditingText("")
                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                    success = true
                }
                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                if (!success)
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
            } else {
                getAvatarEditStatus().value = EditAvatarStatus.FAIL
            }
            return
        }
        // A 2xx response can still have a null body, for example a 204, and that case gets the
        // same "-1000" handling as onFailure.
        val body = response.body()
        if (body == null) {
            var success = false
            val r = NetWorkResponse<String>("-1000", R.string.network_error.getString2(), status = NetWorkStatus.Failure)
            if (r.isSuccess && !r.data.isNullOrEmpty()) {
                val info =
                    userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                if (info != null) {
                    info.avatarUrl = r.data
                    setEditingText("")
                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                    success = true
                }
                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                if (!success)
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
            } else {
                getAvatarEditStatus().value = EditAvatarStatus.FAIL
            }
            return
        }
        var message = ""
        var code = ""
        try {
            // string() consumes the body, so the text is kept in `strings` and reused when `data`
            // is parsed again below.
            val strings = body.string()
            val gson = Gson()
            // The envelope is read into the raw NetWorkResponse class, and the server date is
            // stored before any code check, so every parsed envelope updates it.
            val baseReturn = gson.fromJson(strings, NetWorkResponse::class.java)
            ServerDateStore.setServerDate(baseReturn.serverDate)
            Logger.error("-----","---tag:::${
            path}---code::::${baseReturn.code}"
            )
            // For code "1001", the optional user reset happens before the status update; the
            // response is built with null data and Failure status.
            if (baseReturn.code == "1001") {
                if (resetUser)
                    Interfaces.getUserProvider().resetState()
                var success = false
                val r = NetWorkResponse<String>(
                    baseReturn.code, baseReturn.msg ?: "", null,
                    status = NetWorkStatus.Failure, serverDate = baseReturn.serverDate
                )
                if (r.isSuccess) {
                    if (!r.data.isNullOrEmpty()) {
                        val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                        if (info != null) {
                            info.avatarUrl = r.data
                            setEditingText("")
                            getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                            success = true
                        }
                        userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                        if (!success)
                            getAvatarEditStatus().value = EditAvatarStatus.FAIL
                        return
                    }
                }
                getAvatarEditStatus().value = EditAvatarStatus.FAIL
                return
            }
            // Codes "103" and "105" are handled here except on the sign-in path, which continues
            // to the general branches. In this branch the reset happens after the status update,
            // the reverse of the 1001 order.
            if ((baseReturn.code == "103"||baseReturn.code == "105") && path != "api/app/v1/user/signIn") {
                var success = false
                val r = NetWorkResponse<String>(
                    baseReturn.code, baseReturn.msg ?: "", null,
                    status = NetWorkStatus.Failure, serverDate = baseReturn.serverDate
                )
                if (r.isSuccess && !r.data.isNullOrEmpty()) {
                    val info =
                        userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                    if (info != null) {
                        info.avatarUrl = r.data
                        setEditingText("")
                        getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                        success = true
                    }
                    userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                    if (!success)
                        getAvatarEditStatus().value = EditAvatarStatus.FAIL
                } else {
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                }
                if (resetUser)
                    Interfaces.getUserProvider().resetState()
                return
            }
            // For "2007", the guide status is cleared before the failure response is built with
            // null data.
            if (baseReturn.code == "2007") {
                Interfaces.getUserProvider().clearGuideStatus()
                var success = false
                val r = NetWorkResponse<String>(
                    "2007", baseReturn.msg ?: "", null,
                    status = NetWorkStatus.Failure, serverDate = baseReturn.serverDate
                )
                if (r.isSuccess) {
                    if (!r.data.isNullOrEmpty()) {
                        val info =
                            userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                        if (info != null) {
                            info.avatarUrl = r.data
                            setEditingText("")
                            getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                            success = true
                        }
                        userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                        if (!success)
                            getAvatarEditStatus().value = EditAvatarStatus.FAIL
                        return
                    }
                }
                getAvatarEditStatus().value = EditAvatarStatus.FAIL
                return
            } else {
                // For every code not handled above, a "badge" extra with data replaces the medal
                // list in place and clears the kids, and this happens before `data` is examined.
                if (baseReturn.extra?.type == "badge" && !baseReturn.extra?.data.isNullOrEmpty()) {
                    Interfaces.getUserProvider().getMedals().clear()
                    Interfaces.getUserProvider().getMedals().addAll(baseReturn.extra?.data!!)
                    Interfaces.getUserProvider().clearKids()
                }
                // Recording message and code here means the catch block reports the server's
                // values instead of its defaults if a later step throws.
                if (baseReturn.data != null) {
                    message = baseReturn.msg ?: ""
                    code = baseReturn.code ?: ""
                    val type = object : TypeToken<String>() {}.type
                    // `data` is serialized back to JSON and read as a String. A JSON string such
                    // as "a.png" becomes a.png, while a non-string value such as an object makes
                    // the read throw, which lands in the catch block.
                    val readValue = gson.fromJson<String>(gson.toJson(baseReturn.data), type)!!
                    if (parseData) {
                        // The body is parsed again to get `data` as text: objects and arrays are
                        // re-serialized, primitives are taken as their string, and JSON null
                        // becomes empty.
                        var token = JsonParser.parseString(strings).asJsonObject["data"]
                        val readString2 = if (token.isJsonObject) {
                            Gson().toJson(token.asJsonObject)
                        } else if (token.isJsonArray) {
                            Gson().toJson(token.asJsonArray)
                        } else if (token.isJsonPrimitive) {
                            token.asString
                        } else if (token.isJsonNull) {
                            ""
                        } else ""
                        var success = false
                        // This response carries Success status, with readValue as the data and the
                        // text extracted above as rawData.
                        val r = NetWorkResponse(
                            baseReturn.code ?: "-1000", baseReturn.msg ?: "", readValue, rawData = readString2,
                            status = NetWorkStatus.Success, serverDate = baseReturn.serverDate
                        )
                        if (r.isSuccess) {
                            if (!r.data.isNullOrEmpty()) {
                                val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                                if (info != null) {
                                    info.avatarUrl = r.data
                                    setEditingText("")
                                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                                    success = true
                                }
                                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                                if (!success)
                                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                                return
                            }
                        }
                    } else {
                        // Without parseData, the same Success response is built but with no
                        // rawData.
                        var success = false
                        val r = NetWorkResponse(
                            baseReturn.code ?: "-1000", baseReturn.msg ?: "", readValue,
                            status = NetWorkStatus.Success, serverDate = baseReturn.serverDate
                        )
                        if (r.isSuccess) {
                            if (!r.data.isNullOrEmpty()) {
                                val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                                if (info != null) {
                                    info.avatarUrl = r.data
                                    setEditingText("")
                                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                                    success = true
                                }
                                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                                if (!success)
                                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                                return
                            }
                        }
                    }
                    // Reached when the response does not report isSuccess or readValue is empty,
                    // so the edit is marked FAIL.
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                    return
                } else {
                    // With null `data`, the response is built with null data, so the non-empty
                    // check fails and the FAIL at the end of this branch applies.
                    var success = false
                    val r = NetWorkResponse<String>(
                        baseReturn.code ?: "-1000", baseReturn.msg ?: "", null,
                        status = NetWorkStatus.Success, serverDate = baseReturn.serverDate
                    )
                    if (r.isSuccess) {
                        if (!r.data.isNullOrEmpty()) {
                            val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                            if (info != null) {
                                info.avatarUrl = r.data
                                setEditingText("")
                                getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                                success = true
                            }
                            userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                            if (!success)
                                getAvatarEditStatus().value = EditAvatarStatus.FAIL
                            return
                        }
                    }
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
                    return
                }
            }
        } catch (ex: Exception) {
            // Any exception from reading, parsing or the branches above ends here. The code
            // defaults to "-1001" and the message to network_error unless both were already set at
            // step 194; for example, a throw after code "0" was recorded keeps "0".
            Logger.error("RetrofitUtil", ex.message ?: "")
            code = code.ifEmpty { "-1001" }
            message = message.ifEmpty { R.string.network_error.getString2() }

            var success = false
            // The catch block builds a Failure response without data, and the shared update block
            // below uses it.
            val r = NetWorkResponse<String>(code, message, status = NetWorkStatus.Failure)
            if (r.isSuccess && !r.data.isNullOrEmpty()) {
                val info = userInfoImpl.getUserInfo()?.children?.find { it.kidId == getEditingText() }
                if (info != null) {
                    info.avatarUrl = r.data
                    setEditingText("")
                    getAvatarEditStatus().value = EditAvatarStatus.SUCCESS
                    success = true
                }
                userInfoImpl.setUserInfo(userInfoImpl.getUserInfo()!!)
                if (!success)
                    getAvatarEditStatus().value = EditAvatarStatus.FAIL
            } else {
                getAvatarEditStatus().value = EditAvatarStatus.FAIL
            }
        }
    }

}
