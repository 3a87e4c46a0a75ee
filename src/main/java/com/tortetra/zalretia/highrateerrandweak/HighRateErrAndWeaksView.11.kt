package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.ui.color_primary

@Composable
private fun HighRateMathTopKnowledgePlaceholder(
    controller: ShareUiHighRateErrAndWeakController,
    mode: HighRateMathTopKnowledgePlaceholderMode,
    accentColor: Color,
    onRetry: () -> Unit,
) {
    // The height is fixed at 100dp so the placeholder keeps the same size in every mode. Clip
    // comes before background so the fill follows the 10dp corners, and the border uses the same
    // 10dp shape so its outline matches the clip.
    Box(
        modifier = Modifier
            .padding(top = 14f.dp)
            .fillMaxWidth()
            .height(100f.dp)
            .clip(RoundedCornerShape(10f.dp))
            .background(color = color_bg)
            .border(
                width = 1f.dp,
                color = accentColor,
                shape = RoundedCornerShape(10f.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Any mode other than Loading and Empty falls through to the retry button, so a newly
        // added mode shows retry unless it gets its own branch.
        when (mode) {
            HighRateMathTopKnowledgePlaceholderMode.Loading -> {
                Text(
                    text = "加载中......",
                    style = highRateTextStyle(
                        controller = controller,
                        fontSize = 14f.sp,
                        color = color_666,
                        lineHeight = 20f.sp,
                    ),
                )
            }
            HighRateMathTopKnowledgePlaceholderMode.Empty -> {
                Text(
                    text = "当前无数据",
                    style = highRateTextStyle(
                        controller = controller,
                        fontSize = 14f.sp,
                        color = color_666,
                        lineHeight = 20f.sp,
                    ),
                )
            }
            else -> {
                // clickableNoRipple is applied before padding, so taps on the padded area around
                // the label also trigger onRetry. Moving padding above it would shrink the tap
                // target to the text.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20f.dp))
                        .background(color = color_primary)
                        .clickableNoRipple(onRetry)
                        .padding(horizontal = 14f.dp, vertical = 6f.dp),
                ) {
                    Text(
                        text = "重新加载",
                        style = highRateTextStyle(
                            controller = controller,
                            fontSize = 14f.sp,
                            color = Color.White,
                            lineHeight = 18f.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }
}

@Composable
private fun HighRateMathTypicalHeaderRow(
    style: HighRateMistakeStyle,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(start = 20f.dp, top = 16f.dp, end = 20f.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color(0x4DFF3838) is ARGB, and 0x4D gives an alpha of 77/255, about 30% opacity, so the
        // label background is a faint tint rather than solid red.
        Text(
            text = "典型错题",
            modifier = Modifier
                .clip(RoundedCornerShape(3f.dp))
                .background(color = Color(0x4DFF3838))
                .padding(horizontal = 5f.dp, vertical = 1f.dp),
            style = highRateTextStyle(
                style,
                fontSize = 10f.sp,
                color = color_111,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

@Composable
private fun HighRateMathWeakItemRow(
    controller: ShareUiHighRateErrAndWeakController,
    item: HighRateMathWeakDisplayItem,
    isLast: Boolean,
) {
    // The last row rounds its bottom corners and gets extra bottom padding.
    Box(
        modifier = Modifier
            .clip(
                RoundedCornerShape(
                    bottomEnd = if (isLast) 16f.dp else 0f.dp,
                    bottomStart = if (isLast) 16f.dp else 0f.dp,
                ),
            )
            .fillMaxWidth()
            .background(color = Color.White)
            .padding(
                start = 20f.dp,
                top = 10f.dp,
                end = 20f.dp,
                bottom = if (isLast) 16f.dp else 0f.dp,
            ),
    ) {
        // The inner card uses 10dp corners, but on the last row its bottom corners widen to 16dp
        // to match the outer row's rounding. Non-last rows have no bottom padding, so the only gap
        // between cards is the next row's 10dp top padding.
        Column(
            modifier = Modifier
                .clip(
                    RoundedCornerShape(
                        topStart = 10f.dp,
                        topEnd = 10f.dp,
                        bottomEnd = if (isLast) 16f.dp else 10f.dp,
                        bottomStart = if (isLast) 16f.dp else 10f.dp,
                    ),
                )
                .fillMaxWidth()
                .background(color = color_bg)
                .padding(horizontal = 14f.dp, vertical = 15f.dp),
            verticalArrangement = Arrangement.spacedBy(3f.dp),
        ) {
            Text(
                text = item.content,
                style = highRateTextStyle(
                    controller = controller,
                    fontSize = 14f.sp,
                    color = color_111,
                    lineHeight = 20f.sp,
                ),
            )
            Text(
                text = "例题：${item.sampleQuestion}",
                style = highRateTextStyle(
                    controller = controller,
                    fontSize = 12f.sp,
                    color = color_666,
                    lineHeight = 17f.sp,
                ),
            )
        }
    }
}
