/*
 * Finishes a suspended child-deletion request by turning the Retrofit result into a
 * NetWorkResponse of child beans and resuming the waiting coroutine with true or false. Both
 * callbacks first drop the request from RetrofitUtil.callMap, then build a response object, then
 * run the same refresh sequence. That sequence stops if the continuation is no longer active and
 * resumes false if the owner's session differs from the one captured at construction. Otherwise it
 * copies the returned children into the owner's user info, marks one as selected, stores it and
 * notifies listeners. Some server codes trigger side effects on Interfaces.userProvider before
 * that sequence runs.
 */
package com.tortetra.biz.user

import com.google.gson.Gson
import com.google.gson.JsonParser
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
 * UserInfoImpl.deleteChild方法的Callback实现
 */
class DeleteChildCallback(
    private val tag: String,
    private val resetOnAuthError: Boolean,
    private val extractRawData: Boolean,
    private val continuation: CancellableContinuation<Boolean>,
    private val owner: UserInfoImpl,
    private val session: UserInfoImpl.UserSession
) : Callback<ResponseBody> {

    /**
     * Transport failures, where no reply arrived at all, are reported as code "-1000" with the
     * localized network error text and a Failure status. That response then goes through the same
     * refresh sequence as every other path.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The tag is the key under which the call was registered, so removing it here drops the
        // finished call from the map; the ?. makes this do nothing when the map is null.
        RetrofitUtil.callMap?.remove(tag)
        val apiRes = NetWorkResponse<List<ChildBean>>(
            "-1000",
            getString2(R.string.network_error),
            status = NetWorkStatus.Failure
        )
        // Resuming a CancellableContinuation that was already cancelled or resumed is not allowed,
        // so every path checks isActive first. Nothing is written to the owner once the caller has
        // gone away.
        if (continuation.isActive) {
            // When the session captured at construction no longer equals owner.sessionOf(), the
            // returned children are not written and the caller gets false. This keeps a late reply
            // from overwriting user info held under a different session.
            if (owner.sessionOf() != session) {
                continuation.resume(false)
                return
            }
            // Only a response that reports success and carries a list updates the user info; every
            // other outcome resumes false.
            if (apiRes.isSuccess && apiRes.data != null) {
                // Selection follows owner.currentKidId: with kids 3 and 7 and a current id of 7,
                // only kid 7 ends up selected.
                apiRes.data!!.forEach { it.isSelected = it.kidId == owner.currentKidId.value }
                // If no kid matched, for example a current id of 9 against kids 3 and 7, the first
                // entry (kid 3) is selected instead. An empty list leaves nothing selected.
                if (apiRes.data!!.none { it.isSelected }
                    && apiRes.data!!.isNotEmpty()) {
                    apiRes.data!![0].isSelected = true
                }
                // The children are replaced on whatever user info the owner returns. When there is
                // none, the block is skipped and the following null check resumes false.
                owner.getUserInfoOf()?.apply {
                    this.children = apiRes.data!!.map { it.toChildInfo() }
                }
                if (owner.getUserInfoOf() == null) {
                    continuation.resume(false)
                    return
                }
                // The user info is stored back and listeners are notified before the caller
                // resumes, so code after the suspension point sees the refreshed children.
                owner.setUserInfo(owner.getUserInfoOf()!!)
                owner.notifyUserInfoChanged()
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }

    /**
     * Handles any HTTP reply. A 2xx reply with a body is parsed as a generic NetWorkResponse and
     * checked for special codes in the order 1001, then 103/105, then 2007; otherwise it is
     * converted into a typed child list. A 2xx reply without a body and any non-2xx status become
     * Failure responses.
     */
    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        // Removal happens before any parsing, so the map entry is dropped on every reply,
        // including those that throw below.
        RetrofitUtil.callMap?.remove(tag)
        // 在外层初始化，供异常处理时使用
        var lastMsg = ""
        // lastCode and lastMsg are filled only once the generic parse has produced data. That way,
        // a failure in the typed re-parse below still reports the server's code and message from
        // the catch block.
        var lastCode = ""
        if (response.isSuccessful) {
            // An empty 2xx reply is handled the same way as a transport failure, with code
            // "-1000".
            if (response.body() == null) {
                val apiRes: NetWorkResponse<List<ChildBean>> =
                    NetWorkResponse<List<ChildBean>>(
                        "-1000",
                        getString2(R.string.network_error),
                        status = NetWorkStatus.Failure
                    )
                if (continuation.isActive) {
                    if (owner.sessionOf() != session) {
                        continuation.resume(false)
                        return
                    }
                    if (apiRes.isSuccess && apiRes.data != null) {
                        apiRes.data!!.forEach { it.isSelected = it.kidId == owner.currentKidId.value }
                        if (apiRes.data!!.none { it.isSelected }
                            && apiRes.data!!.isNotEmpty()) {
                            apiRes.data!![0].isSelected = true
                        }
                        owner.getUserInfoOf()?.apply {
                            this.children = apiRes.data!!.map { it.toChildInfo() }
                        }
                        if (owner.getUserInfoOf() == null) {
                            continuation.resume(false)
                            return
                        }
                        owner.setUserInfo(owner.getUserInfoOf()!!)
                        owner.notifyUserInfoChanged()
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            } else {
                try {
                    // This local shadows the response parameter for the rest of the try block.
                    // ResponseBody.string() reads the whole body, so it is read once here and the
                    // text is reused for the optional raw-data parse below.
                    val response = response.body()!!.string()
                    val gson = Gson()
                    // Parsing into the raw NetWorkResponse class leaves data as Gson's generic
                    // maps and lists. That is why it is re-serialized and parsed again with a type
                    // token further down.
                    val apiRes =
                        gson.fromJson(response, NetWorkResponse::class.java)
                    // The server date is recorded for every parsed reply, including the
                    // special-code branches that return early.
                    ServerDateStore.setServerDate(apiRes.serverDate)
                    Logger.log("-----", "---tag:::" + tag + "---code::::" + apiRes.code)
                    // 检查 code
                    if (apiRes.code == "1001") {
                        // 处理 code 为 1001 的情况
                        var apiRes =
                            NetWorkResponse<List<ChildBean>>(
                                apiRes.code,
                                apiRes.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = apiRes.serverDate
                            )
                        // Code 1001 resets the user provider before the isActive check, so the
                        // reset happens even when the waiting caller has been cancelled. The new
                        // apiRes shadows the parsed one and is built only from its code, message
                        // and server date.
                        if (resetOnAuthError) {
                            Interfaces.userProvider.resetState()
                        }
                        if (!continuation.isActive) {
                            return
                        }
                        if (owner.sessionOf() != session) {
                            continuation.resume(false)
                            return
                        }
                        if (apiRes.isSuccess && apiRes.data != null) {
                            apiRes.data!!.forEach {
                                it.isSelected = it.kidId == owner.currentKidId.value
                            }
                            if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                                apiRes.data!![0].isSelected = true
                            }
                            owner.getUserInfoOf()?.apply {
                                this.children = apiRes.data!!.map { it.toChildInfo() }
                            }
                            if (owner.getUserInfoOf() == null) {
                                continuation.resume(false)
                                return
                            }
                            owner.setUserInfo(owner.getUserInfoOf()!!)
                            owner.notifyUserInfoChanged()
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                        return
                    }

                    // Codes 103 and 105 get this handling for every tag except the sign-in
                    // endpoint. A sign-in reply with those codes falls through to the generic
                    // handling below.
                    if ((apiRes.code == "103" || apiRes.code == "105") && tag != "api/app/v1/user/signIn") {
                        val apiRes =
                            NetWorkResponse<List<ChildBean>>(
                                apiRes.code,
                                apiRes.msg ?: "",
                                status = NetWorkStatus.Failure,
                                serverDate = apiRes.serverDate
                            )
                        if (continuation.isActive) {
                            if (owner.sessionOf() != session) {
                                continuation.resume(false)
                            } else if (apiRes.isSuccess && apiRes.data != null) {
                                apiRes.data!!.forEach {
                                    it.isSelected = it.kidId == owner.currentKidId.value
                                }
                                if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                                    apiRes.data!![0].isSelected = true
                                }
                                owner.getUserInfoOf()?.apply {
                                    this.children = apiRes.data!!.map { it.toChildInfo() }
                                }
                                if (owner.getUserInfoOf() != null) {
                                    owner.setUserInfo(owner.getUserInfoOf()!!)
                                    owner.notifyUserInfoChanged()
                                    continuation.resume(true)
                                } else {
                                    continuation.resume(false)
                                }
                            } else {
                                continuation.resume(false)
                            }
                        }
                        // Here the reset runs after the continuation has been handled, whether or
                        // not it was still active. In the 1001 branch, by contrast, the reset
                        // comes first.
                        if (resetOnAuthError) {
                            Interfaces.userProvider.resetState()
                        }
                        return
                    }
                    // Code 2007 clears the guide status on the user provider, then builds its
                    // response from the literal code "2007", the server message and the server
                    // date.
                    if (apiRes.code == "2007") {
                        Interfaces.userProvider.clearGuideStatus()
                        var apiRes = NetWorkResponse<List<ChildBean>>(
                            "2007",
                            apiRes.msg ?: "",
                            status = NetWorkStatus.Failure,
                            serverDate = apiRes.serverDate
                        )
                        // The guide status cleared above stays cleared even when this check
                        // returns without resuming.
                        if (!continuation.isActive) {
                            return
                        }
                        if (owner.sessionOf() != session) {
                            continuation.resume(false)
                            return
                        }
                        if (apiRes.isSuccess && apiRes.data != null) {
                            apiRes.data!!.forEach {
                                it.isSelected = it.kidId == owner.currentKidId.value
                            }
                            if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                                apiRes.data!![0].isSelected = true
                            }
                            owner.getUserInfoOf()?.apply {
                                this.children = apiRes.data!!.map { it.toChildInfo() }
                            }
                            if (owner.getUserInfoOf() == null) {
                                continuation.resume(false)
                                return
                            }
                            owner.setUserInfo(owner.getUserInfoOf()!!)
                            owner.notifyUserInfoChanged()
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                        return
                    }

                    // A badge extra is applied before the data check, so it takes effect whether
                    // or not the reply carries data. An extra with a null or empty list leaves the
                    // stored medals untouched.
                    if (apiRes.extra?.type == "badge") {
                        val data = apiRes.extra!!.data
                        if (data != null && data.isNotEmpty()) {
                            Interfaces.userProvider.medals.clear()
                            Interfaces.userProvider.medals.addAll(apiRes.extra!!.data!!)
                            // Kids on the provider are cleared only together with a medal
                            // replacement, never on their own.
                            Interfaces.userProvider.clearKids()
                        }
                    }
                    if (apiRes.data != null) {
                        lastMsg = apiRes.msg ?: ""
                        lastCode = apiRes.code ?: ""
                        // 获取当前data部分的类型（token）
                        val type = DeleteChildTypeToken().type
                        val data: List<ChildBean> = gson.fromJson(gson.toJson(apiRes.data), type)

                        val childRes: NetWorkResponse<List<ChildBean>>
                        // With extractRawData set, the body text is parsed a second time so the
                        // data field's JSON text is kept alongside the typed list.
                        if (extractRawData) {
                            // 需要原始数据字符串时，单独解析 data 字段
                            val jsonElement = JsonParser.parseString(response).asJsonObject
                                .get("data")

                            // Objects and arrays are re-serialized to compact JSON. A primitive is
                            // stored as its unquoted string, so a data value of "abc" becomes abc.
                            val dataJsonString = when {
                                jsonElement.isJsonObject -> jsonElement.asJsonObject.let { Gson().toJson(it) }
                                jsonElement.isJsonArray -> jsonElement.asJsonArray.let { Gson().toJson(it) }
                                jsonElement.isJsonPrimitive -> jsonElement.asString
                                jsonElement.isJsonNull -> ""
                                else -> ""
                            }
                            childRes = NetWorkResponse<List<ChildBean>>(
                                apiRes.code ?: "-1000",  // 若apiRes.code为空，则用-1000
                                apiRes.msg ?: "",
                                data,
                                rawData = dataJsonString,
                                status = NetWorkStatus.Success,
                                serverDate = apiRes.serverDate
                            )
                        } else {
                            childRes =
                                NetWorkResponse<List<ChildBean>>(
                                    apiRes.code ?: "-1000",  // 若apiRes.code为空，则用-1000
                                    apiRes.msg ?: "",
                                    data,
                                    status = NetWorkStatus.Success,
                                    serverDate = apiRes.serverDate
                                )
                        }
                        // Here the response carries the parsed list, so this is the branch where
                        // the children can reach the user info through the shared refresh
                        // sequence.
                        if (!continuation.isActive) {
                            return
                        }
                        if (owner.sessionOf() != session) {
                            continuation.resume(false)
                            return
                        }
                        if (childRes.isSuccess && childRes.data != null) {
                            childRes.data!!.forEach {
                                it.isSelected = it.kidId == owner.currentKidId.value
                            }
                            if (childRes.data!!.none { it.isSelected } && childRes.data!!.isNotEmpty()) {
                                childRes.data!![0].isSelected = true
                            }
                            owner.getUserInfoOf()?.apply {
                                this.children = childRes.data!!.map { it.toChildInfo() }
                            }
                            if (owner.getUserInfoOf() == null) {
                                continuation.resume(false)
                                return
                            }
                            owner.setUserInfo(owner.getUserInfoOf()!!)
                            owner.notifyUserInfoChanged()
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                    } else {
                        // A reply whose data is absent or null is wrapped with a Success status
                        // and null passed as the data. The server code and message are still
                        // carried through.
                        val apiRes =
                            NetWorkResponse<List<ChildBean>>(
                                apiRes.code ?: "-1000",
                                apiRes.msg ?: "",
                                null,
                                status = NetWorkStatus.Success,
                                serverDate = apiRes.serverDate
                            )
                        // Returning here leaves the continuation untouched; the badge handling
                        // above has already taken effect.
                        if (!continuation.isActive) {
                            return
                        }
                        if (owner.sessionOf() != session) {
                            continuation.resume(false)
                            return
                        }
                        if (apiRes.isSuccess && apiRes.data != null) {
                            apiRes.data!!.forEach {
                                it.isSelected = it.kidId == owner.currentKidId.value
                            }
                            if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                                apiRes.data!![0].isSelected = true
                            }
                            owner.getUserInfoOf()?.apply {
                                this.children = apiRes.data!!.map { it.toChildInfo() }
                            }
                            if (owner.getUserInfoOf() == null) {
                                continuation.resume(false)
                                return
                            }
                            owner.setUserInfo(owner.getUserInfoOf()!!)
                            owner.notifyUserInfoChanged()
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                    }

                } catch (e: Exception) {
                    // Any exception in the parsing or handling above lands here. The code falls
                    // back to "-1001" and the message to the network error text, unless the data
                    // branch had already recorded the server's values. For example, code "0" and
                    // message "ok" survive a failed typed re-parse and come back with a Failure
                    // status.
                    Logger.log("RetrofitUtil", e.message ?: "")
                    val apiRes = NetWorkResponse<List<ChildBean>>(
                        code = lastCode.ifEmpty { "-1001" },
                        msg = lastMsg.ifEmpty { getString2(R.string.network_error) },
                        status = NetWorkStatus.Failure
                    )
                    if (continuation.isActive) {
                        if (owner.sessionOf() != session) {
                            continuation.resume(false)
                            return
                        }
                        if (apiRes.isSuccess && apiRes.data != null) {
                            apiRes.data!!.forEach {
                                it.isSelected = it.kidId == owner.currentKidId.value
                            }
                            if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                                apiRes.data!![0].isSelected = true
                            }
                            owner.getUserInfoOf()?.apply {
                                this.children = apiRes.data!!.map { it.toChildInfo() }
                            }
                            if (owner.getUserInfoOf() == null) {
                                continuation.resume(false)
                                return
                            }
                            owner.setUserInfo(owner.getUserInfoOf()!!)
                            owner.notifyUserInfoChanged()
                            continuation.resume(true)
                        } else {
                            continuation.resume(false)
                        }
                    }
                }
            }
        } else {
            // A non-2xx status uses the HTTP status as the code, so a 404 reply becomes code
            // "404". The HTTP reason phrase becomes the message, and the status is Failure.
            val apiRes = NetWorkResponse<List<ChildBean>>(
                code = response.code().toString(),
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            if (continuation.isActive) {
                if (owner.sessionOf() != session) {
                    continuation.resume(false)
                    return
                }
                if (apiRes.isSuccess && apiRes.data != null) {
                    apiRes.data!!.forEach { it.isSelected = it.kidId == owner.currentKidId.value }
                    if (apiRes.data!!.none { it.isSelected } && apiRes.data!!.isNotEmpty()) {
                        apiRes.data!![0].isSelected = true
                    }
                    owner.getUserInfoOf()?.apply {
                        this.children = apiRes.data!!.map { it.toChildInfo() }
                    }
                    if (owner.getUserInfoOf() == null) {
                        continuation.resume(false)
                        return
                    }
                    owner.setUserInfo(owner.getUserInfoOf()!!)
                    owner.notifyUserInfoChanged()
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            }
        }
    }
}
