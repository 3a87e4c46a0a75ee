/*
 * Drives an account cancellation screen. The user ticks an agreement, confirms, requests a
 * cancellation code, then types a six-digit code for the server to check. requestCancelCode and
 * verifyCancelCode each post to a fixed path through RetrofitUtil.api and register the call in
 * RetrofitUtil.pendingCalls. Each parses the raw body itself with Gson into NetWorkResponse,
 * records the server date and dispatches on the business code, ending in either a success action
 * or a toast. Both requests share codeSending as a guard, so a send and a verify cannot overlap,
 * and a successful send starts a 60-second countdown that keeps loading true and blocks
 * onResendClick.
 */
package com.tortetra.biz.user.vip.cancel

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.tortetra.base.model.BaseBean
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.MedalBean
import com.tortetra.common.util.Logger
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.R
import com.tortetra.network.model.NetWorkResponse
import com.tortetra.network.model.NetWorkStatus
import com.tortetra.network.util.RetrofitUtil

import java.lang.reflect.Type

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every field except countDownJob is a Compose state holder the screen reads, so assigning .value
 * or .intValue here is what makes the screen recompose; the screen also writes codeInput itself.
 */
class AccountCancelViewModel : ViewModel() {

    /**
     * Flipped only by toggleAgreed; onConfirmClick refuses to open the confirmation while it is
     * false.
     */
    val agreed = mutableStateOf(false)
    /**
     * Set to true by onConfirmClick once agreed holds; no code in this class sets it back to
     * false, so closing the confirmation is left to whoever renders it.
     */
    val showConfirm = mutableStateOf(false)

    /**
     * Turns true when a verifyCancelCode callback reaches its success action; reset does not clear
     * it.
     */
    val codeVerified = mutableStateOf(false)
    /**
     * Set to true by a send that reaches its success action, and back to false by a verification
     * that reaches its success action or by reset, so it is true between a successful send and the
     * next successful verify or reset.
     */
    val cancelSucceeded = mutableStateOf(false)
    /**
     * In-flight guard shared by both requests: set to true before the call is built, and cleared
     * on every callback path (transport failure, parse failure, empty body, non-2xx and each
     * business code) before the success or error branch runs.
     */
    val codeSending = mutableStateOf(false)

    /**
     * Holds the typed code together with cursor and selection; verifyCancelCode and onCodeChanged
     * read only its text, and a successful send replaces it with an empty value.
     */
    val codeInput = mutableStateOf(TextFieldValue(""))

    /**
     * True while a countdown runs. onResendClick checks it to block resending. It is cleared when
     * the countdown finishes, by reset and by a successful verification.
     */
    val loading = mutableStateOf(false)

    /**
     * Seconds left. startCountDown writes it from 60 down to 1 and never writes 0, so after a full
     * run it rests at 1 while loading turns false.
     */
    val countdown = mutableIntStateOf(60)

    /**
     * Handle of the running countdown, so a new start, reset or a successful verification can
     * cancel it; it stays null until the first successful send.
     */
    private var countDownJob: Job? = null

    /** 开始 60 秒倒计时，倒计时期间置 loading=true，结束后 loading=false */
    private fun startCountDown() {
        // Cancel any earlier loop first so that only the newest countdown keeps writing countdown
        // and loading, e.g. when two sends succeed close together.
        countDownJob?.cancel()
        // Launched in viewModelScope, so clearing the ViewModel also stops the loop.
        countDownJob = viewModelScope.launch {
            loading.value = true
            // Example: 60 is shown, one second passes, then 59, and so on down to 1 followed by a
            // last one-second wait, so loading stays true for about 60 seconds in total.
            for (i in 60 downTo 1) {
                countdown.intValue = i
                delay(1000)
                // A cancelled job leaves here or inside delay without reaching the line that
                // clears loading, which is why reset and the verification success action set
                // loading to false themselves right after cancelling.
                if (!isActive) return@launch
            }
            // Only a loop that completes all 60 steps reaches this line.
            loading.value = false
        }
    }

    /**
     * Each call inverts the current value, so two taps restore the original state.
     */
    fun toggleAgreed() {
        agreed.value = !agreed.value
    }

    /**
     * 校验注销验证码
     * 接口：POST /api/app/v1/user/cancel
     * 参数：{"code": "用户输入的code"}
     *
     * 请求期间 codeSending=true；
     * 请求失败后通过 NetWorkResponse 解析错误码并 showShortAppText 提示。
     */
    fun verifyCancelCode() {
        // Drops the call while either request is in flight, because codeSending is shared with
        // requestCancelCode.
        if (codeSending.value) return
        val code = codeInput.value.text
        // Only exactly six characters are sent; e.g. "12345" or "1234567" return here with no
        // request and no toast, and codeSending stays false.
        if (code.length != 6) return

        // The same string is both the relative path passed to post and the key in pendingCalls, so
        // each callback removes exactly the entry added here.
        val tag = "api/app/v1/user/cancel"
        codeSending.value = true
        val call: Call<ResponseBody> =
            RetrofitUtil.api.post(tag, mapOf("code" to code)).also {
                // The call is tracked while it is in flight; both callbacks remove it as their
                // first step.
                RetrofitUtil.pendingCalls.put(tag, it)
            }

        // enqueue runs the request asynchronously and Retrofit calls exactly one of onFailure or
        // onResponse afterwards.
        call.enqueue(
            object : Callback<ResponseBody> {
                // Reached for transport-level errors such as no connection or a timeout; the
                // result is a fixed failure with code -1000 and a message taken from R.string.a.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    RetrofitUtil.pendingCalls?.remove(tag)
                    val fail = NetWorkResponse<Any>(
                        code = "-1000",
                        msg = R.string.a.getString2(),
                        status = NetWorkStatus.Failure,
                    )
                    // Cleared before branching so the user can retry as soon as the toast appears.
                    codeSending.value = false
                    // When isSuccess holds, the verification success action runs: it stops the
                    // countdown, clears loading, resets cancelSucceeded and marks the code
                    // verified.
                    if (fail.isSuccess) {
                        cancelSucceeded.value = false
                        countDownJob?.cancel()
                        loading.value = false
                        codeVerified.value = true
                    } else {
                        // An empty message falls back to the Res.R.string.fe resource, so the
                        // toast always has text.
                        val msg = fail.msg.takeIf { it.isNotEmpty() } ?: Res.R.string.fe.getString2()
                        msg.showShortAppText()
                    }
                }

                // HTTP-level completion. A 2xx response with a body is parsed and dispatched by
                // its business code. A 2xx with no body, or a non-2xx status, becomes a failure
                // toast.
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    RetrofitUtil.pendingCalls?.remove(tag)
                    if (response.isSuccessful) {
                        // Retrofit returns a null body for an empty 2xx response such as 204; that
                        // case is handled in the else branch further down.
                        val body: ResponseBody? = response.body()
                        if (body != null) {
                            // Both start empty and are filled only once data is known to be
                            // present, so the catch block can tell whether the server's code and
                            // message had already been read.
                            var tempCode = ""
                            var tempMsg = ""
                            try {
                                // string() reads and consumes the whole body, so it is read once
                                // here and jsonStr is reused from then on.
                                val jsonStr: String = body.string()
                                val gson = Gson()
                                // Parsed as a raw NetWorkResponse without a type argument; a body
                                // that is not valid JSON throws into the catch block below.
                                val it: NetWorkResponse<*> =
                                    gson.fromJson(jsonStr, NetWorkResponse::class.java)
                                // Every parsed response updates the stored server date before its
                                // code is inspected, whichever branch follows.
                                ServerDateStore.setServerDate(it.serverDate)

                                // Logged at error level for every response, with the tag and the
                                // business code.
                                Logger.error("-----", "---tag:::" + tag + "---code::::" + it.code)
                                var finalResponse: NetWorkResponse<*>
                                var msgText: String
                                // Code 1001 calls onTokenExpired on the user provider before the
                                // failure is shown, the reverse of the 103/105 order below.
                                if (it.code == "1001") {
                                    if (true) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    // Keeps the server code, message and date but no data, with
                                    // Failure status.
                                    finalResponse = NetWorkResponse<Any>(
                                        code = it.code,
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = false
                                        countDownJob?.cancel()
                                        loading.value = false
                                        codeVerified.value = true
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                } else if ((it.code == "103" || it.code == "105") &&
                                    tag != "api/app/v1/user/signIn"
                                ) {
                                    // Codes 103 and 105 reach this branch because tag is the
                                    // cancel path, not the sign-in path. The toast is shown first,
                                    // then onTokenExpired is called, then onResponse returns.
                                    finalResponse = NetWorkResponse<Any>(
                                        code = it.code,
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = false
                                        countDownJob?.cancel()
                                        loading.value = false
                                        codeVerified.value = true
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                    if (true) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    return
                                } else if (it.code == "2007") {
                                    // Code 2007 calls onCardExpired on the user provider before
                                    // the failure is shown.
                                    Interfaces.userProvider.onCardExpired()
                                    finalResponse = NetWorkResponse<Any>(
                                        code = "2007",
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = false
                                        countDownJob?.cancel()
                                        loading.value = false
                                        codeVerified.value = true
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                } else {
                                    // An extra of type "badge" carries medals. A non-empty list
                                    // replaces the whole of userProvider.medalList and then
                                    // triggers onMedalsUpdated. A null or empty list leaves the
                                    // stored medals as they are.
                                    if (it.extra != null && "badge".equals(it.extra?.type)) {
                                        val originData: Collection<MedalBean>? = it.extra?.data
                                        if (!originData.isNullOrEmpty()) {
                                            Interfaces.userProvider.medalList.clear()
                                            Interfaces.userProvider.medalList.addAll(
                                                it.extra!!.data!!
                                            )
                                            Interfaces.userProvider.onMedalsUpdated()
                                        }
                                    }
                                    // With data present, the server code and message are saved
                                    // first, so a failure in the conversion below still reports
                                    // them through the catch block.
                                    if (it.data != null) {
                                        tempCode = it.code
                                        tempMsg = it.msg
                                        // The anonymous TypeToken subclass captures BaseBean as
                                        // the target type for Gson.
                                        val type: Type =
                                            object : TypeToken<BaseBean>() {}.type
                                        // Round trip through JSON: the first parse left data as a
                                        // generic map or list, so it is written back out and read
                                        // again as BaseBean. A null result throws at !! and lands
                                        // in the catch block.
                                        val originData: BaseBean =
                                            gson.fromJson<BaseBean>(gson.toJson(it.data), type)!!
                                        if (false) {
                                            val dataElement = JsonParser.parseString(jsonStr)
                                                .asJsonObject.get("data")
                                            val jstr =
                                                if (dataElement.isJsonObject) Gson().toJson(
                                                    dataElement.asJsonObject
                                                ) else if (dataElement.isJsonArray) Gson().toJson(
                                                    dataElement.asJsonArray
                                                ) else if (dataElement.isJsonPrimitive) dataElement.asString else if (dataElement.isJsonNull) ""
                                                else ""
                                            finalResponse = NetWorkResponse<Any>(
                                                code = it.code ?: "-1000",
                                                msg = it.msg ?: "",
                                                data = originData,
                                                rawData = jstr,
                                                status = NetWorkStatus.Success,
                                                serverDate = it.serverDate,
                                            )
                                            codeSending.value = false
                                            if (finalResponse.isSuccess) {
                                                cancelSucceeded.value = false
                                                countDownJob?.cancel()
                                                loading.value = false
                                                codeVerified.value = true
                                            } else {
                                                msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                    ?: Res.R.string.fe.getString2()
                                                msgText.showShortAppText()
                                            }
                                        } else {
                                            // Success status with the converted bean as data; the
                                            // code falls back to -1000 if the parsed one is
                                            // absent.
                                            finalResponse = NetWorkResponse<Any>(
                                                code = it.code ?: "-1000",
                                                msg = it.msg ?: "",
                                                data = originData,
                                                status = NetWorkStatus.Success,
                                                serverDate = it.serverDate,
                                            )
                                            codeSending.value = false
                                            if (finalResponse.isSuccess) {
                                                cancelSucceeded.value = false
                                                countDownJob?.cancel()
                                                loading.value = false
                                                codeVerified.value = true
                                            } else {
                                                msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                    ?: Res.R.string.fe.getString2()
                                                msgText.showShortAppText()
                                            }
                                        }
                                    } else {
                                        // Without data the response is still built with Success
                                        // status, carrying only code, message and server date.
                                        finalResponse = NetWorkResponse<Any>(
                                            code = it.code ?: "-1000",
                                            msg = it.msg ?: "",
                                            data = null,
                                            status = NetWorkStatus.Success,
                                            serverDate = it.serverDate,
                                        )
                                        codeSending.value = false
                                        if (finalResponse.isSuccess) {
                                            cancelSucceeded.value = false
                                            countDownJob?.cancel()
                                            loading.value = false
                                            codeVerified.value = true
                                        } else {
                                            msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                ?: Res.R.string.fe.getString2()
                                            msgText.showShortAppText()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception thrown anywhere in the try block ends up here,
                                // including one from reading the body, parsing, BaseBean
                                // conversion or the provider calls.
                                val s = e.message
                                Logger.error("RetrofitUtil", s ?: "")
                                // Example: malformed JSON fails before tempCode is set, giving
                                // code -1001 and the R.string.a message. A failure during the
                                // BaseBean conversion keeps the server's own code and message
                                // instead.
                                val failRes = NetWorkResponse<Any>(
                                    code = tempCode.takeIf { c -> c.isNotEmpty() } ?: "-1001",
                                    msg = tempMsg.takeIf { m -> m.isNotEmpty() } ?: R.string.a.getString2(),
                                    status = NetWorkStatus.Failure,
                                )
                                codeSending.value = false
                                if (failRes.isSuccess) {
                                    cancelSucceeded.value = false
                                    countDownJob?.cancel()
                                    loading.value = false
                                    codeVerified.value = true
                                } else {
                                    val msgF = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                        ?: Res.R.string.fe.getString2()
                                    msgF.showShortAppText()
                                }
                            }
                        } else {
                            // A 2xx response with no body is reported the same way as a transport
                            // failure, with code -1000 and the R.string.a message.
                            val failRes = NetWorkResponse<Any>(
                                code = "-1000",
                                msg = R.string.a.getString2(),
                                status = NetWorkStatus.Failure,
                            )
                            codeSending.value = false
                            if (failRes.isSuccess) {
                                cancelSucceeded.value = false
                                countDownJob?.cancel()
                                loading.value = false
                                codeVerified.value = true
                            } else {
                                val msgEmpty = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                    ?: Res.R.string.fe.getString2()
                                msgEmpty.showShortAppText()
                            }
                        }
                    } else {
                        // Non-2xx: the HTTP status becomes the code (e.g. 500 gives "500") and the
                        // reason phrase becomes the message. An empty phrase falls back to the fe
                        // resource when the toast is built.
                        val failRes = NetWorkResponse<Any>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                        codeSending.value = false
                        if (failRes.isSuccess) {
                            cancelSucceeded.value = false
                            countDownJob?.cancel()
                            loading.value = false
                            codeVerified.value = true
                        } else {
                            val msgLast = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                ?: Res.R.string.fe.getString2()
                            msgLast.showShortAppText()
                        }
                    }
                }
            }
        )
    }

    /**
     * 登出后回到首页并打开登录页。
     */
    fun logoutToLogin() {
        // User info is cleared before any navigation, so both destinations open after the stored
        // data is gone.
        Interfaces.userProvider.clearUserInfo()
        // Goes to home with popUpTo set, then opens the login page after it with isBind and
        // isFromUserInfoCheckPage both false.
        ZNavigator.navigate("home", popUpTo = true)
        ZNavigator.navigateWithArguments(
            url = "login_page",
            argument = mapOf(
                "isBind" to false,
                "isFromUserInfoCheckPage" to false,
            ),
        )
    }

    /**
     * 重置页面状态。
     */
    fun reset() {
        // Cancel first so the countdown loop stops writing loading before it is cleared here.
        // agreed, showConfirm, codeVerified, codeSending and countdown keep their current values.
        countDownJob?.cancel()
        loading.value = false
        cancelSucceeded.value = false
        // Clearing the text also drops the cursor and selection, because a fresh TextFieldValue
        // replaces the old one.
        codeInput.value = TextFieldValue("")
    }

    // ── 事件处理 ────────────────────────────────────────────────────────────────

    fun onCodeChanged() {
        // Reads codeInput rather than taking an argument, so the caller must store the new text
        // first. At exactly six characters it triggers verifyCancelCode, which checks the length
        // and the in-flight guard again.
        if (codeInput.value.text.length == 6) {
            verifyCancelCode()
        }
    }

    fun onConfirmClick() {
        // Without agreement, a toast with Res.R.string.Pb text is shown and the confirmation stays
        // closed.
        if (!agreed.value) {
            Res.R.string.Pb.getString2().showShortAppText()
            return
        }
        showConfirm.value = true
    }

    /**
     * The login button leaves through logoutToLogin, so it clears user info before navigating.
     */
    fun onLoginClick() {
        logoutToLogin()
    }

    /**
     * Backing out of this screen also runs logoutToLogin, so it clears user info and goes home
     * before the login page opens.
     */
    fun onNavigateBack() {
        logoutToLogin()
    }

    fun onResendClick() {
        // Resend is ignored while a request is in flight or while the countdown keeps loading
        // true; e.g. 20 seconds after a successful send loading is still true and nothing is sent.
        if (!codeSending.value && !loading.value) requestCancelCode()
    }

    /**
     * 请求注销验证码
     * 接口：POST /api/app/v1/user/cancel/sendCode
     * 参数：空
     *
     * 请求期间 codeSending=true；
     * 请求失败后通过 NetWorkResponse 解析错误码并 showShortAppText 提示。
     */
    fun requestCancelCode() {
        // Shares the codeSending guard with verifyCancelCode, so a send is also skipped while a
        // verification is pending.
        if (codeSending.value) return
        codeSending.value = true

        // Serves as both the post path and the pendingCalls key, as in verifyCancelCode.
        val tag = "api/app/v1/user/cancel/sendCode"
        val call: Call<ResponseBody> =
            RetrofitUtil.api.post(tag, emptyMap<String, Any>()).also {
                RetrofitUtil.pendingCalls.put(tag, it)
            }

        call.enqueue(
            object : Callback<ResponseBody> {
                // Transport failure: the same fixed -1000 failure as in verification, with the
                // send success action in place of the verification one.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    RetrofitUtil.pendingCalls?.remove(tag)
                    val fail = NetWorkResponse<Any>(
                        code = "-1000",
                        msg = R.string.a.getString2(),
                        status = NetWorkStatus.Failure,
                    )
                    // Cleared before branching so a resend is possible as soon as the toast
                    // appears, unless a countdown is still running.
                    codeSending.value = false
                    // When isSuccess holds, the send success action runs: it marks
                    // cancelSucceeded, empties the typed code and starts a fresh 60-second
                    // countdown that blocks resending.
                    if (fail.isSuccess) {
                        cancelSucceeded.value = true
                        codeInput.value = TextFieldValue("")
                        startCountDown()
                    } else {
                        val msg = fail.msg.takeIf { it.isNotEmpty() } ?: Res.R.string.fe.getString2()
                        msg.showShortAppText()
                    }
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // Removed first, so the entry is gone whichever branch follows.
                    RetrofitUtil.pendingCalls?.remove(tag)
                    if (response.isSuccessful) {
                        val body: ResponseBody? = response.body()
                        if (body != null) {
                            var tempCode = ""
                            var tempMsg = ""
                            try {
                                // The body is consumed once here, and the same parse and
                                // server-date update follow as in verifyCancelCode.
                                val jsonStr: String = body.string()
                                val gson = Gson()
                                val it: NetWorkResponse<*> =
                                    gson.fromJson(jsonStr, NetWorkResponse::class.java)
                                ServerDateStore.setServerDate(it.serverDate)

                                Logger.error("-----", "---tag:::" + tag + "---code::::" + it.code)
                                var finalResponse: NetWorkResponse<*>
                                var msgText: String
                                // Business codes are dispatched exactly as in verifyCancelCode;
                                // only the success action differs.
                                if (it.code == "1001") {
                                    if (true) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    finalResponse = NetWorkResponse<Any>(
                                        code = it.code,
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = true
                                        codeInput.value = TextFieldValue("")
                                        startCountDown()
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                } else if ((it.code == "103" || it.code == "105") &&
                                    tag != "api/app/v1/user/signIn"
                                ) {
                                    // Codes 103 and 105 also end onResponse early, after the toast
                                    // and after onTokenExpired is called.
                                    finalResponse = NetWorkResponse<Any>(
                                        code = it.code,
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = true
                                        codeInput.value = TextFieldValue("")
                                        startCountDown()
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                    if (true) {
                                        Interfaces.userProvider.onTokenExpired()
                                    }
                                    return
                                } else if (it.code == "2007") {
                                    // onCardExpired runs before the failure is shown, as in
                                    // verification.
                                    Interfaces.userProvider.onCardExpired()
                                    finalResponse = NetWorkResponse<Any>(
                                        code = "2007",
                                        msg = it.msg ?: "",
                                        data = null,
                                        status = NetWorkStatus.Failure,
                                        serverDate = it.serverDate,
                                    )
                                    codeSending.value = false
                                    if (finalResponse.isSuccess) {
                                        cancelSucceeded.value = true
                                        codeInput.value = TextFieldValue("")
                                        startCountDown()
                                    } else {
                                        msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                            ?: Res.R.string.fe.getString2()
                                        msgText.showShortAppText()
                                    }
                                } else {
                                    // Badge medals are applied on this path too, so either request
                                    // can refresh userProvider.medalList.
                                    if (it.extra != null && "badge".equals(it.extra?.type)) {
                                        val originData: Collection<MedalBean>? = it.extra?.data
                                        if (!originData.isNullOrEmpty()) {
                                            Interfaces.userProvider.medalList.clear()
                                            Interfaces.userProvider.medalList.addAll(
                                                it.extra!!.data!!
                                            )
                                            Interfaces.userProvider.onMedalsUpdated()
                                        }
                                    }
                                    // The server code and message are saved before conversion so
                                    // that the catch block can report them.
                                    if (it.data != null) {
                                        tempCode = it.code
                                        tempMsg = it.msg
                                        val type: Type =
                                            object : TypeToken<BaseBean>() {}.type
                                        // The same BaseBean round trip as in verification; a null
                                        // result throws at !! into the catch block.
                                        val originData: BaseBean =
                                            gson.fromJson<BaseBean>(gson.toJson(it.data), type)!!
                                        if (false) {
                                            val dataElement = JsonParser.parseString(jsonStr)
                                                .asJsonObject.get("data")
                                            val jstr =
                                                if (dataElement.isJsonObject) Gson().toJson(
                                                    dataElement.asJsonObject
                                                ) else if (dataElement.isJsonArray) Gson().toJson(
                                                    dataElement.asJsonArray
                                                ) else if (dataElement.isJsonPrimitive) dataElement.asString else if (dataElement.isJsonNull) ""
                                                else ""
                                            finalResponse = NetWorkResponse<Any>(
                                                code = it.code ?: "-1000",
                                                msg = it.msg ?: "",
                                                data = originData,
                                                rawData = jstr,
                                                status = NetWorkStatus.Success,
                                                serverDate = it.serverDate,
                                            )
                                            codeSending.value = false
                                            if (finalResponse.isSuccess) {
                                                cancelSucceeded.value = true
                                                codeInput.value = TextFieldValue("")
                                                startCountDown()
                                            } else {
                                                msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                    ?: Res.R.string.fe.getString2()
                                                msgText.showShortAppText()
                                            }
                                        } else {
                                            // Success status with the converted bean; a missing
                                            // code falls back to -1000.
                                            finalResponse = NetWorkResponse<Any>(
                                                code = it.code ?: "-1000",
                                                msg = it.msg ?: "",
                                                data = originData,
                                                status = NetWorkStatus.Success,
                                                serverDate = it.serverDate,
                                            )
                                            codeSending.value = false
                                            if (finalResponse.isSuccess) {
                                                cancelSucceeded.value = true
                                                codeInput.value = TextFieldValue("")
                                                startCountDown()
                                            } else {
                                                msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                    ?: Res.R.string.fe.getString2()
                                                msgText.showShortAppText()
                                            }
                                        }
                                    } else {
                                        // A response without data is still built with Success
                                        // status.
                                        finalResponse = NetWorkResponse<Any>(
                                            code = it.code ?: "-1000",
                                            msg = it.msg ?: "",
                                            data = null,
                                            status = NetWorkStatus.Success,
                                            serverDate = it.serverDate,
                                        )
                                        codeSending.value = false
                                        if (finalResponse.isSuccess) {
                                            cancelSucceeded.value = true
                                            codeInput.value = TextFieldValue("")
                                            startCountDown()
                                        } else {
                                            msgText = finalResponse.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                                ?: Res.R.string.fe.getString2()
                                            msgText.showShortAppText()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception in the try block lands here, under the same
                                // fallback rule as in verification: -1001 and the R.string.a
                                // message, unless the server code and message were saved before
                                // the failure.
                                val s = e.message
                                Logger.error("RetrofitUtil", s ?: "")
                                val failRes = NetWorkResponse<Any>(
                                    code = tempCode.takeIf { c -> c.isNotEmpty() } ?: "-1001",
                                    msg = tempMsg.takeIf { m -> m.isNotEmpty() } ?: R.string.a.getString2(),
                                    status = NetWorkStatus.Failure,
                                )
                                codeSending.value = false
                                if (failRes.isSuccess) {
                                    cancelSucceeded.value = true
                                    codeInput.value = TextFieldValue("")
                                    startCountDown()
                                } else {
                                    val msgEmpty = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                        ?: Res.R.string.fe.getString2()
                                    msgEmpty.showShortAppText()
                                }
                            }
                        } else {
                            // A 2xx response with no body produces the fixed -1000 failure, as on
                            // the transport failure path.
                            val failRes = NetWorkResponse<Any>(
                                code = "-1000",
                                msg = R.string.a.getString2(),
                                status = NetWorkStatus.Failure,
                            )
                            codeSending.value = false
                            if (failRes.isSuccess) {
                                cancelSucceeded.value = true
                                codeInput.value = TextFieldValue("")
                                startCountDown()
                            } else {
                                val msgEmptyE = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                    ?: Res.R.string.fe.getString2()
                                msgEmptyE.showShortAppText()
                            }
                        }
                    } else {
                        // Non-2xx: the HTTP status code and reason phrase become the failure's
                        // code and message, and an empty phrase falls back to the fe resource when
                        // shown.
                        val failRes = NetWorkResponse<Any>(
                            code = response.code().toString(),
                            msg = response.message() ?: "",
                            status = NetWorkStatus.Failure,
                        )
                        codeSending.value = false
                        if (failRes.isSuccess) {
                            cancelSucceeded.value = true
                            codeInput.value = TextFieldValue("")
                            startCountDown()
                        } else {
                            val msgLast = failRes.msg.takeIf { msgStr -> msgStr.isNotEmpty() }
                                ?: Res.R.string.fe.getString2()
                            msgLast.showShortAppText()
                        }
                    }
                }
            }
        )
    }
}
