package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_999

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_collapse
import zalretia.shareui.generated.resources.share_ui_expand
import zalretia.shareui.generated.resources.share_ui_high_rate_weak_diagnosis
import zalretia.shareui.generated.resources.share_ui_hrw_pro_bar
import zalretia.shareui.generated.resources.share_ui_ic_arrow_down
import zalretia.shareui.generated.resources.share_ui_ic_arrow_up
import zalretia.shareui.generated.resources.share_ui_ic_back

@Composable
private fun HighRateTitleBar(
    controller: ShareUiHighRateErrAndWeakController,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp),
    ) {
        // The tap target is 32dp wide and the full 44dp bar height, larger than the 10x20dp icon.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(32.dp)
                .fillMaxHeight()
                .clickableNoRipple(onClick = onBack),
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier.width(10.dp).height(20.dp).align(Alignment.CenterStart),
            )
        }
        // The title is centred on the whole bar, not on the space after the back button.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            style = highRateTextStyle(
                controller = controller,
                fontSize = 18.sp,
                color = color_333,
                lineHeight = 25.sp,
                weight = FontWeight.Bold,
            ),
        )
    }
}

@Composable
private fun HighRateVipTabBar(
    onClick: () -> Unit,
) {
    // This image is clickable, so it gets a spoken description, unlike the decorative icons.
    Image(
        painter = painterResource(Res.drawable.share_ui_hrw_pro_bar),
        contentDescription = stringResource(Res.string.share_ui_high_rate_weak_diagnosis),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3.7692308f)
            .clickableNoRipple(onClick = onClick),
        contentScale = ContentScale.Crop,
    )
}

@Composable
private fun HighRateMistakeCountBadge(
    style: HighRateMistakeStyle,
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Zero or negative counts draw nothing at all, so callers need no separate check.
    if (count <= 0) return
    // The modifier order matters: clip and background cover the full 16x16dp box, then the padding
    // leaves an 8x12dp area in which wrapContentSize centres the digits.
    Text(
        text = count.toString(),
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 8.dp, bottomEnd = 0.dp, bottomStart = 4.dp))
            .background(style.mistakeCountBadgeColor)
            .size(16.dp, 16.dp)
            .padding(horizontal = 4.dp, vertical = 2.dp)
            .wrapContentSize(Alignment.Center),
        maxLines = 1,
        style = highRateTextStyle(
            style = style,
            fontSize = 10.sp,
            color = color_111,
            lineHeight = 12.sp,
            includeFontPadding = true,
        ),
    )
}

@Composable
fun HighRateMistakeGroupHeader(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    controller: HighRateMistakeStyle,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // Weak-source groups cannot be collapsed: no click, no count and no expand toggle.
    val isWeak = group.source == ShareUiHighRateErrAndWeakDisplaySource.Weak
    // The click modifier is only added for non-weak groups, so taps on a weak header do nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isWeak) Modifier else Modifier.clickableNoRipple(onToggle)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = group.title,
            style = highRateTextStyle(
                style = controller,
                fontSize = 14.sp,
                color = Color(0xFFA69FF3),
                lineHeight = 20.sp,
                weight = FontWeight.Bold,
            ),
        )
        if (!isWeak) {
            Text(
                text = "（${group.count}）",
                modifier = Modifier.padding(start = 2.dp),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                ),
            )
        }
        // A blank or whitespace-only hint is skipped together with its 10dp start gap.
        if (group.hint.isNotBlank()) {
            Text(
                text = group.hint,
                modifier = Modifier.padding(start = 10.dp),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 14.sp,
                    color = color_999,
                    lineHeight = 20.sp,
                ),
            )
        }
        if (!isWeak) {
            // The weight takes up all free width and pushes the toggle label and arrow to the end
            // edge.
            Spacer(Modifier.weight(1f))
            // The label and the arrow both follow expanded; the caller owns that state and is
            // expected to flip it in onToggle.
            Text(
                text = stringResource(if (expanded) Res.string.share_ui_collapse else Res.string.share_ui_expand),
                style = highRateTextStyle(
                    style = controller,
                    fontSize = 12.sp,
                    color = Color(0xE6979797),
                    lineHeight = 17.sp,
                ),
            )
            Image(
                painter = painterResource(if (expanded) Res.drawable.share_ui_ic_arrow_up else Res.drawable.share_ui_ic_arrow_down),
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}
