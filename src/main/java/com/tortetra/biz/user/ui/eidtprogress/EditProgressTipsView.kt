/*
 * Shows a progress-setup tips screen. It has a title, an image, a rounded panel of three
 * icon-title-description steps split by dividers, and a full-width button. EditProgressTipsView
 * calls onShown once when it appears. Both the system back press and the button go to onDismiss,
 * so the caller decides how to hide it. The panel is built from ProgressSetupItem and
 * ProgressSetupDivider.
 */
package com.tortetra.biz.user.ui.eidtprogress

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.common.CustomButton
import com.tortetra.biz.user.R
import com.tortetra.ui.theme.SubTextColor
import com.tortetra.ui.theme.customTextStyle

@Composable
fun EditProgressTipsView(
    onShown: () -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on Unit, this runs onShown once when the view enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        onShown()
    }
    
    // While this view is composed, back presses are caught here and go to onDismiss instead of
    // reaching an outer back handler.
    BackHandler(
        onBack = onDismiss
    )

    // The step panel fills the content slot and the button fills actions. The button uses the same
    // onDismiss as back, so both exits behave alike.
    EditProgressHintLayout(
        title = stringResource(R.string.s),
        imageRes = R.mipmap.L,
        imageHeight = 175.dp,
        imageWidth = 98.dp,
        imageEndPadding = 28.dp,
        startPadding = 47.dp,
        content = { ProgressSetupExplanation() },
        actions = {
            CustomButton(
                Modifier.fillMaxWidth(),
                59,
                5,
                cornerRadius = 16,
                text = stringResource(Res.R.string.Z1),
                textStyle = customTextStyle(
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                ),
                onClick = onDismiss
            )
        }
    )
}

/**
 * 分割线
 */
@Composable
private fun ProgressSetupDivider() {
    // The padding comes before background, so the 10dp above and below stays clear and only a 1dp
    // line is filled, 21dp tall in total.
    Spacer(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(Color(0xFFE2DFF1))
    )
}

/**
 * 发起查体步骤说明区域
 */
@Composable
internal fun ProgressSetupExplanation() {
    // Clip and background follow the top padding, so the 20dp gap stays transparent. The inner
    // padding comes after them, so the purple fill sits behind the inset content.
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF8F5FF)) // 浅紫色背景
            .padding(horizontal = 16.dp, vertical = 20.dp)
    ) {
        ProgressSetupItem(
            iconRes = R.mipmap.O,
            title = stringResource(R.string.r),
            description = stringResource(R.string.q)
        )

        // Dividers go only between items, so three items get two dividers.
        ProgressSetupDivider()

        ProgressSetupItem(
            iconRes = R.mipmap.M,
            title = stringResource(R.string.m),
            description = stringResource(R.string.l)
        )

        ProgressSetupDivider()

        ProgressSetupItem(
            iconRes = R.mipmap.N,
            title = stringResource(R.string.p),
            description = stringResource(R.string.o)
        )
    }
}

/**
 * 单个步骤说明项
 */
@Composable
private fun ProgressSetupItem(iconRes: Int, title: String, description: String) {
    // The Row and the description Text have no shared parent, so they stack only because the
    // caller's Column lays them out.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative because the title text beside it carries the meaning.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp),
            style = customTextStyle(
                color = Color(0xFF9087F2), // 紫蓝色
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
    // The description spans the full width under the icon row, not indented under the title.
    Text(
        text = description,
        modifier = Modifier.padding(top = 6.dp),
        style = customTextStyle(
            color = SubTextColor,
            fontSize = 14.sp,
            lineHeight = 24.sp
        )
    )
}
