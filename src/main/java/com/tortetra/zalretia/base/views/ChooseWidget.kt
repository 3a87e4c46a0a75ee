/*
 * Renders tappable answer cards for a choice question. ShareUIChooseWidget lays out ChooseItemView
 * cards in a FlowRow. All cards share one selected-text state and one showResult flag, and each
 * card derives its colors from them. A tap passes a per-card debounce, then the widget's handler
 * stores the item's text and reports the item through onChoose. Each card draws a static
 * background layer beneath a foreground that slides down by animated top padding while pressed.
 * Speech items show SpeakerView instead of text.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.btn_select_bg
import com.tortetra.zalretia.base.ui.btn_select_fg
import com.tortetra.zalretia.base.ui.right_bg
import com.tortetra.zalretia.base.ui.right_fg
import com.tortetra.zalretia.base.ui.wrong_bg
import com.tortetra.zalretia.base.ui.wrong_fg

import kotlin.time.Clock

import org.jetbrains.compose.resources.painterResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_speaker

/// 通用选择项组件：
/// 按压时通过动画仅动态调整前景的顶部 padding 来模拟下移。
@Composable
fun ChooseItemView(
    modifier: Modifier = Modifier,
    item: ChooseItemBean,
    selectedContent: MutableState<String>,
    height: Int = 57,
    cornerRadius: Int = 8,
    pressDepth: Int = 5, // 按压深度（dp）
    defaultFg: Color = Color.White,
    defaultBg: Color = Color(0xFFE5E5E5),
    selectedFg: Color = btn_select_fg,
    selectedBg: Color = btn_select_bg,
    style: TextStyle = commonTextStyle(
        color = Color(0xFF4C4C4C),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold
    ),
    displayMode: Int = 1,
    twoLines: Boolean = false,
    checkedText: MutableState<String>? = null,
    isChecked: MutableState<Boolean>? = null,
    showResult: MutableState<Boolean> = mutableStateOf(false),
    onChoose: () -> Unit
) {
    // 两层叠加模拟 3D 效果：底层是背景层，高层是前景层并通过 padding 下移
    val isPress = remember {
        // Set true when a press starts and false on release or cancel; it drives pressPadding.
        mutableStateOf(false)
    }
    // Epoch milliseconds of the last accepted tap. It starts at 0, so the first tap always passes
    // the 800 ms check.
    var lastClickTime = remember{ mutableLongStateOf(0L) }
    // pointerInput(Unit) never restarts its gesture coroutine, so the tap reads this updated wrapper
    // and runs the latest onChoose (with its current item), not the first composition's.
    val updatedOnChoose by rememberUpdatedState(onChoose)

    // 初始状态下判断当前项是否正在朗读
    val isSpeaking = remember {
        // remember has no keys, so this is computed only at first composition. For example, if
        // isChecked is true and checkedText equals item.text then, the speaker starts animating,
        // and later changes to either state leave it as it was.
        mutableStateOf(isChecked != null && isChecked.value && checkedText?.value == item.text)
    }

    // Animates over 200 ms between 0 and pressDepth. With the default of 5, the foreground drops 5
    // dp onto the background layer, which is also padded 5 dp from the top.
    val pressPadding by animateDpAsState(
        targetValue = if (isPress.value) pressDepth.dp else 0.dp,
        animationSpec = tween(200),
        label = ""
    )
    // 根据状态动态更新前景和背景颜色
    val targetFgColor = when {
        // Result mode overrides selection. If "A" is the answer and the user chose "B", A gets
        // right_fg, B gets wrong_fg, and every other card keeps defaultFg.
        showResult.value -> {
            when {
                item.isAnswer -> right_fg
                selectedContent.value == item.text -> wrong_fg
                else -> defaultFg
            }
        }

        // Outside result mode, cards are matched by text, so every card whose text equals the
        // selection is highlighted.
        selectedContent.value == item.text -> selectedFg
        else -> defaultFg
    }

    // Same rules as the foreground with the background colors. This color also draws the
    // foreground's 2 dp border.
    val targetBgColor = when {
        showResult.value -> {
            when {
                item.isAnswer -> right_bg
                selectedContent.value == item.text -> wrong_bg
                else -> defaultBg
            }
        }

        selectedContent.value == item.text -> selectedBg
        else -> defaultBg
    }

    // 使用颜色动画
    val fgColor by animateColorAsState(targetValue = targetFgColor, animationSpec = tween(200), label = "")
    // Both colors use the same 200 ms tween as the press animation, so selection and press changes
    // move together.
    val bgColor by animateColorAsState(targetValue = targetBgColor, animationSpec = tween(200), label = "")

    // 外层容器
    Box(modifier = modifier.height(height.dp)
        .pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    isPress.value = true
                    try {
                        // Suspends until release or cancel. The finally block also runs if the
                        // gesture coroutine is cancelled, so the card does not stay pressed down.
                        awaitPointerEventScope { waitForUpOrCancellation() }
                    } finally {
                        isPress.value = false
                    }
                },
                // 处理点击并做防抖处理（短时间内只触发一次）
                onTap = {
                    // 防抖判断
                    val now = Clock.System.now().toEpochMilliseconds()
                    if (now - lastClickTime.longValue > 800) {
                        // Only accepted taps update the timestamp. Taps at 1000 and 1500 ms: the
                        // second is ignored (500 ≤ 800). A tap at 1900 ms is accepted (900 > 800).
                        lastClickTime.longValue = now
                        // Calls through the updated wrapper, so the latest onChoose runs even
                        // though the gesture handler was installed only once.
                        updatedOnChoose()
                    }
                }
            )
        },
        contentAlignment = Alignment.Center) {
        // 底层背景模拟 3D 阴影，静态
        Spacer(
            modifier = Modifier
                .padding(top = pressDepth.dp)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .fillMaxHeight()
                .fillMaxWidth()
                .background(bgColor)
        )
        // 高层前景
        Row(
            modifier = Modifier
                .padding(top = pressPadding)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(fgColor)
                .border(
                    width = 2.dp,
                    color = bgColor,
                    shape = RoundedCornerShape(cornerRadius.dp)
                )
                .fillMaxWidth()
                .height((height - pressDepth).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 居中显示内容
            when {
                // Checked before displayMode, so speech items never show text. The speaker's own
                // click calls onChoose directly, without the 800 ms debounce.
                item.isSpeech -> {
                    com.tortetra.zalretia.base.views.SpeakerView(modifier = Modifier.width(40.dp).height(32.dp), isPlaying = isSpeaking, onClick = { onChoose() })
                }
                // Mode 1 shows a single text of one or two lines. A null displayText shows an
                // empty string.
                displayMode == 1 -> {
                    Text(
                        text = item.displayText ?: "",
                        style = style,
                        maxLines = if (twoLines) 2 else 1
                    )
                }

                else -> {
                    // Any displayMode other than 1 stacks the display text at 18 sp over the
                    // translation at 14 sp, one line each.
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = item.displayText ?: "",
                            style = style.copy(fontSize = 18.sp),
                            maxLines = 1
                        )
                        Text(
                            text = item.translation ?: "",
                            style = commonTextStyle(
                                color = Color(0xFF4C4C4C),
                                fontSize = 14.sp
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

// 流式排列的选择组件
@Composable
fun ShareUIChooseWidget(
    modifier: Modifier,
    itemsData: SnapshotStateList<ChooseItemBean>,
    isChosen: MutableState<Boolean>? = null,
    style: TextStyle = commonTextStyle(
        color = Color(0xFF4C4C4C),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold
    ),
    selectedText: MutableState<String>? = null,
    showResult: MutableState<Boolean> = mutableStateOf(false),
    itemWidthMode: Int = 2,
    displayMode: Int = 1,
    twoLines: Boolean = false,
    onChoose: (ChooseItemBean) -> Unit
) {
    // When the caller passes no selection state, a remembered local one is used, so highlighting
    // still works inside the widget.
    val selectedState = selectedText ?: remember { mutableStateOf("") }

    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        itemsData.forEachIndexed { index, item ->
            ChooseItemView(
                modifier = if (itemWidthMode == 1) {
                    // Mode 1 gives one full-width card per row. Any other value gives fixed 164 dp
                    // cards that wrap across rows.
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.width(164.dp)
                },
                item = item,
                selectedContent = selectedState,
                height = if (displayMode == 1 && !twoLines) 45 else 62,
                cornerRadius = 8,
                pressDepth = 5,
                style = style.copy(fontSize = 18.sp),
                displayMode = displayMode,
                twoLines = twoLines,
                checkedText = selectedState,
                isChecked = isChosen,
                showResult = showResult,
            ) {
                // Taps are ignored once results are shown, and also on the card already selected.
                // As a result, onChoose fires only when the selection changes.
                if (showResult.value) return@ChooseItemView
                if (selectedState.value == item.text) return@ChooseItemView
                // The new text is stored before the callback, so onChoose already sees it in
                // selectedText. The same state is passed as checkedText, but each card's
                // isSpeaking only reads it at first composition.
                selectedState.value = item.text
                // Looks the item up again by index, which gives the same element as item during
                // this iteration.
                onChoose(itemsData[index])
            }
        }
    }
}

// 朗读按钮，播放时叠加动画
@Composable
fun SpeakerView(
    modifier: Modifier = Modifier,
    isPlaying: MutableState<Boolean>,
    onClick: () -> Unit
) {
    // The Box handler covers the whole modifier area. The image inside also registers onClick.
    Box(modifier = modifier.clickableNoRipple { onClick() }) {
        Image(
            painter = painterResource(Res.drawable.share_ui_ic_speaker),
            contentDescription = "Play",
            modifier = Modifier.fillMaxHeight().clickableNoRipple { onClick() }
        )
        // Reading isPlaying.value makes the overlay appear or disappear on recomposition whenever
        // the state changes. The animation is drawn above the icon.
        if (isPlaying.value) {
            SpeakerLottieAnimation(Modifier.fillMaxHeight())
        }
    }
}
