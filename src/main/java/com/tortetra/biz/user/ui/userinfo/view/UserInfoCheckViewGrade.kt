/*
 * Renders a grade picker as a row of bars of rising height, one per entry in
 * viewModel.gradeOptions, bottom-aligned in a fixed 240dp box under a title. Tapping a bar writes
 * its key to gradeSelection and its position to semesterIndex. The composable reads both back to
 * color the bars and to place a marker image above the chosen one. The marker slides there through
 * two animated paddings and, over the same 600 ms, hops along a parabola driven by an Animatable
 * restarted on each tap; it is invisible while gradeSelection is -1.
 */
package com.tortetra.biz.user.ui.userinfo.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.biz.user.ui.userinfo.vm.UserInfoCheckViewModel
import com.tortetra.common.util.getString2
import com.tortetra.res.R
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.UnselectedTextColor
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.appTheme

import kotlin.math.roundToInt

@Composable
fun UserInfoCheckViewGrade(
    modifier: Modifier = Modifier,
    viewModel: UserInfoCheckViewModel,
) {
    val scrollState = rememberScrollState()
    // Its value carries no meaning: flipping it on each tap changes the LaunchedEffect key, so the
    // hop replays even when the same bar is tapped twice, and starting at true makes the effect
    // run once on first composition.
    val animBoolean = remember {
        mutableStateOf(true)
    }
    val density = LocalDensity.current
    val translation = with(density) {
        20.dp.toPx()
    }

    // Bars sit 55.92dp apart (45.92dp wide plus a 10dp gap), so semesterIndex 2 targets a 111.84dp
    // start padding, the left edge of the third bar.
    val startPaddingDp by animateDpAsState(
        targetValue = (viewModel.semesterIndex.value * 55.92).dp,
        // 动画的参数，比如动画时长、缓动函数等
        animationSpec = tween(durationMillis = 600),
        label = "paddingAnimation"
    )
    // Keeps the marker 6dp above the chosen bar's top: bar 2 is 75.31 + 40 = 115.31dp tall, so the
    // bottom padding targets 121.31dp.
    val bottomPaddingDp by animateDpAsState(
        targetValue = (75.31 + 20 * viewModel.semesterIndex.value + 6).dp,
        // 动画的参数，比如动画时长、缓动函数等
        animationSpec = tween(durationMillis = 600),
        label = "paddingAnimation"
    )
    val progress = remember {
        Animatable(0f)
    }
    LaunchedEffect(animBoolean.value) {
        progress.snapTo(0f) // 设置初始值
        progress.animateTo(1f, animationSpec = tween(600)) // 动画持续600毫秒
    }
    val value = progress.value
    // 抛物线跳动：progress 为 0.5 时达到最高点
    val translationYValue = -4 * translation * (value - value * value)
    Column(
        modifier = modifier
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = getString2(R.string.nf),
            modifier = Modifier.padding(
                start = 24.dp,
                top = 18.dp,
                end = 24.dp
            ),
            style = appTextStyle(
                color = TitleTextColor,
                fontSize = 28.sp,
                lineHeight = 40.sp
            )
        )
        // 等级
        Box(
            modifier = Modifier
                .padding(start = 24.dp, top = 30.dp, end = 24.dp)
                .fillMaxWidth()
                .height(240.dp),
            contentAlignment = Alignment.BottomStart
        ) {
            // The index sets both the 55.92dp x step and the 20dp height step, so bars grow left
            // to right on a shared baseline from BottomStart alignment; in the 240dp box, bar
            // heights stay within it up to index 8 (235.31dp).
            for ((index, bean) in viewModel.gradeOptions.withIndex()) {
                Column(
                    modifier = Modifier
                        .padding(start = (55.92 * index).dp).clip(
                            RoundedCornerShape(
                                topStart = 16.dp,
                                topEnd = 16.dp,
                                bottomEnd = 8.dp,
                                bottomStart = 8.dp
                            )
                        )
                        .width(45.92.dp)
                        .height((75.31 + 20 * index).dp).background(
                            if (viewModel.gradeSelection.value == bean.key) appTheme.primary else Color(
                                0x99CFD0FB
                            )
                        )
                        .clickableNoRipple {
                            viewModel.gradeSelection.value = bean.key // 更新选中的年级
                            viewModel.semesterIndex.value = index
                            // Toggled after selection and index are set, so the restarted hop runs
                            // while the paddings move toward the new bar.
                            animBoolean.value = !animBoolean.value
                        },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Stacks the label one character per line with no trailing newline, so a
                    // two-character value becomes two lines and an empty value gives empty text.
                    val vertical = buildString {
                        for ((itemIndex, item) in bean.value.withIndex()) {
                            append(item)
                            if (itemIndex != bean.value.length - 1) append("\n")
                        }
                    }
                    // Turning off font padding with lineHeight equal to the 16sp font size packs
                    // the stacked characters without extra spacing.
                    Text(
                        text = vertical,
                        style = appTextStyle(
                            color = if (viewModel.gradeSelection.value == bean.key) Color.White else UnselectedTextColor,
                            fontSize = 16.sp,
                            lineHeight = 16.sp
                        ).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
            // Declared after the bars, so it draws on top of them; padding sets its resting place
            // and offset adds the hop without changing layout, while alpha 0 keeps it laid out but
            // unseen.
            Image(
                painterResource(com.tortetra.biz.user.R.mipmap.r),
                contentDescription = "",
                modifier = Modifier
                    .padding(
                        start = startPaddingDp,
                        bottom = bottomPaddingDp
                    ).offset { IntOffset(x = 0, y = translationYValue.roundToInt()) }
                    .width(44.6.dp)
                    .height(55.dp)
                    .alpha(
                        if (viewModel.gradeSelection.value == -1) 0f else 1f
                    )
            )
        }
    }
}
