/*
 * Turns the result of a login request into LoginViewModel state. LoginCallback is handed to
 * Retrofit as a Callback<ResponseBody>, so one of onFailure or onResponse runs per call, and each
 * first removes the request path from RetrofitUtil's pending calls. onResponse reads the raw body,
 * parses the NetWorkResponse envelope with Gson, records the server date and branches on the reply
 * code, converting a present data object into a UserBean. Every route ends in the same two-way
 * dispatch. A response that counts as successful and carries data clears loading, then either
 * fills the merge-kid list and raises dialogReady, stores the user and launches a sign-in
 * continuation, or launches signInNewUser. Any other response clears loading, toasts a non-empty
 * message and clears the code input after a delay, writing to the view model's shared loading,
 * pendingUser, mergeKidItems and dialogReady state.
 */
package com.tortetra.biz.user.ui.login.vm

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.drarevik.share.util.UMengUtils
import com.tortetra.biz.user.UserInfoImpl
import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback bound to one request. path is the key removed from RetrofitUtil.pendingCalls()
 * and is also compared with the sign-in path to decide how codes 103 and 105 are handled.
 * resetState decides whether Interfaces.userProvider.resetState() runs on codes 1001, 103 and 105.
 * parseRawData decides whether the data field's original JSON text is extracted and attached as
 * rawData. viewModel receives every outcome, so the callback must not outlive the LoginViewModel
 * whose viewModelScope it launches into.
 */
class LoginCallback(private val path: String,
                    private val resetState: Boolean, private val parseRawData: Boolean,private val viewModel: LoginViewModel
) : Callback<ResponseBody> {

    /**
     * Transport-level failure: no HTTP reply was obtained. The Throwable is not inspected; a fixed
     * failure response with code "-1000" and string resource a is built and fed through the shared
     * success/failure dispatch.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // Removing the path before any handling frees the slot in the pending-call registry even
        // if later handling throws. The ?. operator skips the removal when pendingCalls() returns
        // null.
        RetrofitUtil.pendingCalls()?.remove(path)
        // The msg is never empty unless resource a is, so the failure branch below normally shows
        // it as a toast.
        val response = NetWorkResponse<Any>(code = "-1000", msg = getString2(R.string.a), status = NetWorkStatus.Failure)

        // Shared dispatch condition. The login outcome needs both a successful response and a
        // non-null data payload; anything else goes to the else branch that only resets the UI.
        if (response.isSuccess && response.data != null) {
            // Loading is cleared before any branch so the spinner stops whether the next step is
            // the merge dialog or a sign-in continuation.
            viewModel.loading.value = false

            // Copy that keeps the first five constructor properties of UserBean as they are and
            // sets the sixth to false. Data-class copy parameters follow constructor order, so
            // this relies on that order staying the same.
            val userData = (response.data as UserBean).let {
                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
            }
            // In bind mode the account may hold other kids that must be merged. Outside bind mode
            // the reply is treated as a new user and goes straight to signInNewUser.
            if (viewModel.bindModeState.value) {
                // Only the exact value 1 opens the merge dialog. Any other value, including 0 or a
                // null mapped to a non-1 value, stores the user directly.
                if (userData.hasOtherKids == 1) {
                    // Kept on the view model so the dialog's later choice can act on this user
                    // after the callback has returned.
                    viewModel.pendingUser = userData
                    // Cleared first so items from an earlier attempt are not appended to. A second
                    // reply rebuilds the list from scratch.
                    viewModel.mergeKidItems.clear()
                    // Header row, type 1 with id 0. Its text is resource s formatted with the
                    // mobile text in full-width parentheses and the kid count. For example,
                    // mobileText X with three kids gives the arguments "（X）" and 3; a null
                    // kidsList gives 0.
                    viewModel.mergeKidItems.add(
                        MergeKidItem(
                            0,
                            1,
                            getString2(com.tortetra.network.R.string.s, "（${userData.mobileText}）", userData.kidsList?.size ?: 0),
                            null
                        )
                    )
                    // One type-2 row per kid, with the kid's list index as its id and the kid
                    // object attached. With two kids this adds ids 0 and 1, so ids repeat across
                    // types and rows are told apart by type plus id.
                    userData.kidsList?.forEachIndexed { index, child ->
                        viewModel.mergeKidItems.add(MergeKidItem(index, 2, "", child))
                    }
                    // Three type-3 action rows with ids 1, 2 and 3 and texts from resources m, o
                    // and q. With two kids the full list is (0,1) header, (0,2), (1,2) kids, then
                    // (1,3), (2,3), (3,3), six items in all.
                    viewModel.mergeKidItems.add(MergeKidItem(1, 3, getString2(com.tortetra.network.R.string.m), null))
                    viewModel.mergeKidItems.add(MergeKidItem(2, 3, getString2(com.tortetra.network.R.string.o), null))
                    viewModel.mergeKidItems.add(MergeKidItem(3, 3, getString2(com.tortetra.network.R.string.q), null))

                    // Raised only after the list is complete, so an observer of dialogReady reads
                    // the full list.
                    viewModel.dialogReady.value = true
                } else {
                    (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                    // Precondition: the user is stored through UserInfoImpl, so
                    // Interfaces.userProvider must be that class or the as cast throws
                    // ClassCastException. The bound continuation is chosen only when the login
                    // came from the user-info check and the provider already has a kid list;
                    // otherwise the plain afterSignIn runs.
                    if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                        // Launched in viewModelScope rather than called directly because
                        // afterSignInBound runs as a coroutine. It is cancelled if the view model
                        // is cleared first.
                        viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                    } else {
                        viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                    }
                    // Registers the user id as the push alias. A null userId becomes an empty
                    // string rather than being skipped.
                    UMengUtils.addAlias2(userData.userId ?: "")
                }
            } else {
                // signInNewUser receives the copied user, with the sixth property already false.
                // The alias is registered right after the launch, without waiting for the
                // coroutine.
                viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                UMengUtils.addAlias2(userData.userId ?: "")
            }

            // Runs after any of the three success outcomes, including when only the merge dialog
            // was prepared, so guide status is fetched before the user chooses in the dialog.
            Interfaces.userProvider.fetchGuideStatus(true)
        } else {
            // Failure outcome: the UI is reset and no user state is written.
            viewModel.loading.value = false
            // A toast appears only for a non-empty message, so an empty msg fails silently apart
            // from the code-input reset.
            if(response.msg.isNotEmpty()){
                showShortAppText(response.msg.ifEmpty {
                    getString2(com.tortetra.network.R.string.fe)
                })
            }

            // Clearing the code input is delayed inside a coroutine so the callback returns at
            // once. Being in viewModelScope, the clear is dropped if the screen's view model is
            // cleared before the delay ends.
            viewModel.viewModelScope.launch {
                clearCodeInputAfterDelay(viewModel)
            }
        }
    }

    /**
     * HTTP reply received. There are three top-level cases: a non-2xx status, a 2xx status with a
     * null body, and a 2xx body that is parsed and branched on its code. Each case ends in the
     * same dispatch as onFailure, and each returns explicitly.
     */
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Same registry removal as onFailure, done before the body is touched so a parse exception
        // cannot leave the path registered.
        RetrofitUtil.pendingCalls()?.remove(path)
        // isSuccessful covers HTTP 200 to 299 only. Redirects left unfollowed and error statuses
        // fall to the last else.
        if (response.isSuccessful) {
            val rawData = response.body()
            // Holds the full body text so it can be parsed twice: once into the envelope and
            // again, when parseRawData is set, to pull out the data element as written.
            var rawDataStirng = ""
            // cachedMsg and cachedCode stay empty until a reply with non-null data is reached. The
            // catch block prefers them over its fallbacks, so a failure that happens while
            // converting data still reports the server's own code and message.
            var cachedMsg=""
            var cachedCode=""
            // A 2xx reply with no body is reported exactly like a transport failure, with code
            // "-1000" and resource a, then the method returns.
            if (rawData == null) {
                val failureResponse = NetWorkResponse<Any>(
                    code = "-1000",
                    msg = getString2(R.string.a),
                    status = NetWorkStatus.Failure
                )

                // Same dispatch condition as onFailure, applied to the synthetic failure response.
                if (failureResponse.isSuccess && failureResponse.data != null) {
                    viewModel.loading.value = false

                    val userData = (failureResponse.data as UserBean).let {
                        it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                    }
                    if (viewModel.bindModeState.value) {
                        if (userData.hasOtherKids == 1) {
                            // Same merge-list build as in onFailure. Any change to the row layout
                            // has to be kept in step across every copy of this block in the file.
                            viewModel.pendingUser = userData
                            viewModel.mergeKidItems.clear()
                            viewModel.mergeKidItems.add(
                                MergeKidItem(
                                    0,
                                    1,
                                    getString2(
                                        com.tortetra.network.R.string.s,
                                        "（${userData.mobileText}）",
                                        userData.kidsList?.size ?: 0
                                    ),
                                    null
                                )
                            )
                            userData.kidsList?.forEachIndexed { index, child ->
                                viewModel.mergeKidItems.add(MergeKidItem(index, 2, "", child))
                            }
                            viewModel.mergeKidItems.add(
                                MergeKidItem(
                                    1,
                                    3,
                                    getString2(
                                        com.tortetra.network.R.string.m
                                    ),
                                    null
                                )
                            )
                            viewModel.mergeKidItems.add(
                                MergeKidItem(
                                    2,
                                    3,
                                    getString2(
                                        com.tortetra.network.R.string.o
                                    ),
                                    null
                                )
                            )
                            viewModel.mergeKidItems.add(
                                MergeKidItem(
                                    3,
                                    3,
                                    getString2(com.tortetra.network.R.string.q),
                                    null
                                )
                            )
                            viewModel.dialogReady.value = true
                        } else {
                            (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                            if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                            } else {
                                viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                            }
                            UMengUtils.addAlias2(userData.userId ?: "")
                        }
                    } else {
                        viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                        UMengUtils.addAlias2(userData.userId ?: "")
                    }

                    Interfaces.userProvider.fetchGuideStatus(true)
                } else {
                    // The failure resets below mirror onFailure, so a 2xx status with an empty
                    // body looks the same to the user as a lost connection.
                    viewModel.loading.value = false
                    if(failureResponse.msg.isNotEmpty()){
                        showShortAppText(failureResponse.msg.ifEmpty {
                            getString2(com.tortetra.network.R.string.fe)
                        })
                    }
                    viewModel.viewModelScope.launch {
                        clearCodeInputAfterDelay(viewModel)
                    }
                }
                // Ends handling for the null-body case so none of the parsing path runs.
                return
            } else {
                // Everything from reading the body through the final dispatch is inside this try.
                // A failure anywhere in it, whether in parsing, conversion or dispatch, ends in
                // the catch's failure dispatch.
                try {
                    // ResponseBody.string() consumes and closes the body, and a second call fails,
                    // so the text is read once here and reused from rawDataStirng.
                    rawDataStirng = rawData.string()
                    val tag = path
                    val resetState = resetState
                    val parseRawData = parseRawData
                    // One Gson instance serves both the envelope parse and the later data
                    // round-trip.
                    val gson = Gson()
                    // Parsed with the raw NetWorkResponse class, so Gson has no element type for
                    // data. A JSON object there comes back as Gson's generic map, which is why
                    // data is converted again further down.
                    val netWorkResponse =
                        gson.fromJson(rawDataStirng, NetWorkResponse::class.java)
                    // Recorded before any code check, so error replies such as 1001 or 2007 also
                    // update the stored server date.
                    ServerDateStore.setServerDate(netWorkResponse.serverDate)
                    // Logs the request path and reply code for every parsed reply, whatever the
                    // outcome.
                    Logger.error("-----","---tag:::"+tag+"---code::::"+netWorkResponse.code)
                    // 错误处理
                    if (netWorkResponse.code == "1001") {

                        //重置未加载状态
                        if (resetState) {
                            // For 1001 the provider state is reset before the failure is shown. In
                            // the 103/105 branch below the reset comes after the failure handling,
                            // so code that observes both should not assume one order.
                            Interfaces.userProvider.resetState()
                        }
                        // Rebuilt with the server's code and message, and a null msg becomes "".
                        // data is set to null explicitly, so no user object travels with this
                        // code.
                        val failureResponse = NetWorkResponse<Any>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg?:"",
                            data = null,
                            serverDate = netWorkResponse.serverDate,
                            status = NetWorkStatus.Failure
                        )
                        if (failureResponse.isSuccess && failureResponse.data != null) {
                            // Same success handling as in onFailure; see the merge-list build
                            // there for the row layout.
                            viewModel.loading.value = false

                            val userData = (failureResponse.data as UserBean).let {
                                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                            }
                            if (viewModel.bindModeState.value) {
                                if (userData.hasOtherKids == 1) {
                                    viewModel.pendingUser = userData
                                    viewModel.mergeKidItems.clear()
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            0,
                                            1,
                                            getString2(
                                                com.tortetra.network.R.string.s,
                                                "（${userData.mobileText}）",
                                                userData.kidsList?.size ?: 0
                                            ),
                                            null
                                        )
                                    )
                                    userData.kidsList?.forEachIndexed { index, child ->
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                index,
                                                2,
                                                "",
                                                child
                                            )
                                        )
                                    }
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            1,
                                            3,
                                            getString2(com.tortetra.network.R.string.m),
                                            null
                                        )
                                    )
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            2,
                                            3,
                                            getString2(com.tortetra.network.R.string.o),
                                            null
                                        )
                                    )
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            3,
                                            3,
                                            getString2(com.tortetra.network.R.string.q),
                                            null
                                        )
                                    )
                                    viewModel.dialogReady.value = true
                                } else {
                                    (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                    if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                        viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                    } else {
                                        viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                    }
                                    UMengUtils.addAlias2(userData.userId ?: "")
                                }
                            } else {
                                viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                UMengUtils.addAlias2(userData.userId ?: "")
                            }

                            Interfaces.userProvider.fetchGuideStatus(true)
                        } else {
                            // Failure path for code 1001: the server's msg is toasted when
                            // non-empty and the code input is cleared after a delay.
                            viewModel.loading.value = false
                            if(failureResponse.msg.isNotEmpty()){
                                showShortAppText(failureResponse.msg.ifEmpty {getString2(com.tortetra.network.R.string.fe) })
                            }
                            viewModel.viewModelScope.launch {
                                clearCodeInputAfterDelay(viewModel)
                            }
                        }
                    } else if ((netWorkResponse.code == "103"||netWorkResponse.code == "105") && tag != "api/app/v1/user/signIn") {
                        // Field order differs from the 1001 branch, but named arguments make this
                        // irrelevant; the result again carries the server's code and msg with data
                        // null.
                        val failureResponse = NetWorkResponse<Any>(
                            code = netWorkResponse.code,
                            msg = netWorkResponse.msg?:"",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate
                        )
                        if (failureResponse.isSuccess && failureResponse.data != null) {
                            // Same success handling as in onFailure.
                            viewModel.loading.value = false

                            val userData = (failureResponse.data as UserBean).let {
                                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                            }
                            if (viewModel.bindModeState.value) {
                                if (userData.hasOtherKids == 1) {
                                    viewModel.pendingUser = userData
                                    viewModel.mergeKidItems.clear()
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            0,
                                            1,
                                            getString2(
                                                com.tortetra.network.R.string.s,
                                                "（${userData.mobileText}）",
                                                userData.kidsList?.size ?: 0
                                            ),
                                            null
                                        )
                                    )
                                    userData.kidsList?.forEachIndexed { index, child ->
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                index,
                                                2,
                                                "",
                                                child
                                            )
                                        )
                                    }
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            1,
                                            3,
                                            getString2(com.tortetra.network.R.string.m),
                                            null
                                        )
                                    )
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            2,
                                            3,
                                            getString2(com.tortetra.network.R.string.o),
                                            null
                                        )
                                    )
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            3,
                                            3,
                                            getString2(com.tortetra.network.R.string.q),
                                            null
                                        )
                                    )
                                    viewModel.dialogReady.value = true
                                } else {
                                    (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                    if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                        viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                    } else {
                                        viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                    }
                                    UMengUtils.addAlias2(userData.userId ?: "")
                                }
                            } else {
                                viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                UMengUtils.addAlias2(userData.userId ?: "")
                            }

                            Interfaces.userProvider.fetchGuideStatus(true)
                        } else {
                            // Failure path for 103/105, identical in UI effect to the 1001 branch.
                            viewModel.loading.value = false
                            if(failureResponse.msg.isNotEmpty()){
                                showShortAppText(failureResponse.msg.ifEmpty {getString2(com.tortetra.network.R.string.fe) })
                            }
                            viewModel.viewModelScope.launch {
                                clearCodeInputAfterDelay(viewModel)
                            }
                        }
                        //重置未加载状态
                        if (resetState) {
                            // Runs after the UI reset above, the reverse of the order in the 1001
                            // branch.
                            Interfaces.userProvider.resetState()
                        }
                    } else if (netWorkResponse.code == "2007") {
                        // Guide status is cleared before the failure is built, the counterpart of
                        // fetchGuideStatus(true) on the success paths. It happens even if the
                        // later dispatch throws.
                        Interfaces.userProvider.clearGuideStatus()
                        // Code is written as the literal "2007" instead of being copied, with the
                        // same value either way. The trailing comma is allowed by Kotlin's
                        // argument syntax.
                        val failureResponse = NetWorkResponse<Any>(
                            code = "2007",
                            msg = netWorkResponse.msg?:"",
                            data = null,
                            status = NetWorkStatus.Failure,
                            serverDate = netWorkResponse.serverDate,
                        )

                        if (failureResponse.isSuccess && failureResponse.data != null) {
                            // Same success handling as in onFailure.
                            viewModel.loading.value = false

                            val userData = (failureResponse.data as UserBean).let {
                                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                            }

                            if (viewModel.bindModeState.value) {
                                if (userData.hasOtherKids == 1) {
                                    viewModel.pendingUser = userData
                                    viewModel.mergeKidItems.clear()
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            0,
                                            1,
                                            getString2(com.tortetra.network.R.string.s, "（${userData.mobileText}）", userData.kidsList?.size ?: 0),
                                            null)
                                    )
                                    userData.kidsList?.forEachIndexed { index, child ->
                                        viewModel.mergeKidItems.add(MergeKidItem(index, 2, "", child))
                                    }
                                    viewModel.mergeKidItems.add(MergeKidItem(1, 3, getString2(com.tortetra.network.R.string.m), null))
                                    viewModel.mergeKidItems.add(MergeKidItem(2, 3, getString2(com.tortetra.network.R.string.o), null))
                                    viewModel.mergeKidItems.add(MergeKidItem(3, 3, getString2(com.tortetra.network.R.string.q), null))

                                    viewModel.dialogReady.value = true
                                } else {
                                    (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                    if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                        viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                    } else {
                                        viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                    }
                                    UMengUtils.addAlias2(userData.userId ?: "")
                                }
                            } else {
                                viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                UMengUtils.addAlias2(userData.userId ?: "")
                            }

                            Interfaces.userProvider.fetchGuideStatus(true)
                        } else {
                            // Failure path for 2007, which differs from the other error branches
                            // only in the guide-status clear above.
                            viewModel.loading.value = false
                            if(failureResponse.msg.isNotEmpty()){
                                showShortAppText(failureResponse.msg.ifEmpty {getString2(com.tortetra.network.R.string.fe) })
                            }
                            viewModel.viewModelScope.launch {
                                clearCodeInputAfterDelay(viewModel)
                            }
                        }
                    }else{
                        // Any reply outside the handled error codes may carry an extra block. When
                        // its type is exactly "badge", the provider's medals are updated before
                        // the data check, so this happens whether or not the login itself
                        // succeeds.
                        if (netWorkResponse.extra != null&&netWorkResponse.extra?.type=="badge") {
                            // 检查data是否非空
                            if (netWorkResponse.extra?.data?.isNotEmpty() == true) {
                                // Medals are replaced wholesale rather than merged: clear, then
                                // addAll. A null or empty badge list fails the isNotEmpty check
                                // and leaves the existing medals and kids as they were.
                                Interfaces.userProvider.medals.clear()
                                // The !! holds because the line above confirmed that data is
                                // non-null and non-empty.
                                Interfaces.userProvider.medals.addAll(netWorkResponse.extra?.data!!)
                                // Kids are cleared together with the medal update, so a badge
                                // reply drops any cached kid list before the login outcome is
                                // applied.
                                Interfaces.userProvider.clearKids()

                            }
                        }

                        // data present means this reply can carry a user. Without data the last
                        // else builds a data-less response.
                        if (netWorkResponse.data != null) {
                            // Cached before conversion starts, so if the UserBean round-trip below
                            // throws, the catch reports this reply's code and msg instead of
                            // "-1001" and resource a.
                            cachedMsg = netWorkResponse.msg
                            cachedCode = netWorkResponse.code
                            // The TypeToken gives Gson the concrete UserBean type that the first
                            // parse lacked.
                            val dataTypeToken =
                                object : com.google.gson.reflect.TypeToken<UserBean>() {}.type
                            // Round-trip: the generic map from the envelope parse is written back
                            // to JSON and read as UserBean. A data object that does not fit
                            // UserBean's field types throws here, and the catch handles it.
                            val data: Any =
                                gson.fromJson(gson.toJson(netWorkResponse.data), dataTypeToken)

                            // 提取Data部分的原始JSON字符串（仅当parseRawData=true时）
                            if (parseRawData) {
                                // 顶层按JSON对象解析，获取data字段（可能是对象、数组、基本类型）
                                val dataElement = JsonParser.parseString(rawDataStirng).asJsonObject.get("data")

                                // 处理data字段的不同类型
                                val rawDataString = when {
                                    // Re-serializing drops the server's original spacing. For
                                    // example {"a": 1} comes back as {"a":1}, so rawData matches
                                    // the original content but not its exact bytes.
                                    dataElement.isJsonObject -> {
                                        // data是JSON对象，保留原始结构
                                        Gson().toJson(dataElement.asJsonObject)
                                    }

                                    // Arrays are kept as arrays, so rawData may be JSON text even
                                    // though data itself was converted to a UserBean.
                                    dataElement.isJsonArray -> {
                                        // data是JSON数组，保留原始数组结构
                                        Gson().toJson(dataElement.asJsonArray)
                                    }

                                    // asString returns the primitive's text without JSON quoting:
                                    // a string value "ab" gives ab, the number 12 gives "12" and
                                    // true gives "true".
                                    dataElement.isJsonPrimitive -> {
                                        // data是基本类型，直接转字符串
                                        dataElement.asString
                                    }

                                    dataElement.isJsonNull -> {
                                        // data为null，返回空字符串
                                        ""
                                    }

                                    else -> ""
                                }

                                // The ?: fallbacks apply only if the cached values were null.
                                // Status is Success, and rawData carries the text extracted above
                                // next to the converted data.
                                val response = NetWorkResponse(
                                    code = cachedCode?:"-1000",
                                    msg = cachedMsg?:"",
                                    data = data,
                                    rawData = rawDataString,
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Success,
                                )

                                // data here is the converted UserBean, so this dispatch can reach
                                // the merge dialog or a sign-in continuation.
                                if (response.isSuccess && response.data != null) {
                                    // Loading is cleared before branching so the merge dialog does
                                    // not open over a spinner.
                                    viewModel.loading.value = false

                                    // The cast holds because data was produced from
                                    // TypeToken<UserBean>. The copy then sets the sixth
                                    // constructor property to false, as on every success path.
                                    val userData = (response.data as UserBean).let {
                                        it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                                    }
                                    // bindModeState is read at the moment the reply arrives, not
                                    // when the request was sent, so a mode switch while the call
                                    // was in flight changes the outcome.
                                    if (viewModel.bindModeState.value) {
                                        if (userData.hasOtherKids == 1) {
                                            // The merge choice acts on pendingUser later. A reply
                                            // that arrives while the dialog is open replaces both
                                            // pendingUser and the list.
                                            viewModel.pendingUser = userData
                                            viewModel.mergeKidItems.clear()
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    0,
                                                    1,
                                                    getString2(
                                                        com.tortetra.network.R.string.s,
                                                        "（${userData.mobileText}）",
                                                        userData.kidsList?.size ?: 0
                                                    ),
                                                    null
                                                )
                                            )
                                            // Kid rows use positions in kidsList as ids. A null
                                            // kidsList adds no kid rows, and the header then shows
                                            // 0.
                                            userData.kidsList?.forEachIndexed { index, child ->
                                                viewModel.mergeKidItems.add(
                                                    MergeKidItem(
                                                        index,
                                                        2,
                                                        "",
                                                        child
                                                    )
                                                )
                                            }
                                            // Action rows are appended after the kids, so their
                                            // position in the list moves with the kid count while
                                            // their ids stay 1 to 3.
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    1,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.m),
                                                    null
                                                )
                                            )
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    2,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.o),
                                                    null
                                                )
                                            )
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    3,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.q),
                                                    null
                                                )
                                            )
                                            // Setting dialogReady last means observers never see a
                                            // half-built list.
                                            viewModel.dialogReady.value = true
                                        } else {
                                            (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                            // Both conditions are needed: isFromUserInfoCheck
                                            // alone with a null kid list still takes afterSignIn.
                                            if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                                viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                            } else {
                                                viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                            }
                                            // The alias is set after the continuation is launched,
                                            // not after it finishes.
                                            UMengUtils.addAlias2(userData.userId ?: "")
                                        }
                                    } else {
                                        // The non-bind path skips storeUser here, so storing the
                                        // new user is left to signInNewUser.
                                        viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                        UMengUtils.addAlias2(userData.userId ?: "")
                                    }

                                    // Guide status is requested with true on every success outcome
                                    // of this branch, dialog or not.
                                    Interfaces.userProvider.fetchGuideStatus(true)
                                } else {
                                    // Failure path when status or data does not qualify: loading
                                    // stops, a non-empty msg is toasted and the code input is
                                    // reset.
                                    viewModel.loading.value = false
                                    if(response.msg.isNotEmpty()){
                                        showShortAppText(response.msg.ifEmpty {
                                            getString2(com.tortetra.network.R.string.fe)
                                        })
                                    }
                                    viewModel.viewModelScope.launch {
                                        clearCodeInputAfterDelay(viewModel)
                                    }
                                }
                            } else {
                                // Same as the parseRawData branch but with no rawData argument, so
                                // the response keeps NetWorkResponse's default for that field.
                                val response = NetWorkResponse(
                                    code = netWorkResponse.code?:"-1000",
                                    msg = netWorkResponse.msg?:"",
                                    data = data,
                                    serverDate = netWorkResponse.serverDate,
                                    status = NetWorkStatus.Success
                                )
                                // Same dispatch as in the parseRawData branch; only the presence
                                // of rawData differs between the two.
                                if (response.isSuccess && response.data != null) {
                                    viewModel.loading.value = false

                                    // Same sixth-property reset as on the other success paths.
                                    val userData = (response.data as UserBean).let {
                                        it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                                    }
                                    if (viewModel.bindModeState.value) {
                                        // Same merge-dialog build as in the parseRawData branch;
                                        // keep the two in step.
                                        if (userData.hasOtherKids == 1) {
                                            viewModel.pendingUser = userData
                                            viewModel.mergeKidItems.clear()
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    0,
                                                    1,
                                                    getString2(
                                                        com.tortetra.network.R.string.s,
                                                        "（${userData.mobileText}）",
                                                        userData.kidsList?.size ?: 0
                                                    ),
                                                    null
                                                )
                                            )
                                            userData.kidsList?.forEachIndexed { index, child ->
                                                viewModel.mergeKidItems.add(
                                                    MergeKidItem(
                                                        index,
                                                        2,
                                                        "",
                                                        child
                                                    )
                                                )
                                            }
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    1,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.m),
                                                    null
                                                )
                                            )
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    2,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.o),
                                                    null
                                                )
                                            )
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    3,
                                                    3,
                                                    getString2(com.tortetra.network.R.string.q),
                                                    null
                                                )
                                            )
                                            viewModel.dialogReady.value = true
                                        } else {
                                            (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                            if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                                viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                            } else {
                                                viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                            }
                                            UMengUtils.addAlias2(userData.userId ?: "")
                                        }
                                    } else {
                                        // New-user path without bind mode, as above.
                                        viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                        UMengUtils.addAlias2(userData.userId ?: "")
                                    }

                                    // Guide status fetch after a success without raw data.
                                    Interfaces.userProvider.fetchGuideStatus(true)
                                } else {
                                    // Failure path for a reply whose data converted but that still
                                    // did not qualify as a success.
                                    viewModel.loading.value = false
                                    if(response.msg.isNotEmpty()){
                                        showShortAppText(response.msg.ifEmpty {
                                            getString2(com.tortetra.network.R.string.fe)
                                        })
                                    }
                                    viewModel.viewModelScope.launch {
                                        clearCodeInputAfterDelay(viewModel)
                                    }
                                }
                            }
                        } else {
                            // Reply with no data: status is Success but data is null, and the
                            // dispatch below needs non-null data.
                            val response = NetWorkResponse<Any>(
                                code = netWorkResponse.code?:"-1000",
                                msg = netWorkResponse.msg?:"",
                                data = null,
                                serverDate = netWorkResponse.serverDate,
                                status = NetWorkStatus.Success
                            )
                            if (response.isSuccess && response.data != null) {
                                viewModel.loading.value = false

                                val userData = (response.data as UserBean).let {
                                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                                }
                                if (viewModel.bindModeState.value) {
                                    if (userData.hasOtherKids == 1) {
                                        viewModel.pendingUser = userData
                                        viewModel.mergeKidItems.clear()
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                0,
                                                1,
                                                getString2(
                                                    com.tortetra.network.R.string.s,
                                                    "（${userData.mobileText}）",
                                                    userData.kidsList?.size ?: 0
                                                ),
                                                null
                                            )
                                        )
                                        userData.kidsList?.forEachIndexed { index, child ->
                                            viewModel.mergeKidItems.add(
                                                MergeKidItem(
                                                    index,
                                                    2,
                                                    "",
                                                    child
                                                )
                                            )
                                        }
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                1,
                                                3,
                                                getString2(com.tortetra.network.R.string.m),
                                                null
                                            )
                                        )
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                2,
                                                3,
                                                getString2(com.tortetra.network.R.string.o),
                                                null
                                            )
                                        )
                                        viewModel.mergeKidItems.add(
                                            MergeKidItem(
                                                3,
                                                3,
                                                getString2(com.tortetra.network.R.string.q),
                                                null
                                            )
                                        )
                                        viewModel.dialogReady.value = true
                                    } else {
                                        (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                        if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                            viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                        } else {
                                            viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                        }
                                        UMengUtils.addAlias2(userData.userId ?: "")
                                    }
                                } else {
                                    viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                                    UMengUtils.addAlias2(userData.userId ?: "")
                                }

                                Interfaces.userProvider.fetchGuideStatus(true)
                            }else{
                                // Because data is missing, this reply shows the server's msg, when
                                // non-empty, and clears the code input like any failure.
                                viewModel.loading.value = false
                                if(response.msg.isNotEmpty()){
                                    showShortAppText(response.msg.ifEmpty {
                                        getString2(com.tortetra.network.R.string.fe)
                                    })
                                }
                                viewModel.viewModelScope.launch {
                                    clearCodeInputAfterDelay(viewModel)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Logs only the exception message, and an exception without a message logs an
                    // empty string. The stack trace is not passed on.
                    Logger.error("RetrofitUtil", e.message?:"")

                    // Fallbacks depend on how far processing got. For example, malformed JSON
                    // fails before anything is cached and gives code "-1001" with resource a,
                    // while a data object that cannot become a UserBean gives the server's own
                    // code and msg.
                    val failureResponse = NetWorkResponse<Any>(
                        code = cachedCode.ifEmpty { "-1001" },
                        msg = cachedMsg.ifEmpty { getString2(R.string.a)  },
                        status = NetWorkStatus.Failure
                    )
                    // Exceptions thrown while dispatching a success, such as the UserInfoImpl
                    // cast, also reach this block, after part of the success handling may already
                    // have run.
                    if (failureResponse.isSuccess && failureResponse.data != null) {
                        viewModel.loading.value = false

                        val userData = (failureResponse.data as UserBean).let {
                            it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                        }
                        if (viewModel.bindModeState.value) {
                            if (userData.hasOtherKids == 1) {
                                viewModel.pendingUser = userData
                                viewModel.mergeKidItems.clear()
                                viewModel.mergeKidItems.add(
                                    MergeKidItem(
                                        0,
                                        1,
                                        getString2(
                                            com.tortetra.network.R.string.s,
                                            "（${userData.mobileText}）",
                                            userData.kidsList?.size ?: 0
                                        ),
                                        null
                                    )
                                )
                                userData.kidsList?.forEachIndexed { index, child ->
                                    viewModel.mergeKidItems.add(
                                        MergeKidItem(
                                            index,
                                            2,
                                            "",
                                            child
                                        )
                                    )
                                }
                                viewModel.mergeKidItems.add(
                                    MergeKidItem(
                                        1,
                                        3,
                                        getString2(com.tortetra.network.R.string.m),
                                        null
                                    )
                                )
                                viewModel.mergeKidItems.add(
                                    MergeKidItem(
                                        2,
                                        3,
                                        getString2(com.tortetra.network.R.string.o),
                                        null
                                    )
                                )
                                viewModel.mergeKidItems.add(
                                    MergeKidItem(
                                        3,
                                        3,
                                        getString2(com.tortetra.network.R.string.q),
                                        null
                                    )
                                )
                                viewModel.dialogReady.value = true
                            } else {
                                (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                                if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                                    viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                                } else {
                                    viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                                }
                                UMengUtils.addAlias2(userData.userId ?: "")
                            }
                        } else {
                            viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                            UMengUtils.addAlias2(userData.userId ?: "")
                        }

                        Interfaces.userProvider.fetchGuideStatus(true)
                    } else {
                        // The catch ends like other failures: loading off, toast if there is a
                        // message, delayed code-input reset.
                        viewModel.loading.value = false
                        if(failureResponse.msg.isNotEmpty()){
                            showShortAppText(failureResponse.msg.ifEmpty {
                                getString2(com.tortetra.network.R.string.fe)
                            })
                        }
                        viewModel.viewModelScope.launch {
                            clearCodeInputAfterDelay(viewModel)
                        }
                    }
                }
            }
            // Ends handling for every 2xx reply with a body, whether it succeeded or was caught.
            return
        } else {
            // Non-2xx reply: the code is the HTTP status as text, so 500 gives "500", and msg is
            // the HTTP reason phrase. Under HTTP/2 OkHttp reports an empty reason phrase, so no
            // toast appears there.
            val failureResponse = NetWorkResponse<Any>(
                code = response.code().toString() ?: "",
                msg = response.message() ?: "",
                status = NetWorkStatus.Failure
            )
            // Same dispatch condition as onFailure, applied to the HTTP-error response.
            if (failureResponse.isSuccess && failureResponse.data != null) {
                viewModel.loading.value = false
                // Same user copy and merge handling as in onFailure.
                val userData = (failureResponse.data as UserBean).let {
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), false)
                }
                if (viewModel.bindModeState.value) {
                    if (userData.hasOtherKids == 1) {
                        viewModel.pendingUser = userData
                        viewModel.mergeKidItems.clear()
                        viewModel.mergeKidItems.add(
                            MergeKidItem(
                                0,
                                1,
                                getString2(
                                    com.tortetra.network.R.string.s,
                                    "（${userData.mobileText}）",
                                    userData.kidsList?.size ?: 0
                                ),
                                null
                            )
                        )
                        userData.kidsList?.forEachIndexed { index, child ->
                            viewModel.mergeKidItems.add(
                                MergeKidItem(
                                    index,
                                    2,
                                    "",
                                    child
                                )
                            )
                        }
                        viewModel.mergeKidItems.add(
                            MergeKidItem(
                                1,
                                3,
                                getString2(com.tortetra.network.R.string.m),
                                null
                            )
                        )
                        viewModel.mergeKidItems.add(
                            MergeKidItem(
                                2,
                                3,
                                getString2(com.tortetra.network.R.string.o),
                                null
                            )
                        )
                        viewModel.mergeKidItems.add(
                            MergeKidItem(
                                3,
                                3,
                                getString2(com.tortetra.network.R.string.q),
                                null
                            )
                        )
                        viewModel.dialogReady.value = true
                    } else {
                        (Interfaces.userProvider as UserInfoImpl).storeUser(userData, false)
                        if (viewModel.isFromUserInfoCheck && Interfaces.userProvider.kidList != null) {
                            viewModel.viewModelScope.launch { viewModel.afterSignInBound() }
                        } else {
                            viewModel.viewModelScope.launch { viewModel.afterSignIn() }
                        }
                        UMengUtils.addAlias2(userData.userId ?: "")
                    }
                } else {
                    viewModel.viewModelScope.launch { viewModel.signInNewUser(userData) }
                    UMengUtils.addAlias2(userData.userId ?: "")
                }

                Interfaces.userProvider.fetchGuideStatus(true)
            } else {
                // HTTP errors end the same way as transport failures, differing only in code and
                // message.
                viewModel.loading.value = false
                if(failureResponse.msg.isNotEmpty()){
                    showShortAppText(failureResponse.msg.ifEmpty {
                        getString2(com.tortetra.network.R.string.fe)
                    })
                }
                viewModel.viewModelScope.launch {
                    clearCodeInputAfterDelay(viewModel)
                }
            }
            // Closes the non-2xx case. This return is the last statement of the method, so it has
            // no effect on control flow.
            return
        }
    }
}
