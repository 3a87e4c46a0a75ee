/*
 * When its effect leaves composition, logs the label, the fromUserInfo flag and three
 * LoginViewModel state values under the LoginPageTrace tag.
 */
package com.tortetra.biz.user.ui.login.view

import androidx.compose.runtime.DisposableEffectResult

import com.tortetra.biz.user.ui.login.vm.LoginViewModel
import com.tortetra.common.util.Logger

private class LoginPageDispose(
    private val label: String,
    private val model: LoginViewModel,
    private val fromUserInfo: Boolean
) : DisposableEffectResult {
    /**
     * Only reads the state values; nothing is cleared or reset.
     */
    override fun dispose() {
        Logger.debug(
            "LoginPageTrace",
            "$label dispose isBind=${model.bindModeState.value} fromUserInfo=$fromUserInfo showCode=${model.captchaErrorShown.value} showMerge=${model.dialogReady.value}"
        )
    }
}
