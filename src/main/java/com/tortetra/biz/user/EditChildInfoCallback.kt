/*
 * Turns the reply to a child-info edit call into a Boolean for a suspended coroutine and, on
 * success, writes the returned child fields into the cached user info. Retrofit calls either
 * onFailure or onResponse, and both first drop the call's tag from RetrofitUtil's pending-call
 * map, then build a NetWorkResponse<ChildInfo> from whatever arrived. Each branch then runs the
 * same tail: do nothing if the continuation is no longer active, resume false if the UserInfoImpl
 * session differs from the one captured at construction, otherwise merge the data into the
 * matching cached child, store it with setUserInfo and resume true, or resume false when the
 * response is not a success with data. Server codes 1001, 103/105 and 2007 also trigger
 * user-provider side effects around that tail.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One instance serves one call: tag is the key removed from the pending-call map and is also
 * compared with the sign-in path, resetState decides whether codes 1001, 103 and 105 reset the
 * user provider, extractRaw decides whether the raw JSON of "data" is kept, and session is the
 * UserInfoImpl session the result must still match. Each path resumes the continuation at most
 * once, and the catch block's isActive check keeps a later exception from resuming it again.
 */
class EditChildInfoCallback(
    private val tag: String,
    private val resetState: Boolean,
    private val extractRaw: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val impl: UserInfoImpl,
    private val session: UserInfoImpl.UserSession
) : Callback<ResponseBody> {

    /**
     * Runs when no HTTP reply was obtained. The failure response carries code "-1000" and the
     * network_error string and no data argument, and then goes through the same session check and
     * merge as every other path.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the tag comes before any early return, so the pending map is cleared on every
        // outcome; the safe call skips this when pendingCalls() returns null.
        RetrofitUtil.pendingCalls()?.remove(tag)
        val message = getString2(R.string.network_error)
        val response = NetWorkResponse<ChildInfo>("-1000", message, status = NetWorkStatus.Failure)

        // isActive is false once the coroutine is cancelled or already resumed; resuming an
        // already-resumed continuation throws, so every resume in this class sits behind this
        // check.
        if (continuation.isActive) {
            // A session that differs (by equals) from the one captured when the call started marks
            // the result as stale: the continuation gets false and the cached user info is left
            // untouched.
            if (UserInfoImpl.sessionOf(impl) != session) {
                continuation.resume(false)
                return
            }

            // The merge runs only for a response that reports success and carries child data;
            // anything else resumes false.
            if (response.isSuccess && null != response.data) {
                val userInfo = UserInfoImpl.getUserInfoOf(impl)
                // Lookup is by kidId among the cached children. A null user info or null children
                // list makes kidInfo null through the safe calls, and a child that is not cached
                // gives false instead of being added.
                val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                if (null == kidInfo) {
                    continuation.resume(false)
                } else {
                    // The found ChildInfo is the object inside userInfo.children, so these
                    // assignments change the cached list in place. Nickname, avatar, grade, grade
                    // text and sex are copied exactly as returned.
                    kidInfo.nickname = response.data!!.nickname
                    kidInfo.avatarUrl = response.data!!.avatarUrl
                    kidInfo.grade = response.data!!.grade
                    kidInfo.gradeText = response.data!!.gradeText
                    kidInfo.sex = response.data!!.sex
                    // Province and city keep their cached values when the server sends null: a
                    // null cityName in the reply leaves the stored cityName as it was. The vip
                    // fields below are copied without that fallback.
                    kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                    kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                    kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                    kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                    kidInfo.vipState = response.data!!.vipState
                    kidInfo.vipEndDate = response.data!!.vipEndDate
                    kidInfo.vipType = response.data!!.vipType
                    // userInfo!! cannot throw here, because a non-null kidInfo was reached through
                    // userInfo?.children. setUserInfo is called before resume, so the update is in
                    // place when the caller continues.
                    impl.setUserInfo(userInfo!!)
                    continuation.resume(true)
                }
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * Runs when an HTTP reply arrived; it splits into a non-2xx status, a 2xx reply with no body,
     * and a 2xx body that is parsed and dispatched on the server's code field.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        RetrofitUtil.pendingCalls()?.remove(tag)
        // code and msg stay empty unless the generic branch finds server data; the catch block
        // treats empty as "not yet known" and falls back to -1001 and network_error.
        var msg = ""
        var code = ""
        // isSuccessful is Retrofit's HTTP 2xx test; the server's own code is read only inside this
        // branch.
        if (response.isSuccessful) {
            val bodyObject = response.body()
            // A 2xx reply with no body is reported like a transport failure, with code "-1000".
            if (null == bodyObject) {
                val message = getString2(R.string.network_error)
                // This local val shadows the Retrofit response parameter for the rest of the
                // block, so response.isSuccess and response.data below read the NetWorkResponse.
                val response = NetWorkResponse<ChildInfo>("-1000", message, status = NetWorkStatus.Failure)

                if (continuation.isActive) {
                    if (UserInfoImpl.sessionOf(impl) != session) {
                        continuation.resume(false)
                        return
                    }

                    if (response.isSuccess && null != response.data) {
                        val userInfo = UserInfoImpl.getUserInfoOf(impl)
                        val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                        if (null == kidInfo) {
                            continuation.resume(false)
                        } else {
                            kidInfo.nickname = response.data!!.nickname
                            kidInfo.avatarUrl = response.data!!.avatarUrl
                            kidInfo.grade = response.data!!.grade
                            kidInfo.gradeText = response.data!!.gradeText
                            kidInfo.sex = response.data!!.sex
                            kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                            kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                            kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                            kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                            kidInfo.vipState = response.data!!.vipState
                            kidInfo.vipEndDate = response.data!!.vipEndDate
                            kidInfo.vipType = response.data!!.vipType
                            impl.setUserInfo(userInfo!!)
                            continuation.resume(true)
                        }
                    } else {
                        continuation.resume(false)
                    }
                }
            } else {
                // Reading, parsing, side effects and resuming all sit in one try, so malformed
                // JSON, a failed ChildInfo conversion or a throwing provider call all end in the
                // catch below.
                try {
                    // string() consumes the OkHttp body, which can be read only once; the raw-data
                    // step further down therefore re-parses this jsonString rather than the body.
                    val jsonString = bodyObject.string()
                    val gson = Gson()
                    // Parsed against the raw NetWorkResponse class, so data is not a ChildInfo
                    // yet; it is converted further down.
                    val netWorkResponse = gson.fromJson(jsonString, NetWorkResponse::class.java)
                    // The server date is stored for every parsed reply before the code is
                    // inspected, so error replies update it too.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    Logger.error("-----", "---tag:::$tag---code::::${netWorkResponse.code}")
                    // Code 1001: the user provider is reset first when resetState is set, before
                    // the continuation is considered and whether or not it is still active.
                    if (netWorkResponse.code == "1001") {
                        if (resetState) {
                            Interfaces.getUserProvider().resetState()
                        }

                        val message = netWorkResponse.msg ?: ""
                        // Data is passed as null, so the null-data check below sends this path to
                        // resume(false).
                        val response = NetWorkResponse<ChildInfo>(netWorkResponse.code, message, null, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Failure)

                        if (continuation.isActive) {
                            if (UserInfoImpl.sessionOf(impl) != session) {
                                continuation.resume(false)
                                return
                            }

                            if (response.isSuccess && null != response.data) {
                                val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                                if (null == kidInfo) {
                                    continuation.resume(false)
                                } else {
                                    kidInfo.nickname = response.data!!.nickname
                                    kidInfo.avatarUrl = response.data!!.avatarUrl
                                    kidInfo.grade = response.data!!.grade
                                    kidInfo.gradeText = response.data!!.gradeText
                                    kidInfo.sex = response.data!!.sex
                                    kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                                    kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                                    kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                                    kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                                    kidInfo.vipState = response.data!!.vipState
                                    kidInfo.vipEndDate = response.data!!.vipEndDate
                                    kidInfo.vipType = response.data!!.vipType
                                    impl.setUserInfo(userInfo!!)
                                    continuation.resume(true)
                                }
                            } else {
                                continuation.resume(false)
                            }
                        }
                    } else if ((netWorkResponse.code == "103" || netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        val message = netWorkResponse.msg ?: ""
                        val response = NetWorkResponse<ChildInfo>(netWorkResponse.code, message, null, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Failure)

                        if (continuation.isActive) {
                            // This branch uses else-if instead of return, so control always
                            // reaches the resetState step below, even after a session mismatch.
                            if (UserInfoImpl.sessionOf(impl) != session) {
                                continuation.resume(false)
                            } else if (response.isSuccess && null != response.data) {
                                val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                                if (null == kidInfo) {
                                    continuation.resume(false)
                                } else {
                                    kidInfo.nickname = response.data!!.nickname
                                    kidInfo.avatarUrl = response.data!!.avatarUrl
                                    kidInfo.grade = response.data!!.grade
                                    kidInfo.gradeText = response.data!!.gradeText
                                    kidInfo.sex = response.data!!.sex
                                    kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                                    kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                                    kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                                    kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                                    kidInfo.vipState = response.data!!.vipState
                                    kidInfo.vipEndDate = response.data!!.vipEndDate
                                    kidInfo.vipType = response.data!!.vipType
                                    impl.setUserInfo(userInfo!!)
                                    continuation.resume(true)
                                }
                            } else {
                                continuation.resume(false)
                            }
                        }

                        // Unlike code 1001, the reset here runs after the continuation has been
                        // resumed, and also when it was no longer active; an exception from it is
                        // caught below without a second resume.
                        if (resetState) {
                            Interfaces.getUserProvider().resetState()
                        }
                    } else if (netWorkResponse.code == "2007") {
                        Interfaces.getUserProvider().clearGuideStatus()

                        val message = netWorkResponse.msg ?: ""
                        // The literal "2007" equals the server code here; data is null, so this
                        // path also ends in resume(false).
                        val response = NetWorkResponse<ChildInfo>("2007", message, null, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Failure)

                        if (continuation.isActive) {
                            if (UserInfoImpl.sessionOf(impl) != session) {
                                continuation.resume(false)
                                return
                            }

                            if (response.isSuccess && null != response.data) {
                                val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                                if (null == kidInfo) {
                                    continuation.resume(false)
                                } else {
                                    kidInfo.nickname = response.data!!.nickname
                                    kidInfo.avatarUrl = response.data!!.avatarUrl
                                    kidInfo.grade = response.data!!.grade
                                    kidInfo.gradeText = response.data!!.gradeText
                                    kidInfo.sex = response.data!!.sex
                                    kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                                    kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                                    kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                                    kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                                    kidInfo.vipState = response.data!!.vipState
                                    kidInfo.vipEndDate = response.data!!.vipEndDate
                                    kidInfo.vipType = response.data!!.vipType
                                    impl.setUserInfo(userInfo!!)
                                    continuation.resume(true)
                                }
                            } else {
                                continuation.resume(false)
                            }
                        }
                    } else {
                        // Any other code: a badge payload in extra is applied first, independent
                        // of whether data is present.
                        if (netWorkResponse.extra != null && netWorkResponse.extra!!.type == "badge") {
                            val badges = netWorkResponse.extra!!.data
                            // Medals are replaced only when the badge list is non-empty, followed
                            // by clearKids; a null or empty list leaves both medals and kids
                            // untouched.
                            if (badges != null && !badges.isEmpty()) {
                                Interfaces.getUserProvider().medals.clear()
                                Interfaces.getUserProvider().medals.addAll(netWorkResponse.extra!!.data!!)
                                Interfaces.getUserProvider().clearKids()
                            }
                        }

                        // A null data field skips conversion and goes to the final else.
                        if (null != netWorkResponse.data) {
                            // Recorded before the conversion so that, if the conversion throws,
                            // the catch reports the server's code and message instead of -1001.
                            code = netWorkResponse.code
                            msg = netWorkResponse.msg

                            // The untyped data from the first parse is serialized back to JSON and
                            // parsed again with the ChildInfo type from the TypeToken. The !!
                            // turns a null result into an exception, which the catch handles.
                            val responseDataType: Type = object : TypeToken<ChildInfo>() {}.type
                            val data: ChildInfo = gson.fromJson<ChildInfo>(gson.toJson(netWorkResponse.data), responseDataType)!!

                            if (extractRaw) {
                                // Keep the raw JSON of the "data" field next to the parsed value
                                val jo = JsonParser.parseString(jsonString).asJsonObject
                                // The whole body is parsed again as a JSON tree to get the data
                                // element exactly as sent.
                                val result = jo.get("data")

                                // Objects and arrays are re-serialized by Gson, a primitive gives
                                // its text through asString, and JSON null gives an empty string.
                                // A data value of 5 gives raw "5", and a string value gives its
                                // text without quotes.
                                var raw = ""
                                if (result.isJsonObject) {
                                    val resultOb = result.asJsonObject
                                    raw = Gson().toJson(resultOb)
                                } else if (result.isJsonArray) {
                                    val resultAr = result.asJsonArray
                                    raw = Gson().toJson(resultAr)
                                } else if (result.isJsonPrimitive) {
                                    raw = result.asString
                                } else if (result.isJsonNull) {
                                    raw = ""
                                }

                                // Code falls back to "-1000" and the message to empty. Status is
                                // Success whatever the code, so whether the merge runs depends on
                                // isSuccess and the parsed data.
                                val c = netWorkResponse.code ?: "-1000"
                                val msge = netWorkResponse.msg ?: ""
                                val successResponse = NetWorkResponse<ChildInfo>(c, msge, data, rawData = raw, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Success)

                                if (continuation.isActive) {
                                    if (UserInfoImpl.sessionOf(impl) != session) {
                                        continuation.resume(false)
                                        return
                                    }

                                    if (successResponse.isSuccess && null != successResponse.data) {
                                        val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                        val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == successResponse.data!!.kidId }
                                        if (null == kidInfo) {
                                            continuation.resume(false)
                                        } else {
                                            kidInfo.nickname = successResponse.data!!.nickname
                                            kidInfo.avatarUrl = successResponse.data!!.avatarUrl
                                            kidInfo.grade = successResponse.data!!.grade
                                            kidInfo.gradeText = successResponse.data!!.gradeText
                                            kidInfo.sex = successResponse.data!!.sex
                                            kidInfo.provinceCode = successResponse.data!!.provinceCode ?: kidInfo.provinceCode
                                            kidInfo.provinceName = successResponse.data!!.provinceName ?: kidInfo.provinceName
                                            kidInfo.cityCode = successResponse.data!!.cityCode ?: kidInfo.cityCode
                                            kidInfo.cityName = successResponse.data!!.cityName ?: kidInfo.cityName
                                            kidInfo.vipState = successResponse.data!!.vipState
                                            kidInfo.vipEndDate = successResponse.data!!.vipEndDate
                                            kidInfo.vipType = successResponse.data!!.vipType
                                            impl.setUserInfo(userInfo!!)
                                            continuation.resume(true)
                                        }
                                    } else {
                                        continuation.resume(false)
                                    }
                                }
                            } else {
                                // Same result as the raw-data branch, only without rawData.
                                val c = netWorkResponse.code ?: "-1000"
                                val msge = netWorkResponse.msg ?: ""
                                val successResponse = NetWorkResponse<ChildInfo>(c, msge, data, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Success)

                                if (continuation.isActive) {
                                    if (UserInfoImpl.sessionOf(impl) != session) {
                                        continuation.resume(false)
                                        return
                                    }

                                    if (successResponse.isSuccess && null != successResponse.data) {
                                        val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                        val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == successResponse.data!!.kidId }
                                        if (null == kidInfo) {
                                            continuation.resume(false)
                                        } else {
                                            kidInfo.nickname = successResponse.data!!.nickname
                                            kidInfo.avatarUrl = successResponse.data!!.avatarUrl
                                            kidInfo.grade = successResponse.data!!.grade
                                            kidInfo.gradeText = successResponse.data!!.gradeText
                                            kidInfo.sex = successResponse.data!!.sex
                                            kidInfo.provinceCode = successResponse.data!!.provinceCode ?: kidInfo.provinceCode
                                            kidInfo.provinceName = successResponse.data!!.provinceName ?: kidInfo.provinceName
                                            kidInfo.cityCode = successResponse.data!!.cityCode ?: kidInfo.cityCode
                                            kidInfo.cityName = successResponse.data!!.cityName ?: kidInfo.cityName
                                            kidInfo.vipState = successResponse.data!!.vipState
                                            kidInfo.vipEndDate = successResponse.data!!.vipEndDate
                                            kidInfo.vipType = successResponse.data!!.vipType
                                            impl.setUserInfo(userInfo!!)
                                            continuation.resume(true)
                                        }
                                    } else {
                                        continuation.resume(false)
                                    }
                                }
                            }
                        } else {
                            val c = netWorkResponse.code ?: "-1000"
                            val msge = netWorkResponse.msg ?: ""
                            // Status is Success but data is null, so the null-data check resumes
                            // false here as well.
                            val successResponse = NetWorkResponse<ChildInfo>(c, msge, null, serverDate = netWorkResponse.serverDate, status = NetWorkStatus.Success)

                            if (continuation.isActive) {
                                if (UserInfoImpl.sessionOf(impl) != session) {
                                    continuation.resume(false)
                                    return
                                }

                                if (successResponse.isSuccess && null != successResponse.data) {
                                    val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                    val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == successResponse.data!!.kidId }
                                    if (null == kidInfo) {
                                        continuation.resume(false)
                                    } else {
                                        kidInfo.nickname = successResponse.data!!.nickname
                                        kidInfo.avatarUrl = successResponse.data!!.avatarUrl
                                        kidInfo.grade = successResponse.data!!.grade
                                        kidInfo.gradeText = successResponse.data!!.gradeText
                                        kidInfo.sex = successResponse.data!!.sex
                                        kidInfo.provinceCode = successResponse.data!!.provinceCode ?: kidInfo.provinceCode
                                        kidInfo.provinceName = successResponse.data!!.provinceName ?: kidInfo.provinceName
                                        kidInfo.cityCode = successResponse.data!!.cityCode ?: kidInfo.cityCode
                                        kidInfo.cityName = successResponse.data!!.cityName ?: kidInfo.cityName
                                        kidInfo.vipState = successResponse.data!!.vipState
                                        kidInfo.vipEndDate = successResponse.data!!.vipEndDate
                                        kidInfo.vipType = successResponse.data!!.vipType
                                        impl.setUserInfo(userInfo!!)
                                        continuation.resume(true)
                                    }
                                } else {
                                    continuation.resume(false)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The failure is logged under the tag "RetrofitUtil", with the exception
                    // message or an empty string.
                    Logger.error("RetrofitUtil", e.message ?: "")
                    // If the JSON itself fails to parse, code is still empty and becomes -1001; if
                    // the ChildInfo conversion throws after code and msg were recorded, the
                    // server's values are kept.
                    code = if (code.isEmpty()) "-1001" else code
                    msg = if (msg.isEmpty()) getString2(R.string.network_error) else msg
                    val response = NetWorkResponse<ChildInfo>(code, msg, status = NetWorkStatus.Failure)

                    // Checked again because the exception may come after a resume, for example
                    // from resetState in the 103/105 branch; the continuation is then no longer
                    // active and is not resumed twice.
                    if (continuation.isActive) {
                        if (UserInfoImpl.sessionOf(impl) != session) {
                            continuation.resume(false)
                        } else {
                            if (response.isSuccess && null != response.data) {
                                val userInfo = UserInfoImpl.getUserInfoOf(impl)
                                val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                                if (null == kidInfo) {
                                    continuation.resume(false)
                                } else {
                                    kidInfo.nickname = response.data!!.nickname
                                    kidInfo.avatarUrl = response.data!!.avatarUrl
                                    kidInfo.grade = response.data!!.grade
                                    kidInfo.gradeText = response.data!!.gradeText
                                    kidInfo.sex = response.data!!.sex
                                    kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                                    kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                                    kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                                    kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                                    kidInfo.vipState = response.data!!.vipState
                                    kidInfo.vipEndDate = response.data!!.vipEndDate
                                    kidInfo.vipType = response.data!!.vipType
                                    impl.setUserInfo(userInfo!!)
                                    continuation.resume(true)
                                }
                            } else {
                                continuation.resume(false)
                            }
                        }
                    }
                }
            }
        } else {
            // Non-2xx replies use the HTTP status as the code, with the status message or an empty
            // string, so a 500 reply gives code "500". On the right-hand side, response still
            // means the Retrofit parameter, because the new val is not in scope in its own
            // initializer.
            val response = NetWorkResponse<ChildInfo>(response.code().toString(), response.message() ?: "", status = NetWorkStatus.Failure)

            if (continuation.isActive) {
                if (UserInfoImpl.sessionOf(impl) != session) {
                    continuation.resume(false)
                    return
                }

                // Same merge as in the other branches; this response carries only code, message
                // and status, and it is read only when the session still matches.
                if (response.isSuccess && null != response.data) {
                    val userInfo = UserInfoImpl.getUserInfoOf(impl)
                    val kidInfo: ChildInfo? = userInfo?.children?.find { it.kidId == response.data!!.kidId }
                    if (null == kidInfo) {
                        continuation.resume(false)
                    } else {
                        kidInfo.nickname = response.data!!.nickname
                        kidInfo.avatarUrl = response.data!!.avatarUrl
                        kidInfo.grade = response.data!!.grade
                        kidInfo.gradeText = response.data!!.gradeText
                        kidInfo.sex = response.data!!.sex
                        kidInfo.provinceCode = response.data!!.provinceCode ?: kidInfo.provinceCode
                        kidInfo.provinceName = response.data!!.provinceName ?: kidInfo.provinceName
                        kidInfo.cityCode = response.data!!.cityCode ?: kidInfo.cityCode
                        kidInfo.cityName = response.data!!.cityName ?: kidInfo.cityName
                        kidInfo.vipState = response.data!!.vipState
                        kidInfo.vipEndDate = response.data!!.vipEndDate
                        kidInfo.vipType = response.data!!.vipType
                        impl.setUserInfo(userInfo!!)
                        continuation.resume(true)
                    }
                } else {
                    continuation.resume(false)
                }
            }
        }
    }
}
