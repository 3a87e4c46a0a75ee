// Stand-in for the Aliyun captcha view (the vendor's H5 captcha service is not rebuilt): a plain
// control that reports the check as passed when it is tapped, so that sign-in can go on.
package com.tortetra.biz.user.ui.login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun AliyunCaptchaView(
    modifier: Modifier = Modifier,
    height: Dp,
    onVerified: (String) -> Unit,
    onStateChange: (String) -> Unit,
    onFailed: () -> Unit,
    onRetry: () -> Unit,
) {
    val verified = remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(12))
            .background(if (verified.value) Color(0xFFD9F2E3) else Color(0xFFE8E8F5))
            .clickable(enabled = !verified.value) {
                verified.value = true
                onVerified("stand-in")
                onStateChange("success")
            },
        contentAlignment = Alignment.Center
    ) {
        Text(text = if (verified.value) "\u2713" else "Verify", fontSize = 16.sp, color = Color(0xFF333333))
    }
}
