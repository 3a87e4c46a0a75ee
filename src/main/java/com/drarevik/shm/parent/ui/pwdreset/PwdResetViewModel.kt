/*
 * Holds the Compose state for the reset flow: send a code, validate it, then set a new passcode.
 * Each request stores its Retrofit call in RetrofitUtil's call map under its endpoint path and
 * enqueues a callback built with that same path, which removes the entry when the call ends.
 * FetchCodeCallback and VerifyCodeCallback write back through startCountdown and codeVerified;
 * CheckPwdCallback gets no model.
 */
package com.drarevik.shm.parent.ui.pwdreset

import android.os.CountDownTimer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.tortetra.network.util.RetrofitUtil

class PwdResetViewModel : ViewModel() {
    val code = mutableStateOf("")
    val codeVerified = mutableStateOf(false)
    val loading = mutableStateOf(false)

    // 是否正在倒计时，以及倒计时剩余秒数
    val countingDown = mutableStateOf(false)
    val countdownSeconds = mutableIntStateOf(60)

    // 倒计时结束后才可重新获取
    val canResend = mutableStateOf(true)

    var timer: CountDownTimer? = null

    /**
     * Restarts a 60-second countdown that ticks every second, cancelling any earlier timer first
     * so two timers never write the same state. Each tick stores the whole seconds left (59_400 ms
     * gives 59). onFinish re-enables resending but leaves countdownSeconds at its last tick value.
     */
    fun startCountdown() {
        timer?.cancel()
        countingDown.value = true
        countdownSeconds.intValue = 60
        timer = object : CountDownTimer(60_000L, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                countdownSeconds.intValue = (millisUntilFinished / 1000).toInt()
                canResend.value = false
            }

            override fun onFinish() {
                countingDown.value = false
                canResend.value = true
            }
        }.start()
    }

    val password = mutableStateOf("")
    val confirmPassword = mutableStateOf("")
    val passwordMismatch = mutableStateOf(false)
    val mismatchCount = mutableIntStateOf(0)

    fun fetchCode() {
        val params = emptyMap<String, Any>()
        val call = RetrofitUtil.getApiService().iPost("api/app/v1/user/verify/sendCode", params)
        RetrofitUtil.getCallMap()["api/app/v1/user/verify/sendCode"] = call
        call.enqueue(
            FetchCodeCallback("api/app/v1/user/verify/sendCode", true, false, this)
        )
    }

    fun verifyCode() {
        val params = mapOf("code" to code.value)
        val call = RetrofitUtil.getApiService().iPost("api/app/v1/user/verify/validateCode", params)
        RetrofitUtil.getCallMap()["api/app/v1/user/verify/validateCode"] = call
        call.enqueue(
            VerifyCodeCallback("api/app/v1/user/verify/validateCode", true, false, this)
        )
    }

    fun checkPwd() {
        // A mismatch sends no request. mismatchCount rises on each mismatched attempt, and this
        // class never sets passwordMismatch back to false.
        if (confirmPassword.value != password.value) {
            passwordMismatch.value = true
            mismatchCount.intValue++
        } else {
            val params =
                mapOf("passCode" to confirmPassword.value)
            val call = RetrofitUtil.getApiService().iPost("api/app/v1/settings/passcode/set", params)
            RetrofitUtil.getCallMap()["api/app/v1/settings/passcode/set"] = call
            call.enqueue(
                CheckPwdCallback("api/app/v1/settings/passcode/set", true, false)
            )
        }
    }

    /**
     * The timer is cancelled so its callbacks stop writing state after the ViewModel is cleared.
     */
    override fun onCleared() {
        timer?.cancel()
        timer = null
        super.onCleared()
    }

}
