/*
 * Shows a small three-row pop-up beside an anchor rectangle so the user can change a question's
 * answer state to right, doubt or wrong. PracticeReportModifyResultPopView works out the bubble's
 * pixel position from anchorBounds and drives a vertical slide through the shared popUpVisible
 * flag. It passes PopUpView the current choice as a row index. A tap on a row writes the new state
 * back through question.answerState(), hides the bubble, and resets showQuestionIndex to -1 after
 * the 300 ms exit slide. Both mutable states belong to the caller, and hiding always happens
 * before that reset.
 */
package com.drarevik.pratices.ui.report

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.selectedBackgroundColor
import com.tortetra.ui.theme.selectedTextColor
import com.tortetra.ui.theme.unselectedBackgroundColor
import com.tortetra.ui.theme.unselectedTextColor

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * anchorBounds is in pixels. The slide-in only plays if popUpVisible is false when this first
 * composes, because the effect below only changes it to true.
 */
@Composable
fun PracticeReportModifyResultPopView(
    modifier : Modifier = Modifier,
    question: QuestionBean,
    anchorBounds: Rect,
    showQuestionIndex: MutableIntState,
    popUpVisible: MutableState<Boolean>
) {
    val coroutineScope = rememberCoroutineScope()
    // 使用状态记录弹窗尺寸
    val popUpHeight = remember { mutableFloatStateOf(DensityUtil.dp2px(63f)) } // 弹窗高度
    val popUpWidth = remember { mutableFloatStateOf(DensityUtil.dp2px(50f)) } // 弹窗宽度
    // This is the gap in pixels between the anchor edge and the bubble. Together with the height
    // it decides whether the bubble fits below the anchor's top.
    val arrowOffset = remember { mutableFloatStateOf(DensityUtil.dp2px(4f))} // 箭头相对于气泡的偏移量（单位 px）
    // 计算箭头和气泡的具体坐标
    val isOverflow = anchorBounds.top + arrowOffset.floatValue + popUpHeight.floatValue > DensityUtil.getScreenHeight() // 判断是否超出屏幕
    // Suppose density is 3, so the height is 189 px and the offset is 12 px, and the anchor top is
    // 1000. If 1000 + 12 + 189 overflows the screen, the bubble's bottom sits 12 px above the
    // anchor's bottom, at bottom − 201. Otherwise its top is at 1012.
    val bubbleY = if (isOverflow) {
        // 气泡跟随锚点底偏移
        anchorBounds.bottom - arrowOffset.floatValue - popUpHeight.floatValue
    } else {
        anchorBounds.top + arrowOffset.floatValue
    }
    // This centres the bubble on the anchor. At density 3 the width is 150 px, so an anchor centre
    // at 300 gives x = 225.
    val bubbleX = anchorBounds.center.x - popUpWidth.floatValue / 2 // 气泡的水平偏移量（单位 px）
    // The effect is keyed on anchorBounds, so it runs again whenever the anchor moves. Setting the
    // flag after composition gives AnimatedVisibility a false-to-true change to animate.
    LaunchedEffect(anchorBounds) { // 等待布局属性更新完成后再展示气泡动画
        popUpVisible.value = true
    }
    // A tap anywhere inside this box, whose size comes from the caller's modifier, dismisses the
    // pop-up without changing the answer.
    Box(
        modifier = modifier
            .clickableNoRipple {
                popUpVisible.value = false
                // The coroutine waits the same 300 ms as the tween. This lets the exit slide
                // finish before the index reset is seen.
                coroutineScope.launch {
                    delay(300L)
                    showQuestionIndex.intValue = -1
                }
            }
    ) {
        // The pixel position is converted back to dp for padding. The frame is 54×67 dp, slightly
        // larger than the 50×63 dp pop-up. clipToBounds hides the bubble while it is still outside
        // the frame during the slide.
        Box(
            modifier = Modifier
                .padding(top = DensityUtil.px2dp(bubbleY).dp, start = DensityUtil.px2dp(bubbleX).dp)
                .width(54.dp)
                .height(67.dp)
                .clipToBounds(),
            contentAlignment = Alignment.TopCenter
        ) {
            AnimatedVisibility(
                visible = popUpVisible.value,
                enter = slideInVertically(
                    animationSpec = tween(300),
                    initialOffsetY = { if (isOverflow) popUpHeight.floatValue.toInt() else -popUpHeight.floatValue.toInt()
                    }
                ),
                exit = slideOutVertically(
                    animationSpec = tween(300),
                    targetOffsetY = { if (isOverflow) popUpHeight.floatValue.toInt() else -popUpHeight.floatValue.toInt()
                    }
                )
            ) {
                // DOUBT maps to row 1 and WRONG to row 2. Every other state, RIGHT included,
                // highlights row 0.
                PopUpView(
                    modifier = Modifier,
                    index = when(question.answerState().value) {
                        AnswerState.DOUBT -> 1
                        AnswerState.WRONG -> 2
                        else -> 0
                    },
                    onOption = { opction -> // 选择对错
                        question.answerState().value = when (opction) {
                            0 -> AnswerState.RIGHT
                            1 -> AnswerState.DOUBT
                            else -> AnswerState.WRONG
                        }
                        // 执行消失动画
                        popUpVisible.value = false
                        coroutineScope.launch {
                            delay(300L)
                            showQuestionIndex.intValue = -1
                        }
                    }
                )
            }
        }
    }
}
@Composable
fun PopUpView(modifier: Modifier = Modifier, index : Int, onOption: (Int) -> Unit = {}) {
    // Each row is 21 dp tall, so three rows fill the 63 dp column, which matches popUpHeight.
    val h = 21f
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .width(50.dp) // 弹窗宽度
            .height(63.dp) // 弹窗高度
            .shadow(
                elevation = 4.dp,
                shape = RoundedCornerShape(3.dp),
                ambientColor = Color(0x80ADADAD),
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each row is highlighted only when index equals its position. A tap reports that position
        // through onOption and does not change index itself.
        Text(
            getString2(Res.R.string.answer_right),
            modifier = Modifier
                .background(if (index == 0) selectedBackgroundColor() else unselectedBackgroundColor())
                .fillMaxWidth()
                .height(h.dp)
                .wrapContentSize(Alignment.Center)
                .clickableNoRipple(onClick = { onOption(0) }),
            style = customTextStyle(if (index == 0) selectedTextColor() else unselectedTextColor(),
                fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
        Text(
            getString2(Res.R.string.answer_doubt),
            modifier = Modifier
                .background(if (index == 1) selectedBackgroundColor() else unselectedBackgroundColor())
                .fillMaxWidth()
                .height(h.dp)
                .wrapContentSize(Alignment.Center)
                .clickableNoRipple(onClick = { onOption(1) }),
            style = customTextStyle(if (index == 1) selectedTextColor() else unselectedTextColor(),
                fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
        Text(
            getString2(Res.R.string.answer_wrong),
            modifier = Modifier
                .background(if (index == 2) selectedBackgroundColor() else unselectedBackgroundColor())
                .fillMaxWidth()
                .height(h.dp)
                .wrapContentSize(Alignment.Center)
                .clickableNoRipple(onClick = { onOption(2) }),
            style = customTextStyle(if (index == 2) selectedTextColor() else unselectedTextColor(),
                fontSize = 10.sp, fontWeight = FontWeight.Bold)
        )
    }
}
