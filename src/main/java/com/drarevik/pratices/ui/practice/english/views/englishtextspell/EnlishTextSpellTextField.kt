/*
 * Renders a spelling answer as a row of letter slots, one for each character of the prompt, over a
 * hidden text field that does the actual editing. SpellingTextField passes an edit to the caller
 * through onValueChange only when it fits within the prompt's length and holds nothing but letters
 * or spaces. A LaunchedEffect keyed on the text compares it with the charStates list, then
 * appends, hides or rewrites entries so each typed letter keeps a stable key. The decoration box
 * draws a FilledChar for each entry in charStates and an EmptyCharSlot for every remaining prompt
 * position.
 */
package com.drarevik.pratices.ui.practice.english.views.englishtextspell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ============================================================================
// 🔧 内部辅助组件 (Internal Components)
// ============================================================================

// 空字符槽的固定宽度与槽之间的间距
private val charSlotWidth = 24.dp
/**
 * Gap placed before each empty slot except the one at the current input position.
 */
private val spacerWidth = 4.dp

// 1. 绘制单个空心字符槽 (占位符 & 下划线)
@Composable
fun EmptyCharSlot(
    isCurrentInputPosition: Boolean,
    style: TextStyle,
    highlightColor: Color,
    index: Int
) {
    // Slot height follows the font size: 24sp gives 36, which is capped to 32dp, while 16sp gives
    // 24dp.
    val fontSize = style.fontSize
    // 字符槽高度：字号的 1.5 倍，最大 32dp
    val textHeight = (fontSize.value * 1.5f).dp.coerceAtMost(32.dp)

    // 非当前输入位置时的下划线颜色
    val inactiveLineColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    // 无回弹的弹簧动画
    val underlineColor by animateColorAsState(
        targetValue = if (isCurrentInputPosition) highlightColor else inactiveLineColor,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
        label = "UnderlineColor"
    )

    // The active slot's underline grows from 2dp to 3dp, using the same non-bouncy spring as the
    // color so both change together.
    val underlineHeight by animateDpAsState(
        targetValue = if (isCurrentInputPosition) 3.dp else 2.dp,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
        label = "UnderlineThickness"
    )

    // 使用 Padding 结构控制字符槽的位置
    Box(
        modifier = Modifier
            .padding(top = 6.dp) // 顶部留出间距
            .width(charSlotWidth)
            .height(textHeight)
    ) {
        // 绘制半透明高光块
        if (isCurrentInputPosition) {
            // Tinted block behind the active slot. Its 15dp top padding plus the outer 6dp leaves
            // only the lower part of the slot tinted, with rounded top corners.
            Box(
                modifier = Modifier
                    .padding(top = 15.dp) // 随字符中心下沉
                    .clip(
                        RoundedCornerShape(
                            topStart = 4.dp,
                            topEnd = 4.dp,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp
                        )
                    )
                    .fillMaxSize()
                    .background(highlightColor.copy(alpha = 0.2f))
            )
        }

        // 绘制下划线
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .height(underlineHeight)
                .fillMaxWidth()
                .background(underlineColor)
        )
    }
}

// 2. 绘制已填入的真实字符 (字符弹出动画)
@Composable
fun FilledChar(char: Char, style: TextStyle) {
    val fontSize = style.fontSize
    // Same height rule as EmptyCharSlot, so filled and empty slots line up in the FlowRow.
    val textHeight = (fontSize.value * 1.5f).dp.coerceAtMost(32.dp)

    // 首帧后置为 true 以触发出现动画
    var hasAppeared by remember { mutableStateOf(false) }

    // Animates from 0 to 1 once hasAppeared flips. The medium-bouncy spring overshoots past 1
    // before it settles, which gives the pop.
    val appearAnim by animateFloatAsState(
        targetValue = if (hasAppeared) 1f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy, // 果冻弹跳
            stiffness = Spring.StiffnessMedium
        ),
        label = "CharAppear"
    )

    // Keyed on Unit, so it runs once while this FilledChar stays in composition. The surrounding
    // key(identifier) lets a letter keep its animation while its identifier is unchanged, and a
    // new identifier starts again from zero.
    LaunchedEffect(Unit) {
        delay(16)
        hasAppeared = true
    }

    // 与空字符槽相同的顶部偏移，和下划线保持齐平
    Box(
        modifier = Modifier
            .padding(top = 6.dp)
            .height(textHeight)
            .graphicsLayer {
                alpha = appearAnim
                // At appearAnim 0 the letter is invisible, at 70% size and shifted 30 pixels down.
                // At 0.5 it is at 85% size and 15 pixels down, and at 1 it sits normally.
                val scale = 0.7f + (0.3f * appearAnim)
                scaleX = scale
                scaleY = scale
                translationY = (1f - appearAnim) * 30f
            },
        contentAlignment = Alignment.Center
    ) {
        // The caller's style is used unchanged here, while the text field below draws a
        // transparent copy of it.
        Text(
            text = char.toString(),
            style = style,
            textAlign = TextAlign.Center
        )
    }
}

// ============================================================================
// 🔨 主组件 (Main Composable)
// ============================================================================

@Composable
fun SpellingTextField(
    prompt: String,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle(fontSize = 24.sp),
    activeLineColor: Color = MaterialTheme.colorScheme.primary
) {
    val interactionSource = remember { MutableInteractionSource() }

    // 1. 使用包含唯一 ID 的 CharState 维护内部填空格子状态
    val charStates = remember { mutableStateOf<List<CharState>>(emptyList()) }

    // 2. 监听键盘输入，进行字符的增删和替换，并处理退格延迟
    LaunchedEffect(value.text) {
        // Only visible entries count as typed letters, so entries still fading out from an earlier
        // backspace are dropped here. This also clears them when a new edit restarts this effect
        // and cancels the 200 ms wait before its own cleanup runs.
        val currentVisibleStates = charStates.value.filter { it.visible }
        val newText = value.text

        // Growth branch. For example, with visible states "ca" and text "cat", "t" becomes one new
        // CharState that is appended, and any earlier position whose letter no longer matches is
        // rewritten in place.
        if (newText.length > currentVisibleStates.size) {
            /**
             * 🚀 新增字符阶段：
             * 触发“接入并展开”动画
             */
            val newCharsStr = newText.substring(currentVisibleStates.size)
            // Each new entry is built from its character alone, so its identifier comes from
            // CharState's own default.
            val newCharsStates = newCharsStr.map { CharState(character = it) } // 动态生成唯一 ID
            charStates.value = currentVisibleStates.mapIndexed { index, state ->
                if (state.character != newText[index]) state.copy(character = newText[index]) else state
            } + newCharsStates

        } else if (newText.length < currentVisibleStates.size) {
            /**
             * 📉 退格删除阶段：
             * 仅标记为不可见 (visible = false)，底层字符标识保持不变。
             */
            val updatedStates = currentVisibleStates.mapIndexed { index, state ->
                if (index >= newText.length) state.copy(visible = false) else state
            }
            // Trailing entries stay in the list with visible=false, so AnimatedVisibility can run
            // its 150 ms exit before the entry is removed. For example, going from "cat" to "ca"
            // hides the third entry.
            charStates.value = updatedStates

            // 等待 200ms 让退出动画播放
            delay(200L)

            // 从最新的 charStates.value 中重新过滤掉不可见的项
            charStates.value = charStates.value.filter { it.visible }
        } else {
            /**
             * 🔄 替换字符 (无缝替换)
             * 长度不变时只替换内容，不触发收缩展开动画
             */
            val updatedStates = currentVisibleStates.mapIndexed { index, state ->
                if (state.character != newText[index]) {
                    // 保持 identifier 不变，只修改 character
                    // 因为 key(uniqueId) 还是同一个，AnimatedVisibility
                    // 不会触发外层的 Exit/Enter
                    state.copy(character = newText[index])
                } else {
                    state
                }
            }
            // Same-length edits keep every identifier, so the keyed AnimatedVisibility blocks stay
            // in place and only the letter shown changes.
            charStates.value = updatedStates
        }
    }

    // 3. 底层唯一的真实输入文本框
    BasicTextField(
        value = value,
        onValueChange = { newTextFieldValue ->
            val newText = newTextFieldValue.text

            // 容错拦截：只允许输入长度不超过目标单词的字母
            if (newText.length <= prompt.length) {
                // 仅允许字母和空格
                val isValidText = newText.all {
                    // Checked on the whole proposed text, so a paste that contains one digit or
                    // symbol is dropped entirely and the previous value stays. With prompt
                    // "apple", at most five characters pass the length check, and a sixth
                    // keystroke is ignored.
                    it.isLetter() || it == ' '
                }

                if (isValidText) {
                    // The selection is forced to the end of the text, so the hidden caret always
                    // sits after the last letter, matching the highlighted slot at index
                    // text.length.
                    onValueChange(
                        newTextFieldValue.copy(
                            selection = TextRange(newText.length)
                        )
                    )
                }
            }
        },
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.copy(color = Color.Transparent),
        interactionSource = interactionSource,
        cursorBrush = SolidColor(Color.Transparent),

        decorationBox = { innerTextField ->
            // 当前输入位置（已输入的字符数）
            val inputLength = value.text.length

            Box {
                // 渲染后置的空心排版层
                FlowRow(
                    verticalArrangement = Arrangement.Center
                ) {
                    // 渲染下划线位置
                    for (i in prompt.indices) {
                        // 读取最新的 UI 展示状态列表
                        val currentStableStates = charStates.value

                        // 已有状态的位置渲染字符，其余位置渲染空字符槽
                        if (i < currentStableStates.size) {
                            // charStates can briefly lag value.text because the LaunchedEffect
                            // runs after composition. During a backspace the hidden entry still
                            // holds its index, so no empty slot is drawn there until the entry is
                            // removed.
                            val charState = currentStableStates[i]
                            val uniqueId = charState.identifier

                            // Keying by identifier rather than by index keeps each letter's
                            // animation state attached to that letter when the list changes.
                            key(uniqueId) {
                                // The 150 ms exit fade fits inside the 200 ms the LaunchedEffect
                                // waits before it removes the hidden entry.
                                AnimatedVisibility(
                                    visible = charState.visible,
                                    enter = scaleIn() + fadeIn(),
                                    exit = fadeOut(tween(150)) + scaleOut(targetScale = 0.5f)
                                ) {
                                    FilledChar(char = charState.character, style = textStyle)
                                }
                            }
                        } else {
                            // 💡 判断是否是处于当前输入的光标位置
                            val isInputSite = (i == inputLength)

                            // 不是当前输入点时，插入间距
                            if (!isInputSite) {
                                // With prompt "apple" and text "ca", position 2 is the input site
                                // and gets no gap, while positions 3 and 4 each get a 4dp gap
                                // before their slot.
                                Spacer(Modifier.width(spacerWidth))
                            }

                            // 空字符位置占位
                            key("empty_$i") {
                                // Empty slots are keyed by position, so a slot keeps its underline
                                // animation state across recompositions while the input site moves
                                // past it.
                                EmptyCharSlot(
                                    isCurrentInputPosition = isInputSite,
                                    style = textStyle,
                                    highlightColor = activeLineColor,
                                    index = i
                                )
                            }
                        }
                    }
                }

                // 底层真实输入框（文字与光标均为透明）
                innerTextField()
            }
        }
    )
}
