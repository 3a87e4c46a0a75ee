/*
 * Turns the raw reply of a user refresh request into a Boolean that resumes a suspended coroutine.
 * Every outcome (transport failure, empty body, HTTP error, the server codes 1001, 103, 105 and
 * 2007, other codes, and exceptions while parsing) is wrapped in a NetWorkResponse of ChildBean
 * and sent through the same block. That block skips an inactive continuation and resumes false
 * when the session has changed. Otherwise, if the response reports success with data, it marks the
 * selected child, stores the children on the user info and resumes true. Along the way it touches
 * shared state in RetrofitUtil.calls, ServerDateStore and Interfaces.userProvider.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.biz.user.model.ChildBean
import com.tortetra.biz.user.model.toChildInfo
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.CancellableContinuation
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.resume

/**
 * Retrofit callback for the user refresh request; parses the reply and resumes [pending]
 * with whether the user's children were updated.
 */
internal class RefreshUserCallback(
    private val requestUrl: String,
    private val resetState: Boolean,
    private val parseData: Boolean,
    private val pending: CancellableContinuation<Boolean>,
    private val userInfoImpl: UserInfoImpl,
    private val session: UserInfoImpl.UserSession,
) : Callback<ResponseBody> {
    /**
     * Called by Retrofit when the request did not complete, such as on a connection error or
     * cancellation. It builds a failure response with code "-1000" and the network_error text and
     * runs it through the same check-and-store block used by every other outcome.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removes this request's entry, keyed by its URL, before any early return, so the entry is
        // cleared whatever the outcome.
        RetrofitUtil.calls?.remove(requestUrl)
        val netWorkResponse =
            NetWorkResponse<List<ChildBean>>(
                "-1000",
                getString2(R.string.network_error),
                status = NetWorkStatus.Failure,
            )
        // A continuation that was cancelled or already resumed is left alone; resuming one that
        // has already been resumed would throw IllegalStateException.
        if (!pending.isActive) return
        // If the current session of userInfoImpl differs from the one this callback was built
        // with, the reply belongs to the old session, so no children are written and the caller
        // gets false.
        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
            pending.resume(false)
            return
        }
        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
            // A child is selected exactly when its kidId equals the current avatarState value; for
            // example, with kids a, b and c and avatar b, only b ends up selected.
            netWorkResponse.data?.forEach { bean -> bean.isSelected = bean.kidId == userInfoImpl.avatarState.value }
            // When nothing matched (avatar z in the example), the first child becomes selected; an
            // empty list stays unselected because firstOrNull gives null.
            if (netWorkResponse.data?.none { it.isSelected } == true) {
                netWorkResponse.data?.firstOrNull()?.isSelected = true
            }
            // Children are replaced and the updated object is handed to setUserInfo only when user
            // info exists; with no user info nothing is stored, yet the caller still receives
            // true.
            UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                it.children = netWorkResponse.data?.map { it.toChildInfo() }
                userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
            }
            pending.resume(true)
        } else {
            pending.resume(false)
        }
    }

    /**
     * Non-2xx replies go to the final else branch, and a 2xx reply with no body is treated like a
     * transport failure. A 2xx reply with a body is parsed and dispatched on the server's code
     * field.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>,
    ) {
        RetrofitUtil.calls?.remove(requestUrl)

        // 获取服务器数据
        if (response.isSuccessful) {
            val responseBody = response.body()
            // body() can be null even for a successful status, for example on a 204 reply; this
            // path mirrors onFailure and also uses code "-1000".
            if (responseBody == null) {
                val netWorkResponse =
                    NetWorkResponse<List<ChildBean>>(
                        "-1000",
                        getString2(R.string.network_error),
                        status = NetWorkStatus.Failure,
                    )
                if (!pending.isActive) return
                if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                    pending.resume(false)
                    return
                }
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    netWorkResponse.data?.forEach { bean ->
                        bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                    }
                    if (netWorkResponse.data?.none { it.isSelected } == true) {
                        netWorkResponse.data?.firstOrNull()?.isSelected = true
                    }
                    UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                        it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                        userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                    }
                    pending.resume(true)
                } else {
                    pending.resume(false)
                }
                // Returning here keeps the parsing below from touching a null body.
                return
            }
            // Declared outside the try so that a code and message recorded before a later parse
            // failure survive into the catch block.
            var msg = ""
            var code = ""
            try {
                // string() reads and consumes the body in one go; an IOException here lands in the
                // catch block and is reported as "-1001".
                val responseStr = responseBody.string()
                val tag = requestUrl
                val resetStateCopy = resetState
                val parseDataCopy = parseData
                val gson = Gson()
                // The class is given without a type argument, so Gson cannot know the element type
                // of data; the child list is parsed again further down with a TypeToken.
                val baseResponse = gson.fromJson(responseStr, NetWorkResponse::class.java)
                // The server date is stored for every reply that parses, before the code is looked
                // at, including the error codes below.
                ServerDateStore.setServerDate(baseResponse.serverDate)
                Logger.error(
                    "-----",
                    "---tag:::" + tag + "---code::::" + baseResponse.code,
                )
                when {
                    // On code 1001 the user state is reset first when resetState is set, and then
                    // the continuation is resumed with a failure response carrying the server's
                    // message.
                    baseResponse.code == "1001" -> {
                        if (resetStateCopy) Interfaces.userProvider.resetState()
                        val netWorkResponse =
                            NetWorkResponse<List<ChildBean>>(baseResponse.code, baseResponse.msg ?: "", serverDate = baseResponse.serverDate, status = NetWorkStatus.Failure)
                        if (!pending.isActive) return
                        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                            pending.resume(false)
                            return
                        }
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            netWorkResponse.data?.forEach { bean ->
                                bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                            }
                            if (netWorkResponse.data?.none { it.isSelected } == true) {
                                netWorkResponse.data?.firstOrNull()?.isSelected = true
                            }
                            UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                            }
                            pending.resume(true)
                        } else {
                            pending.resume(false)
                        }
                    }

                    (baseResponse.code == "103" || baseResponse.code == "105") && tag != "api/app/v1/user/signIn" -> {
                        val netWorkResponse =
                            NetWorkResponse<List<ChildBean>>(baseResponse.code, baseResponse.msg ?: "", serverDate = baseResponse.serverDate, status = NetWorkStatus.Failure)
                        // Unlike the other branches, this gate is nested rather than returning
                        // early. As a result, the resetState call after it still runs when the
                        // continuation is inactive or the session changed, and it runs only after
                        // the continuation has been resumed.
                        if (pending.isActive) {
                            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                pending.resume(false)
                            } else if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                netWorkResponse.data?.forEach { bean ->
                                    bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                                }
                                if (netWorkResponse.data?.none { it.isSelected } == true) {
                                    netWorkResponse.data?.firstOrNull()?.isSelected = true
                                }
                                UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                    it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                    userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                                }
                                pending.resume(true)
                            } else {
                                pending.resume(false)
                            }
                        }
                        if (resetStateCopy) Interfaces.userProvider.resetState()
                    }

                    // Code 2007 always clears the guide status, then resumes with a failure
                    // response carrying "2007".
                    baseResponse.code == "2007" -> {
                        Interfaces.userProvider.clearGuideStatus()
                        val netWorkResponse =
                            NetWorkResponse<List<ChildBean>>("2007", baseResponse.msg ?: "", serverDate = baseResponse.serverDate, status = NetWorkStatus.Failure)
                        if (!pending.isActive) return
                        if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                            pending.resume(false)
                            return
                        }
                        if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                            netWorkResponse.data?.forEach { bean ->
                                bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                            }
                            if (netWorkResponse.data?.none { it.isSelected } == true) {
                                netWorkResponse.data?.firstOrNull()?.isSelected = true
                            }
                            UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                            }
                            pending.resume(true)
                        } else {
                            pending.resume(false)
                        }
                    }

                    else -> {
                        // A badge-typed extra with a non-empty data list replaces the provider's
                        // medals wholesale and clears its kids. This happens whether or not the
                        // reply carries child data.
                        if (baseResponse.extra?.type == "badge") {
                            if (baseResponse.extra?.data != null && baseResponse.extra?.data?.isNotEmpty() == true) {
                                Interfaces.userProvider.medals.clear()
                                Interfaces.userProvider.medals.addAll(baseResponse.extra?.data!!)
                                Interfaces.userProvider.clearKids()
                            }
                        }
                        if (baseResponse.data != null) {
                            // Recorded before the child list is parsed, so if that parse throws,
                            // the catch block reports the server's code and message instead of
                            // "-1001".
                            msg = baseResponse.msg
                            code = baseResponse.code
                            val type = object : TypeToken<List<ChildBean>>() {}.type
                            // Round-trips the untyped data through JSON to obtain typed ChildBean
                            // objects; data that cannot be read as a list of ChildBean makes Gson
                            // throw, which ends in the catch block.
                            val childList = gson.fromJson<List<ChildBean>>(gson.toJson(baseResponse.data), type)!!
                            // When parseData is set, the raw JSON text of the data field is also
                            // kept on the response as rawData.
                            if (parseDataCopy) {
                                //整个dataJson字符串
                                val root = JsonParser.parseString(responseStr).asJsonObject
                                val data = root.get("data")
                                // Objects and arrays are serialized again, a primitive is taken in
                                // its string form, and JSON null becomes an empty string; for
                                // example, "data":[{}] yields the text [{}].
                                val dataJson = when {
                                    data.isJsonObject -> Gson().toJson(data.asJsonObject)
                                    data.isJsonArray -> Gson().toJson(data.asJsonArray)
                                    data.isJsonPrimitive -> data.asString
                                    data.isJsonNull -> ""
                                    else -> ""
                                }
                                val netWorkResponse =
                                    NetWorkResponse(baseResponse.code ?: "-1000", baseResponse.msg ?: "", childList, serverDate = baseResponse.serverDate, status = NetWorkStatus.Success, rawData = dataJson)
                                if (!pending.isActive) return
                                if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                    pending.resume(false)
                                    return
                                }
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    netWorkResponse.data?.forEach { bean ->
                                        bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                                    }
                                    if (netWorkResponse.data?.none { it.isSelected } == true) {
                                        netWorkResponse.data?.firstOrNull()?.isSelected = true
                                    }
                                    UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                        it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                        userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                                    }
                                    pending.resume(true)
                                } else {
                                    pending.resume(false)
                                }
                            } else {
                                // Same as the branch above, but without rawData, used when
                                // parseData is false.
                                val netWorkResponse =
                                    NetWorkResponse(baseResponse.code ?: "-1000", baseResponse.msg ?: "", childList, serverDate = baseResponse.serverDate, status = NetWorkStatus.Success)
                                if (!pending.isActive) return
                                if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                    pending.resume(false)
                                    return
                                }
                                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                    netWorkResponse.data?.forEach { bean ->
                                        bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                                    }
                                    if (netWorkResponse.data?.none { it.isSelected } == true) {
                                        netWorkResponse.data?.firstOrNull()?.isSelected = true
                                    }
                                    UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                        it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                        userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                                    }
                                    pending.resume(true)
                                } else {
                                    pending.resume(false)
                                }
                            }
                        } else {
                            // A reply without data still gets Success status, but the response is
                            // built without a child list.
                            val netWorkResponse =
                                NetWorkResponse<List<ChildBean>>(baseResponse.code ?: "-1000", baseResponse.msg ?: "", serverDate = baseResponse.serverDate, status = NetWorkStatus.Success)
                            if (!pending.isActive) return
                            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                                pending.resume(false)
                                return
                            }
                            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                                netWorkResponse.data?.forEach { bean ->
                                    bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                                }
                                if (netWorkResponse.data?.none { it.isSelected } == true) {
                                    netWorkResponse.data?.firstOrNull()?.isSelected = true
                                }
                                UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                                    it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                                    userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                                }
                                pending.resume(true)
                            } else {
                                pending.resume(false)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error("RetrofitUtil", e.message ?: "")
                // These locals shadow the outer code and msg. For example, a list parse failure
                // after code "0" was recorded reports "0", while a failure inside string() reports
                // "-1001" with the network_error text.
                val code = code.ifEmpty { "-1001" }
                val msg = msg.ifEmpty { getString2(R.string.network_error) }
                val netWorkResponse =
                    NetWorkResponse<List<ChildBean>>(code, msg, status = NetWorkStatus.Failure)
                if (!pending.isActive) return
                if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                    pending.resume(false)
                    return
                }
                if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                    netWorkResponse.data?.forEach { bean ->
                        bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                    }
                    if (netWorkResponse.data?.none { it.isSelected } == true) {
                        netWorkResponse.data?.firstOrNull()?.isSelected = true
                    }
                    UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                        it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                        userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                    }
                    pending.resume(true)
                } else {
                    pending.resume(false)
                }
            }
        } else {
            // Non-2xx HTTP replies use the HTTP status as the code and the HTTP reason phrase as
            // the message; a 404, for example, gives code "404".
            val netWorkResponse =
                NetWorkResponse<List<ChildBean>>(
                    response.code().toString(),
                    response.message() ?: "",
                    status = NetWorkStatus.Failure,
                )
            if (!pending.isActive) return
            if (UserInfoImpl.sessionOf(userInfoImpl) != session) {
                pending.resume(false)
                return
            }
            if (netWorkResponse.isSuccess && netWorkResponse.data != null) {
                netWorkResponse.data?.forEach { bean ->
                    bean.isSelected = bean.kidId == userInfoImpl.avatarState.value
                }
                if (netWorkResponse.data?.none { it.isSelected } == true) {
                    netWorkResponse.data?.firstOrNull()?.isSelected = true
                }
                UserInfoImpl.getUserInfoOf(userInfoImpl)?.let {
                    it.children = netWorkResponse.data?.map { x -> x.toChildInfo() }
                    userInfoImpl.setUserInfo(UserInfoImpl.getUserInfoOf(userInfoImpl)!!)
                }
                pending.resume(true)
            } else {
                pending.resume(false)
            }
        }
    }
}
