/*
 * Completes a user-refresh HTTP call and reports through the waiting coroutine whether a new user
 * was stored. Each outcome (transport failure, empty body, non-2xx status, or a parsed server
 * envelope) becomes a NetWorkResponse. The same decision block then runs on it: it does nothing if
 * the coroutine is no longer active, resumes false if the UserInfoImpl session changed, and stores
 * the user and resumes true on success with a UserBean. Otherwise it may call onSessionExpired
 * before resuming false. Depending on the server code and the constructor flags,
 * Interfaces.userProvider state is also reset or edited.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.UserBean
import com.tortetra.biz.user.model.withSelectedKid
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback that stores the refreshed user and resumes the waiting coroutine
 * with whether the refresh succeeded.
 */
class RefreshUserInfoCallback(
    private val tag: String,
    private val resetOnError: Boolean,
    private val rawData: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val userInfoImpl: UserInfoImpl,
    private val session: UserInfoImpl.UserSession,
    private val reloginOnError: Boolean,
) : Callback<ResponseBody> {
    /**
     * Handles transport-level failures. The response built here has code "-1000", Failure status
     * and no data, so the block below ends in resume(false).
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Drops the entry registered under tag from the call map. The safe call tolerates a null
        // map.
        RetrofitUtil.callMap()?.remove(tag)
        val response =
            NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null)
        // isActive is false once the coroutine is cancelled or already resumed. In that case
        // nothing is stored and resume is not called a second time.
        if (continuation.isActive) {
            val d = response.data
            val user = d as? UserBean
            val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
            // Compares the current session with the one captured when the request started. If it
            // changed, the result is discarded and the caller gets false, so a late response
            // cannot write into a newer session.
            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                continuation.resume(false)
                return
            }
            if (response.isSuccess && user != null) {
                // The stored user is the received user passed through withSelectedKid, together
                // with the user held before this call and the current avatar state value.
                userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                continuation.resume(true)
                return
            }
            // Codes 103, 105 and 1001 lead to onSessionExpired only when reloginOnError is set.
            // Any other code just resumes false.
            if (reloginOnError && setOf("103", "105", "1001").contains(response.code)) {
                userInfoImpl.onSessionExpired()
            }
            continuation.resume(false)
        }
    }

    /**
     * Non-2xx statuses go to the final else. A 2xx response with no body is treated like a network
     * error, and a 2xx body is parsed and branched on its server code.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.callMap()?.remove(tag)
        if (response.isSuccessful) {
            val body = response.body()
            // A successful status with a null body follows the same path as onFailure, with code
            // "-1000".
            if (body == null) {
                val resp =
                    NetWorkResponse<Any>("-1000", getString2(R.string.network_error), null, null, null, null, NetWorkStatus.Failure, null)
                if (continuation.isActive) {
                    val d = resp.data
                    val user = d as? UserBean
                    val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                    if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                        continuation.resume(false)
                        return
                    }
                    if (resp.isSuccess && user != null) {
                        userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                        continuation.resume(true)
                        return
                    }
                    if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                        userInfoImpl.onSessionExpired()
                    }
                    continuation.resume(false)
                }
                return
            }
            // message and code of a response carrying data, reported if parsing it fails
            var errorMsg: String? = ""
            var errorCode: String? = ""
            try {
                // string() reads and consumes the body, so the text is kept in responseObject for
                // the rawData re-parse below. A read or parse error here reaches the catch with
                // empty errorCode and errorMsg.
                val responseObject = body.string()
                val gson = Gson()
                // Parsing with the raw class leaves data in Gson's untyped form, so it is
                // converted to UserBean further down.
                val netWorkResponse = gson.fromJson(responseObject, NetWorkResponse::class.java)

                // The server date is recorded for every parsed body, whatever its code.
                ServerDateStore.setServerDate(netWorkResponse.serverDate)

                Logger.error("-----", "---tag:::" + tag + "---code::::" + netWorkResponse.code)
                // For 1001 the provider state is reset (when resetOnError is set) before the
                // continuation resumes. Because 1001 is in the relogin code set, the block then
                // calls onSessionExpired when reloginOnError is set.
                if (netWorkResponse.code == "1001") {
                    if (resetOnError) {
                        Interfaces.userProvider.resetState()
                    }
                    val resp = NetWorkResponse<Any>(
                        netWorkResponse.code,
                        netWorkResponse.msg ?: "",
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        netWorkResponse.serverDate
                    )
                    if (continuation.isActive) {
                        val d = resp.data
                        val user = d as? UserBean
                        val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                            continuation.resume(false)
                            return
                        }
                        if (resp.isSuccess && user != null) {
                            userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                            continuation.resume(true)
                            return
                        }
                        if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                            userInfoImpl.onSessionExpired()
                        }
                        continuation.resume(false)
                    }
                } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                    val resp = NetWorkResponse<Any>(
                        netWorkResponse.code,
                        netWorkResponse.msg ?: "",
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        netWorkResponse.serverDate
                    )
                    if (continuation.isActive) {
                        val d = resp.data
                        val user = d as? UserBean
                        val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                        // Same decision block as elsewhere, written as if/else so that execution
                        // continues to the reset below.
                        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                            continuation.resume(false)
                        } else if (resp.isSuccess && user != null) {
                            userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                            continuation.resume(true)
                        } else {
                            if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                                userInfoImpl.onSessionExpired()
                            }
                            continuation.resume(false)
                        }
                    }
                    // Unlike the 1001 branch, this reset runs after the continuation is resumed.
                    // It also runs when the continuation was no longer active.
                    if (resetOnError) {
                        Interfaces.userProvider.resetState()
                    }
                } else if (netWorkResponse.code == "2007") {
                    // The guide status is cleared first. 2007 is outside the relogin code set and
                    // its response carries no data, so this branch never resumes true.
                    Interfaces.userProvider.clearGuideStatus()
                    val resp = NetWorkResponse<Any>(
                        "2007",
                        netWorkResponse.msg ?: "",
                        null,
                        null,
                        null,
                        null,
                        NetWorkStatus.Failure,
                        netWorkResponse.serverDate
                    )
                    if (!continuation.isActive) {
                        return
                    }
                    val d = resp.data
                    val user = d as? UserBean
                    val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                    if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                        continuation.resume(false)
                        return
                    }
                    if (resp.isSuccess && user != null) {
                        userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                        continuation.resume(true)
                        return
                    }
                    if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                        userInfoImpl.onSessionExpired()
                    }
                    continuation.resume(false)
                } else {
                    val extra = netWorkResponse.extra
                    // A badge extra with a non-empty data list replaces the provider's medals and
                    // clears its kids. An empty or null list leaves both untouched.
                    if (extra != null && extra.type == "badge") {
                        if (!extra.data.isNullOrEmpty()) {
                            Interfaces.userProvider.medals.clear()
                            Interfaces.userProvider.medals.addAll(extra.data!!)
                            Interfaces.userProvider.clearKids()
                        }
                    }
                    if (netWorkResponse.data != null) {
                        // Recorded before conversion, so a failure while building the UserBean is
                        // reported with the server's own code and message instead of -1001.
                        errorMsg = netWorkResponse.msg
                        errorCode = netWorkResponse.code
                        val type = object : TypeToken<UserBean>() {}.type
                        // Round-trips the untyped data through JSON to get a UserBean. A null
                        // result makes !! throw, which also lands in the catch.
                        val userBean = gson.fromJson<UserBean>(gson.toJson(netWorkResponse.data), type)!!
                        if (rawData) {
                            val json = JsonParser.parseString(responseObject)
                            val dataElement = json.asJsonObject.get("data")
                            // Turns the data field into text. Objects and arrays are
                            // re-serialized, a primitive gives its string value, and JSON null
                            // gives an empty string. For example, {"id":1} gives the text
                            // {"id":1}, while "abc" gives abc.
                            val dataStr = when {
                                dataElement.isJsonObject -> Gson().toJson(dataElement.asJsonObject)
                                dataElement.isJsonArray -> Gson().toJson(dataElement.asJsonArray)
                                dataElement.isJsonPrimitive -> dataElement.asString
                                dataElement.isJsonNull -> ""
                                else -> ""
                            }
                            // Matches the non-raw response below, except that the data text is
                            // also passed alongside the parsed user.
                            val resp = NetWorkResponse(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                userBean,
                                null,
                                null,
                                dataStr,
                                NetWorkStatus.Success,
                                netWorkResponse.serverDate
                            )
                            if (! continuation.isActive) {
                                return
                            }
                            // resp.data is already typed as UserBean here, so no cast is needed.
                            // It is stored only when resp.isSuccess also holds.
                            val user = resp.data
                            val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                continuation.resume(false)
                                return
                            }
                            if (resp.isSuccess && user != null) {
                                userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                                continuation.resume(true)
                                return
                            }
                            if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                                userInfoImpl.onSessionExpired()
                            }
                            continuation.resume(false)
                        } else {
                            val resp = NetWorkResponse(
                                netWorkResponse.code ?: "-1000",
                                netWorkResponse.msg ?: "",
                                userBean,
                                null,
                                null,
                                null,
                                NetWorkStatus.Success,
                                netWorkResponse.serverDate
                            )
                            if (! continuation.isActive) {
                                return
                            }
                            val user = resp.data
                            val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                continuation.resume(false)
                                return
                            }
                            if (resp.isSuccess && user != null) {
                                userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                                continuation.resume(true)
                                return
                            }
                            if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                                userInfoImpl.onSessionExpired()
                            }
                            continuation.resume(false)
                        }
                    } else {
                        // With no data there is no user to store, so this path resumes false. It
                        // can still call onSessionExpired when the sign-in tag returned 103 or 105
                        // and reloginOnError is set.
                        val resp = NetWorkResponse<Any>(
                            netWorkResponse.code ?: "-1000",
                            netWorkResponse.msg ?: "",
                            null,
                            null,
                            null,
                            null,
                            NetWorkStatus.Success,
                            netWorkResponse.serverDate
                        )
                        if (! continuation.isActive) {
                            return
                        }
                        val d = resp.data
                        val user = d as? UserBean
                        val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                            continuation.resume(false)
                            return
                        }
                        if (resp.isSuccess && user != null) {
                            userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                            continuation.resume(true)
                            return
                        }
                        if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                            userInfoImpl.onSessionExpired()
                        }
                        continuation.resume(false)
                    }
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                // Falls back to -1001 and the generic network error text when the exception came
                // before errorCode and errorMsg were filled. For example, malformed JSON at
                // fromJson leaves both empty.
                val code = if (errorCode.isNullOrEmpty()) "-1001" else errorCode
                val msg = if (errorMsg.isNullOrEmpty()) getString2(R.string.network_error) else errorMsg
                val resp = NetWorkResponse<Any>(
                    code,
                    msg,
                    null,
                    null,
                    null,
                    null,
                    NetWorkStatus.Failure,
                    null
                )
                if (continuation.isActive) {
                    val d = resp.data
                    val user = d as? UserBean
                    val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                    if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                        continuation.resume(false)
                    } else {
                        if (resp.isSuccess && user != null) {
                            userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                            continuation.resume(true)
                        } else {
                            if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                                userInfoImpl.onSessionExpired()
                            }
                            continuation.resume(false)
                        }
                    }
                }
            }
        } else {
            // Non-2xx statuses use the HTTP status as the code; for example, 500 becomes "500",
            // which is outside the relogin code set.
            val resp = NetWorkResponse<Any>(
                response.code().toString(), response.message() ?: "", null, null, null, null, NetWorkStatus.Failure, null
            )
            if (continuation.isActive) {
                val d = resp.data
                val user = d as? UserBean
                val before = UserInfoImpl.getUserInfoOf(userInfoImpl)
                if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                    continuation.resume(false)
                    return
                }
                if (resp.isSuccess && user != null) {
                    userInfoImpl.storeUser(user.withSelectedKid(before, userInfoImpl.avatarState.value), true)
                    continuation.resume(true)
                    return
                }
                if (reloginOnError && setOf("103", "105", "1001").contains(resp.code)) {
                    userInfoImpl.onSessionExpired()
                }
                continuation.resume(false)
            }
        }
    }
}
