/*
 * Drives a phone-number sign-in screen held in Compose state: text inputs, a 60-second resend
 * countdown, captcha checks, sending a code, signing in and a merge-kids choice after sign-in.
 * validateInputs checks the phone and the agreement, then either sends the code at once or polls
 * for a captcha parameter before requestSendCode posts it. login then posts the phone and the
 * code. Every request is stored in RetrofitUtil.callMap() under its URL and then enqueued with a
 * callback that receives this view model. Captcha state is cleared through resetVerification,
 * onCaptchaRetry and resetCaptchaState, and each retry bumps retryCount, which is exposed as
 * captchaKey.
 */
package com.tortetra.biz.user.ui.login.vm

import android.content.res.Resources
import android.os.CountDownTimer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.biz.user.model.UserBean
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.EncryptUtil
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.widget.showSnackBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel(
    val resources: Resources,
    val isBind: Boolean = false,
    val isFromUserInfoCheckPage: Boolean = false,
) : ViewModel() {
    val countdownActive = mutableStateOf(false)
    val countdownSeconds = mutableIntStateOf(60)
    var countdownTimer: CountDownTimer? = null

    fun clearVerifyState() {
        resetVerification()
    }

    /**
     * Cancels any running timer first so that two timers never write countdownSeconds at once. The
     * timer ticks once a second for 60 seconds; with 42,300 ms left it shows 42, because integer
     * division truncates. onFinish clears countdownActive.
     */
    fun startCountdown() {
        countdownTimer?.cancel()
        countdownActive.value = true
        countdownSeconds.intValue = 60

        countdownTimer = object : CountDownTimer(60_000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownSeconds.intValue = (millisUntilFinished / 1000).toInt()
            }

            override fun onFinish() {
                countdownActive.value = false
            }
        }.apply { start() }
    }

    /**
     * Stops the timer so that it no longer writes state once the view model is gone.
     */
    override fun onCleared() {
        countdownTimer?.cancel()
        countdownTimer = null
        super.onCleared()
    }

    /**
     * Accepts exactly 11 digits where the first is 1 and the second is 3 to 9. For example,
     * 13812345678 passes, while 12812345678 and 1381234567 fail. The Regex is rebuilt on every
     * call.
     */
    fun isValidPhone(phone: String): Boolean {
        return phone.matches(Regex("^1[3-9]\\d{9}$"))
    }

    /**
     * loading is set before the empty check and cleared again on that path; once the request is
     * enqueued it stays true. Only emptiness of the phone is checked here, not its format and not
     * the code.
     */
    fun login() {
        loading.value = true
        if (phoneInput.value.text.isEmpty()) {
            loading.value = false
            viewModelScope.launch {
                showSnackBar(getString2(Res.R.string.Q2))
            }
            return
        }
        val params = mapOf<String, Any>(
            "mobile" to phoneInput.value.text, "code" to codeInput.value.text
        )
        val call = RetrofitUtil.apiService().post("api/app/v1/user/signIn", params)
        RetrofitUtil.callMap().put("api/app/v1/user/signIn", call)
        call.enqueue(
            LoginCallback("api/app/v1/user/signIn", true, false, this),
        )
    }

    /**
     * Needs pendingUser with a non-empty authToken and userId; a null field falls back to the
     * empty string and so is rejected too.
     */
    fun mergeKids() {
        val pending = pendingUser
        if (pending == null) {
            viewModelScope.launch {
                showSnackBar(getString2(Res.R.string.op_failed))
            }
            return
        }
        val auth = pending.authToken ?: ""
        val uid = pending.userId ?: ""
        if (auth.isEmpty() || uid.isEmpty()) {
            viewModelScope.launch {
                showSnackBar(getString2(Res.R.string.illegal))
            }
            return
        }
        loading.value = true
        // mergeActionState picks the action: 1 sends keep_existing, 2 sends keep_current, and
        // anything else, including the initial -1 and 3, sends merge. deletedKidIds goes out as a
        // one-element list holding the whole string, or as an empty list when it is blank.
        val params = mapOf<String, Any?>(
            "authToken" to auth,
            "existingUserId" to uid,
            "action" to when (mergeActionState.intValue) {
                1 -> "keep_existing"
                2 -> "keep_current"
                else -> "merge"
            },
            "deletedKidIds" to if (isNullOrBlankText(deletedKidIds)) emptyList<String>() else listOf(
                deletedKidIds
            ),
        )
        val call = RetrofitUtil.apiService().post("api/app/v1/user/signInMergeKids", params)
        RetrofitUtil.callMap().put("api/app/v1/user/signInMergeKids", call)
        call.enqueue(
            MergeKidsCallback("api/app/v1/user/signInMergeKids", true, false, this),
        )
    }

    var pendingUser: UserBean? = null

    /**
     * The remembered position and item that selectMergeAction puts back for actions other than 3
     * and removes for action 3.
     */
    var mergeKidIndex: Int? = null
    var mergeKidItem: MergeKidItem? = null
    val mergeKidItems = mutableStateListOf<MergeKidItem>()
    /**
     * -1 means no action has been chosen yet.
     */
    val mergeActionState = mutableIntStateOf(-1)

    val mergeEnabled = mutableStateOf(false)
    /**
     * Keeps at most one itemType 4 entry in the list: every existing one is removed first. Action
     * 1 then inserts it two from the end, action 2 one from the end, and action 3 appends it. For
     * example, with 5 items, action 1 inserts at index 3.
     */
    fun selectMergeAction(action: Int) {
        mergeKidItems.removeIf { it.itemType == 4 }
        when (action) {
            1 -> {
                mergeKidItems.add(
                    mergeKidItems.size - 2,
                    MergeKidItem(
                        1, 4, getString2(Res.R.string.n), null
                    )
                )
            }

            2 -> {
                mergeKidItems.add(
                    mergeKidItems.size - 1,
                    MergeKidItem(
                        2, 4, getString2(Res.R.string.p), null
                    )
                )
            }

            3 -> {
                mergeKidItems.add(
                    MergeKidItem(
                        3, 4, getString2(Res.R.string.r), null
                    )
                )
            }
        }
        // Put the remembered kid back unless it is already listed; action 3 removes it instead.
        if (action != 3) {
            val index = mergeKidIndex
            val item = mergeKidItem
            if (index != null && index >= 0 && item != null) {
                // Matches by kidId, so a different instance of the same kid counts as already
                // present.
                val found = mergeKidItems.any { it.kid?.kidId == item.kid?.kidId }
                if (!found) {
                    mergeKidItems.add(index, item)
                }
            }
        } else {
            val index = mergeKidIndex
            val item = mergeKidItem
            if (index != null && index >= 0 && item != null) {
                mergeKidItems.remove(item)
            }
        }
        mergeActionState.intValue = action
        // For action 3 the button is enabled only while fewer than 3 itemType 2 entries remain;
        // two such entries enable it and three do not. For any other action it is enabled whenever
        // the value is above -1.
        mergeEnabled.value = if (mergeActionState.intValue == 3) {
            mergeKidItems.filter { it.itemType == 2 }.size < 3
        } else {
            mergeActionState.intValue > -1
        }
    }

    var deletedKidIds = ""
    val bindModeState = mutableStateOf(isBind)
    val phoneInput = mutableStateOf(TextFieldValue(""))
    val codeInput = mutableStateOf(TextFieldValue(""))
    val agreementChecked = mutableStateOf(false)

    fun onPhoneChange(newValue: TextFieldValue) {
        phoneInput.value = newValue
    }

    /**
     * bindModeState chooses between the bind endpoint and the plain send-code endpoint.
     * sendingCode and loading are set before the call. The sign value is
     * EncryptUtil.aesEncryptBase64 applied to a constant prefix followed by the phone number.
     */
    private fun requestSendCode(captchaVerifyParamValue: String) {
        val url = if (bindModeState.value) {
            "api/app/v1/user/bind/send/code"
        } else {
            "api/app/v1/user/sendCode"
        }
        sendingCode.value = true
        loading.value = true
        val params = mapOf<String, Any?>(
            "mobile" to phoneInput.value.text,
            "sign" to EncryptUtil.aesEncryptBase64("YOUR_SIGN_SALT${phoneInput.value.text}"),
            "captchaVerifyParam" to captchaVerifyParamValue,
        )
        val call = RetrofitUtil.apiService().post(
            url,
            params,
        )
        RetrofitUtil.callMap().put(url, call)
        call.enqueue(
            SendCodeCallback(url, true, false, this),
        )
    }

    /**
     * Read once when the view model is constructed. bookTitleMatcher yields every 《 in this text
     * as a lazy Sequence.
     */
    val agreementText = getString2(Res.R.string.R2)

    val bookTitleMatcher = Regex("《").findAll(agreementText)
    /**
     * Clears captchaErrorShown and starts a fresh captcha round through onCaptchaRetry before
     * showing the message.
     */
    fun showErrDialog() {
        captchaErrorShown.value = false
        onCaptchaRetry()
        showShortAppText(getString2(Res.R.string.Bf))
    }

    val captchaErrorShown = mutableStateOf(false)
    /**
     * Returns silently while a send is in flight or the countdown is running, so repeated taps do
     * nothing. The agreement is required only outside bind mode.
     */
    fun validateInputs() {
        if (sendingCode.value || countdownActive.value) {
            return
        }
        if (phoneInput.value.text.isEmpty()) {
            showShortAppText(getString2(Res.R.string.Q2))
            return
        }
        if (!isValidPhone(phoneInput.value.text)) {
            showShortAppText(getString2(Res.R.string.Kf))
            return
        }
        if (agreementChecked.value || bindModeState.value) {
            if (captchaVerifyParam.value.isBlank()) {
                waitForCaptchaVerifyParam()
            } else {
                requestSendCode(captchaVerifyParam.value)
            }
        } else {
            showShortAppText(getString2(Res.R.string.S2))
        }
    }

    // Polls for the captcha result while verification is running, up to a time limit.
    fun waitForCaptchaVerifyParam() {
        // sendingCode is set first, so validateInputs ignores taps while the wait runs.
        sendingCode.value = true
        viewModelScope.launch {
            var elapsed = 0L
            delay(CAPTCHA_WAIT_DELAY)
            elapsed += CAPTCHA_WAIT_DELAY
            // After a first wait of 120 ms, the loop polls every 80 ms only while captchaVerified
            // is true and the parameter is still blank. It stops when elapsed reaches 1000 ms,
            // which takes eleven steps: 120, 200 and so on up to 1000. If captchaVerified is
            // false, the loop is skipped.
            while (captchaVerifyParam.value.isBlank() && captchaVerified.value && elapsed < CAPTCHA_WAIT_MAX) {
                delay(CAPTCHA_WAIT_STEP)
                elapsed += CAPTCHA_WAIT_STEP
            }
            if (captchaVerifyParam.value.isBlank()) {
                // Clearing sendingCode lets a later tap start the flow again.
                sendingCode.value = false
                showShortAppText(getString2(Res.R.string.Bf))
                captchaErrorShown.value = false
            } else {
                requestSendCode(captchaVerifyParam.value)
            }
        }
    }

    val dialogShown = mutableStateOf(false)
    val captchaVerifyParam = mutableStateOf("")
    /**
     * Incremented by every onCaptchaRetry and exposed as captchaKey.
     */
    val retryCount = mutableIntStateOf(0)

    fun hideDialog() {
        dialogShown.value = false
    }

    fun exitBindMode() {
        dialogShown.value = false
        bindModeState.value = false
        resetVerification()
    }

    private val sendingCode = mutableStateOf(false)
    /**
     * Returns the same private state object, so callers can observe it and also write to it.
     */
    fun getSendingCodeOf() = sendingCode

    /** The merge-kids dialog is shown once its list is complete. */
    val mergeDialogShown = mutableStateOf(false)
    val dialogReady get() = mergeDialogShown
    /** The code input shows once a code was sent. */
    val codeVisible get() = captchaErrorShown
    val deleteDialogShown = mutableStateOf(false)
    val mergeButtonEnabled get() = mergeEnabled
    val captchaKey get() = retryCount
    val bookTitleMatches get() = bookTitleMatcher
    val isFromUserInfoCheck get() = isFromUserInfoCheckPage
    fun clearVerification() = clearVerifyState()
    fun onPhoneNumChange(newValue: TextFieldValue) = onPhoneChange(newValue)
    fun onCaptchaStateChanged(state: String) = onCaptchaResult(state)
    fun onCaptchaFailed() = handleCaptchaFail()
    fun onSendCodeClick() = validateInputs()

    /** Signed in outside bind mode: the user is stored and the page routes on. */
    fun signInNewUser(user: UserBean) = routeAfterSignIn(user)
    /** Signed in and bound: back to where the sign-in was asked for. */
    suspend fun afterSignIn() = MergeKidsNavigateAction(this).run()
    /** Signed in from the kid info page while kids exist: home. */
    fun afterSignInBound() = navigateHomeAfterLogin()

    val loading = mutableStateOf(false)
    val mergeLoading = mutableStateOf(false)
    private val captchaVerified = mutableStateOf(false)
    val pendingFlag = mutableStateOf(false)
    /**
     * Unlike exitBindMode, this also clears the phone input.
     */
    fun enterBindMode() {
        dialogShown.value = false
        bindModeState.value = true
        phoneInput.value = TextFieldValue("")
        resetVerification()
    }

    /**
     * Returns the send-code flow to its starting state: the timer is stopped and dropped, the
     * countdown goes back to 60, the code is cleared and a new captcha round begins through
     * onCaptchaRetry. The phone number is kept.
     */
    fun resetVerification() {
        countdownTimer?.cancel()
        countdownTimer = null
        sendingCode.value = false
        countdownActive.value = false
        countdownSeconds.intValue = 60
        captchaErrorShown.value = false
        codeInput.value = TextFieldValue("")
        onCaptchaRetry()
    }

    fun onCaptchaRetry() {
        resetCaptchaState()
        retryCount.intValue = retryCount.intValue + 1
    }

    fun onCaptchaResult(state: String) {
        // Any state other than exactly success also clears the stored parameter.
        val ok = state == "success"
        captchaVerified.value = ok
        if (!ok) resetCaptchaState()
    }

    fun resetCaptchaState() {
        captchaVerifyParam.value = ""
        captchaVerified.value = false
    }

    fun updateCaptchaVerifyParam(param: String) {
        captchaVerifyParam.value = param
        // captchaVerified follows whether the parameter is non-blank, so a parameter arriving
        // during waitForCaptchaVerifyParam ends its loop.
        captchaVerified.value = param.isNotBlank()
    }

    /**
     * Clears verification and shows a message; unlike onCaptchaRetry, it leaves retryCount
     * unchanged.
     */
    fun handleCaptchaFail() {
        captchaVerified.value = false
        resetCaptchaState()
        showShortAppText(getString2(Res.R.string.Df))
    }

    companion object {
        fun retryCaptchaOf(viewModel: LoginViewModel) = viewModel.onCaptchaRetry()
        fun startCountdownOf(viewModel: LoginViewModel) = viewModel.startCountdown()
        const val RESPONSE_CODE = "1014"
        /**
         * Millisecond timings for waitForCaptchaVerifyParam: the first wait, the cap on total
         * elapsed time and the poll step.
         */
        const val CAPTCHA_WAIT_DELAY = 120L
        const val CAPTCHA_WAIT_MAX = 1000L
        const val CAPTCHA_WAIT_STEP = 80L
    }
}
