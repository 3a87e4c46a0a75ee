/*
 * Suspends for 500 ms before blanking the code field, so it needs a coroutine.
 */
package com.tortetra.biz.user.ui.login.vm

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.delay

// 延时清空验证码输入框
suspend fun clearCodeInputAfterDelay(model: LoginViewModel) {
    delay(500L)
    model.codeInput.value = TextFieldValue(text = "")
}
