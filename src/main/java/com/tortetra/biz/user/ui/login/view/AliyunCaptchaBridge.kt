/*
 * Receives callbacks from the captcha page's JavaScript through annotated methods and passes them
 * to the four constructor lambdas on the main thread. Ready, error, state-change and verify-param
 * calls all go through one main-looper Handler, so they run in the order they were posted. Debug
 * and fail calls are only logged. A verify param calls onVerified and then reports a "success"
 * state.
 */
package com.tortetra.biz.user.ui.login.view

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.tortetra.common.util.Logger

private class AliyunCaptchaBridge(
    private val onVerified: (String) -> Unit,
    private val onLoadError: (String) -> Unit,
    private val onStateChanged: (String) -> Unit,
    private val onReady: () -> Unit
) {

    /**
     * JavaScript interface methods are not called on the main thread, so each forwarded callback
     * is posted here to reach UI code safely.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onCaptchaReady() {
        Logger.error("AliyunCaptcha", "captcha ready")
        mainHandler.post { onReady() }
    }

    @JavascriptInterface
    fun onCaptchaDebug(message: String) {
        Logger.error("AliyunCaptcha", "h5=$message")
    }

    @JavascriptInterface
    fun onCaptchaError(message: String) {
        Logger.error("AliyunCaptcha", "captcha error: $message")
        mainHandler.post { onLoadError(message) }
    }

    @JavascriptInterface
    fun onCaptchaFail(result: String) {
        Logger.error("AliyunCaptcha", "captcha fail: $result")
    }

    @JavascriptInterface
    fun onCaptchaStateChanged(state: String) {
        mainHandler.post { onStateChanged(state) }
    }

    @JavascriptInterface
    fun getCaptchaVerifyParam(captchaVerifyParam: String) {
        // Runs after queued state changes, so pending updates are handled before the result,
        // then success is reported.
        mainHandler.post {
            onVerified(captchaVerifyParam)
            onStateChanged("success")
        }
    }
}
