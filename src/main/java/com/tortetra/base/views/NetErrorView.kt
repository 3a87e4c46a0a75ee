/*
 * Shows a full-screen network error screen with an optional back title bar, an image, a tip text
 * and a retry button. NetErrorView lays out the screen and hands each retry tap to
 * retryIfNetworkAvailable, which forwards it to the caller's onRetry only while
 * isNetworkAvailable() reports true. The caller decides what back and retry actually do, and the
 * file keeps no state of its own.
 */
package com.tortetra.base.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.base.R
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.getString2
import com.tortetra.common.util.isNetworkAvailable
import com.tortetra.ui.theme.lightColor
import com.tortetra.ui.theme.darkTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * showBack defaults to true, so callers pass false to hide the title bar; onBack must still be
 * supplied, but it is only handed to that title bar.
 */
@Composable
fun NetErrorView(
    showBack: Boolean = true,
    onBack: () -> Unit,
    onRetry: () -> Unit
) {
    SystemAppearance(darkIcons = true)
    // The background is applied before safeSystemBarsPadding, so the light color also fills the
    // area behind the system bars while the content is inset from them.
    Column(
        modifier = Modifier
            .background(color = lightColor())
            .fillMaxSize()
            .safeSystemBarsPadding(),
        verticalArrangement = Arrangement.Top
    ) {

        if (showBack) {
            CommonTitleBar(onBackClick = onBack)
        }
        // Inside the Column this Box fills only the space left below the optional title bar, so
        // the image, text and button are centered in that remaining area rather than in the whole
        // screen.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.mipmap.ic_net_error),
                    contentDescription = "net error",
                    modifier = Modifier
                        .width(138.dp)
                        .height(126.dp)
                )
                Text(
                    text = getString2(Res.R.string.net_error_tip),
                    modifier = Modifier.padding(top = 10.dp),
                    style = customTextStyle(
                        darkTextColor(),
                        fontSize = 14.sp,
                        lineHeight = 28.sp,
                    )
                )

                CustomButton(
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .width(147.dp),
                    height = 59,
                    onClick = {
                        retryIfNetworkAvailable(onRetry)
                    },
                    text = getString2(Res.R.string.retry),
                    textStyle = customTextStyle(
                        lightColor(),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 28.sp,
                    )
                )
            }
        }
    }
}

/**
 * When isNetworkAvailable() returns false the tap is dropped and onRetry is not called, so the
 * screen stays unchanged until a later tap finds a connection.
 */
private fun retryIfNetworkAvailable(onRetry: () -> Unit) {
    if (isNetworkAvailable()) {
        onRetry()
    }
}
