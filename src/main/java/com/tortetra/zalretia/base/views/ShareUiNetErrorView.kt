/*
 * Fills the available area with a white screen that centers a column holding an error image, a
 * network-error message and a retry button. Each press of the button calls onRetry directly, and
 * the view holds no state of its own. The message and button label come from two generated
 * resource holders, Res and Res_2. The optional family is applied to both texts, and sizes and
 * colors are fixed.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_loading_error
import zalretia.shareui.generated.resources.share_ui_network_error
import zalretia.shareui.generated.resources.share_ui_retry

/**
 * 网络错误提示组件
 */
@Composable
fun ShareUiNetErrorView(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    family: FontFamily? = null,
) {
    // fillMaxSize is chained after the caller's modifier, so any size limits the caller sets still
    // bound it. The white background then covers that whole area, and contentAlignment centers the
    // column on both axes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The column wraps its content, so Arrangement.Top only stacks the items. Their vertical
        // centering comes from the enclosing Box, and the gaps come from the fixed top paddings of
        // 10.dp on the message and 56.dp on the button.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 1. 错误图标
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_loading_error),
                contentDescription = null,
                modifier = Modifier
                    .width(138.dp)
                    .height(126.dp)
            )

            // 2. 错误文案
            Text(
                text = stringResource(Res.string.share_ui_network_error),
                modifier = Modifier.padding(top = 10.dp),
                style = TextStyle(
                    color = Color(0xFF111111),
                    fontSize = 14.sp,
                    fontFamily = family,
                    lineHeight = 28.sp,
                )
            )

            // 3. 重试按钮
            CommonButton(
                modifier = Modifier
                    .padding(top = 56.dp)
                    .width(147.dp),
                size = 54,
                cornerRadius = 5,
                text = stringResource(Res_2.string.share_ui_retry),
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = family,
                    lineHeight = 20.sp
                ),
                borderColor = Color(0xFF9087F2),
                backgroundColor = Color(0xFFA7A3F1),
                onClick = onRetry
            )
        }
    }
}
