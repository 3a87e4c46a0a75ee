package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_bg
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_days
import zalretia.shareui.generated.resources.share_ui_err_count
import zalretia.shareui.generated.resources.share_ui_high_rate_current_semester
import zalretia.shareui.generated.resources.share_ui_high_rate_err
import zalretia.shareui.generated.resources.share_ui_no_data
import zalretia.shareui.generated.resources.share_ui_weak

@Composable
private fun highRateTextStyle(
    controller: ShareUiHighRateErrAndWeakController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    useYahei: Boolean = false
): TextStyle {
    // Math category forces Yahei on every text in this view, so `useYahei` only changes the font
    // outside math.
    val shouldUseYahei = useYahei || controller.isMathCategory
    return TextStyle(
        fontFamily = if (shouldUseYahei) Yahei else PingFang,
        fontSize = fontSize,
        lineHeight = lineHeight,
        color = color,
        fontWeight = fontWeight
    )
}

@Composable
private fun HighRateFilterBar(
    controller: ShareUiHighRateErrAndWeakController
) {
    // Both a non-blank date and the controller's own check are required. When false, the white
    // card gets rounded bottom corners and bottom padding and shows the no-data box. When true,
    // its bottom is square and unpadded, leaving the card open at the bottom.
    val hasFilterBarContent = !controller.selectedDate.isBlank() && controller.hasFilterBarContent()
    val selectedFilterTab = controller.selectedFilterTab
    val selectedTimeRange = controller.selectedTimeRange

    Box(
        modifier = Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
    ) {
        // Drawn first in the Box, so it sits behind the Column. The tab row is 44dp tall, so the
        // white card starts at y=44 and covers 16dp of this 60dp strip. That overlap equals the
        // card's 16dp top radius, so purple shows only in the rounded corners.
        Spacer(
            modifier = Modifier
                .clip(
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp,
                    )
                )
                .fillMaxWidth()
                .height(60.dp)
                .background(Color(0xFFAEA8F9)),
        )
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The 12dp top padding inside the 44dp height leaves 32dp for the 26dp tab columns.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Two 85dp tabs plus the 10dp gap make a centered 180dp group.
                Column(
                    modifier = Modifier.width(85.dp).height(26.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    // Modifier order matters here. Clip comes before background so the fill is
                    // rounded. Border reuses the same 6dp shape. `clickableNoRipple` comes before
                    // `wrapContentSize`, so the whole 85x22dp pill is tappable while the text is
                    // centered inside it.
                    Text(
                        text = stringResource(Res.string.share_ui_high_rate_err),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                                    Color(0xFF8379EE)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .border(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                                    // A zero-width transparent stroke keeps the same border call
                                    // in both states, leaving only the unselected tab with a
                                    // visible outline.
                                    BorderStroke(0.dp, Color.Transparent)
                                } else {
                                    BorderStroke(1.dp, Color(0x99FFFFFF))
                                },
                                RoundedCornerShape(6.dp)
                            )
                            .clickableNoRipple {
                                controller.onFilterTabChanged(ShareUiHighRateErrAndWeakFilterTab.HighRateErr)
                            }
                            .wrapContentSize(androidx.compose.ui.Alignment.Center)
                    )
                    // The dot is composed only under the selected tab. Switching tabs removes one
                    // indicator and creates a new one, so its animation starts over from 0.25
                    // alpha.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                        SelectedTabIndicator()
                    }
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    modifier = Modifier.width(85.dp).height(26.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(Res.string.share_ui_weak),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        ),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                                    Color(0xFF8379EE)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .border(
                                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                                    BorderStroke(0.dp, Color.Transparent)
                                } else {
                                    BorderStroke(1.dp, Color(0x99FFFFFF))
                                },
                                RoundedCornerShape(6.dp)
                            )
                            .clickableNoRipple {
                                controller.onFilterTabChanged(ShareUiHighRateErrAndWeakFilterTab.Weak)
                            }
                            .wrapContentSize(androidx.compose.ui.Alignment.Center)
                    )
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                        SelectedTabIndicator()
                    }
                }
            }
            Column(
                modifier = Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 16.dp,
                            bottomEnd = if (hasFilterBarContent) 0.dp else 16.dp,
                            bottomStart = if (hasFilterBarContent) 0.dp else 16.dp,
                        )
                    )
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(
                        start = 20.dp,
                        top = 20.dp,
                        end = 20.dp,
                        bottom = if (hasFilterBarContent) 0.dp else 20.dp
                    )
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Spacer(
                        modifier = Modifier
                            .clip(RoundedCornerShape(2.dp))
                            .width(4.dp)
                            .height(16.dp)
                            .background(Color(0xFF9991F2))
                    )
                    // The Weak tab shows a count in the title. The other tab shows a plain title,
                    // which for math is a fixed string instead of the resource.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
                        Text(
                            text = buildAnnotatedString {
                                append("薄弱点：")
                                // Only the number takes the accent color; the text around it stays
                                // black.
                                withStyle(SpanStyle(color = Color(0xFF9991F2))) {
                                    append(controller.weakTotalCount().toString())
                                }
                                append("个")
                            },
                            modifier = Modifier.padding(start = 8.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 16.sp,
                                lineHeight = 22.sp,
                                color = Color.Black,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    } else {
                        val title = if (controller.isMathCategory) {
                            "易错知识点"
                        } else {
                            stringResource(Res.string.share_ui_high_rate_err)
                        }
                        Text(
                            text = title,
                            modifier = Modifier.padding(start = 8.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 16.sp,
                                lineHeight = 22.sp,
                                color = Color.Black,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    // The error-count legend appears only on the high-rate tab outside math. The
                    // weighted Spacer pushes it to the row's end.
                    if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr && !controller.isMathCategory) {
                        Spacer(modifier = Modifier.weight(1f))
                        // Padding comes before size, so the marker takes 12dp gap plus a 10dp
                        // square, and the clip rounds only the square.
                        Spacer(
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 0.dp,
                                        topEnd = 6.dp,
                                        bottomEnd = 0.dp,
                                        bottomStart = 3.dp,
                                    )
                                )
                                .size(10.dp)
                                .background(Color(0xFFF8BDC0))
                        )
                        Text(
                            text = stringResource(Res.string.share_ui_err_count),
                            modifier = Modifier.padding(start = 4.dp),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                                color = Color(0xFF8C8C8C)
                            )
                        )
                    }
                }
                // The time-range selector exists only on the high-rate tab. The Weak tab goes
                // straight from the title to the message or no-data area.
                if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
                    // A fixed 180dp wide, 20dp tall segmented control. Three `weight(1f)` segments
                    // share what the two 0.5dp dividers leave, (180 - 1) / 3 ≈ 59.7dp each. The
                    // outer segments use a 10dp radius, half the height, so the ends are
                    // semicircular.
                    Row(
                        modifier = Modifier
                            .padding(top = 10.dp, bottom = 10.dp)
                            .width(180.dp)
                            .height(20.dp)
                    ) {
                        // The format argument must match the enum it selects: 15 goes with
                        // `Days15` here and 30 with `Days30` below.
                        Text(
                            text = stringResource(Res.string.share_ui_days, 15),
                            modifier = Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 10.dp,
                                        topEnd = 0.dp,
                                        bottomEnd = 0.dp,
                                        bottomStart = 10.dp,
                                    )
                                )
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days15) {
                                        Color(0xFF8379EE)
                                    } else {
                                        // Unselected segments fall back to the shared background
                                        // color, so they blend into `color_bg` rather than white.
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeChanged(ShareUiHighRateErrAndWeakTimeRange.Days15)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days15) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )

                        Spacer(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(Color(0x33979797))
                        )
                        // The middle segment is not clipped, so its corners stay square between
                        // the dividers.
                        Text(
                            text = stringResource(Res.string.share_ui_days, 30),
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days30) {
                                        Color(0xFF8379EE)
                                    } else {
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeChanged(ShareUiHighRateErrAndWeakTimeRange.Days30)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.Days30) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )

                        Spacer(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(Color(0x33979797))
                        )
                        // The last segment mirrors the first: only its end corners are rounded.
                        Text(
                            text = stringResource(Res.string.share_ui_high_rate_current_semester),
                            modifier = Modifier
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 0.dp,
                                        topEnd = 10.dp,
                                        bottomEnd = 10.dp,
                                        bottomStart = 0.dp,
                                    )
                                )
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.CurrentSemester) {
                                        Color(0xFF8379EE)
                                    } else {
                                        color_bg
                                    }
                                )
                                .clickableNoRipple {
                                    controller.onTimeRangeChanged(ShareUiHighRateErrAndWeakTimeRange.CurrentSemester)
                                }
                                .wrapContentSize(androidx.compose.ui.Alignment.Center),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 12.sp,
                                lineHeight = 12.sp,
                                color = if (selectedTimeRange == ShareUiHighRateErrAndWeakTimeRange.CurrentSemester) {
                                    Color.White
                                } else {
                                    Color(0xFF8C8C8C)
                                }
                            )
                        )
                    }
                }
                // Shown whenever the controller reports a failed filter request. It sits above the
                // no-data box, so both can appear together.
                if (controller.isFilterRequestFailed) {
                    Text(
                        text = "筛选结果加载失败，已恢复到上一次成功条件",
                        modifier = Modifier.padding(bottom = 10.dp),
                        style = highRateTextStyle(
                            controller,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            color = Color(0xFFE9695A)
                        )
                    )
                }
                // The fixed 80dp height keeps the card from collapsing when there is nothing to
                // list.
                if (!hasFilterBarContent) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(80.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        Text(
                            text = stringResource(Res.string.share_ui_no_data),
                            style = highRateTextStyle(
                                controller,
                                fontSize = 18.sp,
                                color = color_333
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pulsing 5dp dot under the selected tab. Alpha runs 0.25 → 1 over 800ms and reverses, a 1.6s
 * cycle that repeats until the dot leaves composition.
 */
@Composable
private fun SelectedTabIndicator() {
    // Remembered so recompositions keep the running animation instead of restarting it.
    val indicatorAlpha = remember { Animatable(0.25f) }

    // The Unit key runs this once per entry into composition. `animateTo` with an infinite spec
    // never returns, so the effect's coroutine holds it until the dot is removed.
    LaunchedEffect(Unit) {
        // Pins the start of the pulse at 0.25 before the loop begins.
        indicatorAlpha.snapTo(0.25f)
        indicatorAlpha.animateTo(
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 800,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Reverse
            )
        )
    }
    val dotSize = 5.dp

    // Reading `indicatorAlpha.value` here recomposes this Box on every animation frame; the parent
    // is not affected.
    Box(
        modifier = Modifier
            .width(dotSize)
            .height(dotSize)
            .clip(CircleShape)
            .background(
                Color.White.copy(alpha = indicatorAlpha.value)
            )
    )
}
