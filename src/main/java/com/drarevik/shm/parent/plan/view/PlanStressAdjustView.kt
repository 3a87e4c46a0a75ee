/*
 * Draws the stress-adjust section of a plan form: a label, an optional seek bar over the given
 * stress points, and then either an expired hint or a result card. The seek bar keeps no selection
 * of its own. A pick goes out through onStressSelected, and the caller must pass it back as
 * selectedValue and, when ready, as a new result. PlanStressAdjustView shows StressExpiredHint
 * when result is null and StressResultCard otherwise. The card puts a fading overlay over its own
 * content while result.isRefreshing is true.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.shm.parent.R
import com.tortetra.base.views.CustomSeekBar
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.AlarmTextColor
import com.tortetra.ui.theme.BodyTextColor
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * Every input comes from the caller. selectedValue is only used to pick the seek bar's starting
 * index, and result alone decides which panel appears below it.
 */
@Composable
fun PlanStressAdjustView(
    label: String,
    stressPoints: List<CustomSeekBarPoint>,
    selectedValue: Int,
    result: PlanStressAdjustResult?,
    expiredHint: String,
    modifier: Modifier = Modifier,
    onStressSelected: (CustomSeekBarPoint) -> Unit
) {
    Column(
        modifier = modifier
            .padding(top = 30.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        PlanFormLabel(label)
        // An empty point list drops the seek bar entirely, so CustomSeekBar is never given empty
        // data.
        if (stressPoints.isNotEmpty()) {
            // indexOfFirst returns -1 when no point has selectedValue, and coerceAtLeast(0) turns
            // that into the first point. For example, values 1, 2, 3 with selectedValue 5 give -1,
            // which becomes 0. If values repeat, the first match wins.
            CustomSeekBar(
                data = stressPoints,
                defaultValueIndex = stressPoints.indexOfFirst { it.value == selectedValue }.coerceAtLeast(0),
                onValueChange = onStressSelected,
                modifier = Modifier.padding(8.dp)
            )
        }
        // Only a null result shows the hint, so an empty title or metrics list still renders the
        // card.
        if (result == null) {
            // 无结果时显示过期提示
            StressExpiredHint(expiredHint)
        } else {
            // 结果卡片
            StressResultCard(result)
        }
    }
}

@Composable
fun StressExpiredHint(expiredHint: String) {
    // The outer padding works as a margin. Clip, background and border share one 8dp shape so the
    // fill and outline have the same corners. The last padding only insets the text.
    Box(modifier = Modifier
        .padding(top = 14.dp, bottom = 20.dp)
        .clip(RoundedCornerShape(8.dp))
        .fillMaxWidth()
        .background(Color(0xFFFFF2F2))
        .border(1.dp, Color(0xFFFD5D5E), RoundedCornerShape(8.dp))
        .padding(20.dp)
    ) {
        // The text uses the same red as the border.
        Text(
            text = expiredHint,
            style = appTextStyle(
                color = Color(0xFFFD5D5E),
                fontSize = 12.sp,
                lineHeight = 20.sp
            )
        )
    }
}

@Composable
fun StressResultCard(result: PlanStressAdjustResult) {
    // The animation is requested on every composition of the card, whatever isRefreshing is, and
    // rememberLottieComposition keeps it across recompositions. The refreshing overlay then plays
    // it.
    val composition by rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.lottie_refreshing))
    // 根据是否告警设置背景颜色
    val backgroundColor = if (result.showAlarm) Color(0xFFFFF5F2) else Color(0xFFF3F2FF)
    // The border and background switch together on showAlarm. The overlay below reuses
    // backgroundColor, so it matches the card it covers.
    val borderColor = if (result.showAlarm) Color(0xFFFF9D87) else Color(0xFF9487FF)
    val metrics = result.metrics

    // The fixed 170dp height bounds both children of this Box. The card Column and the overlay
    // both use fillMaxSize, so the overlay lies exactly over the card.
    Box(
        modifier = Modifier
            .padding(top = 14.dp, bottom = 20.dp)
            .fillMaxWidth()
            .height(170.dp),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes last in the chain, so it insets the title, description and metrics but not
        // the fill or border.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .fillMaxSize()
                .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                .background(backgroundColor)
                .padding(vertical = 14.dp, horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题行（标题 + 告警标签）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // 标题
                Text(
                    text = result.title,
                    modifier = Modifier,
                    style = appTextStyle(
                        color = result.titleColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp
                    )
                )
                // 告警标签
                if (result.showAlarm) {
                    // The tag has a fixed 58 by 16dp size with its bottom-start corner left
                    // square, and wrapContentSize centers the text inside it. The row aligns to
                    // the bottom, so the 10dp bottom padding lifts the tag above the title's
                    // baseline.
                    Text(
                        text = result.alarmText,
                        modifier = Modifier
                            .padding(start = 8.dp, bottom = 10.dp)
                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 0.dp))
                            .background(Color(0xFFE93131))
                            .width(58.dp)
                            .height(16.dp)
                            .wrapContentSize(Alignment.Center),
                        style = appTextStyle(
                            color = AlarmTextColor,
                            fontSize = 11.sp
                        )
                    )
                }
            }
            // 描述
            Text(
                text = result.description,
                modifier = Modifier.padding(top = 10.dp),
                style = appTextStyle(
                    color = BodyTextColor,
                    fontSize = 12.sp,
                    lineHeight = 20.sp
                )
            )

            // 计数统计行
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the divider boxes carry weight, and the metric columns keep their natural
                // width. Any leftover width is split evenly among the n-1 dividers. With three
                // metrics and 120dp to spare, each of the two divider boxes gets 60dp and centers
                // its 1dp line. One metric draws no divider, and an empty list leaves the row
                // blank.
                metrics.forEachIndexed { index, metric ->
                    if (index > 0) {
                        // weight is available here because this lambda runs in the enclosing Row's
                        // scope.
                        Box(modifier = Modifier.weight(1f,), contentAlignment = Alignment.Center) {
                            // 分隔线（非第一项）
                            Spacer(
                                modifier = Modifier
                                    .width(1.dp)
                                    .height(13.dp)
                                    .background(Color(0x19000000))
                            )
                        }

                    }

                    Column(
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Within each metric the value sits above its label, both left-aligned.
                        Text(
                            text = metric.value,
                            style = appTextStyle(
                                color = BodyTextColor,
                                fontSize = 10.sp,
                                lineHeight = 12.sp
                            )
                        )

                        // The label has a taller line height than the value, which spaces it below
                        // the number.
                        Text(
                            text = metric.label,
                            style = appTextStyle(
                                color = BodyTextColor,
                                fontSize = 10.sp,
                                lineHeight = 20.sp
                            )
                        )
                    }
                }
            }
        }


        //刷新中时的遮罩
        AnimatedVisibility(
            visible = result.isRefreshing,
            enter = fadeIn(
                animationSpec = tween(50),
                initialAlpha = 0.5f
            ),
            exit = fadeOut(
                animationSpec = tween(300),
                targetAlpha = 0f
            )
        ) {
            // While isRefreshing is true, this overlay fades in over 50ms starting from half alpha
            // and fades out over 300ms. Its background is the card's own color. The empty click
            // handler takes taps meant for the card, and the Lottie clip loops through
            // Int.MAX_VALUE iterations above result.refreshingText.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor)
                    .clickableNoRipple { }, // 防止点击穿透
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // lottie动画
                LottieAnimation(
                    composition = composition,
                    modifier = Modifier
                        .width(60.dp)
                        .height(10.dp),
                    iterations = Int.MAX_VALUE
                )
                //刷新中文字
                Text(
                    text = result.refreshingText,
                    modifier = Modifier.padding(top = 6.dp),
                    style = appTextStyle(
                        color = getAppTheme().textColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp
                    )
                )


            }

        }

    }
}
