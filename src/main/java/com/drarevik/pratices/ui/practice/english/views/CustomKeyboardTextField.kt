/*
 * Renders a text field that draws its own blinking cursor over BasicText, plus a demo screen that
 * wires it to an on-screen digit keypad. The caller owns the text and cursor position.
 * CustomKeyboardInput only reads them, and in FREE mode it reports taps through
 * onCursorPositionChange. The demo keeps both values in remembered state and edits them with
 * deleteCharBefore and insertChar. Each layout pass stores its TextLayoutResult in state, and the
 * draw pass and the scroll effect read it to find the cursor's glyph box and line. Key strings
 * flow from CustomKeyboard into handleKeyClick, which picks the edit index from the cursor mode.
 */
package com.drarevik.pratices.ui.practice.english.views

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 自定义键盘输入框 - 使用自定义绘制实现输入框和光标
 */
@Composable
fun CustomKeyboardInput(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    cursorMode: CursorMode = CursorMode.FIXED,
    textStyle: TextStyle = TextStyle(fontSize = 24.sp, color = Color.Black, fontWeight = FontWeight.Normal),
    cursorColor: Color = Color.Black,
    cursorWidth: Dp = 2.dp,
    alignment: Alignment.Horizontal = Alignment.Start,
    cursorPosition: Int = text.length, // 光标位置参数，默认为文本末尾
    onCursorPositionChange: ((Int) -> Unit)? = null // 光标位置变化回调
) {
    // 光标闪烁动画
    val infiniteTransition = rememberInfiniteTransition(label = "cursor")
    // Alpha runs linearly from 1 to 0 over 1000 ms and then reverses, so one full blink takes 2 s;
    // reading it inside drawWithContent redraws the cursor on every animation frame.
    val cursorAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursorAlpha"
    )
    
    // 存储当前的文本布局结果
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    
    // 滚动状态
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    
    // 根据光标模式计算实际光标位置
    val actualCursorPosition = when (cursorMode) {
        // FIXED ignores the cursorPosition argument entirely, so edits and drawing always target
        // the end of the text.
        CursorMode.FIXED -> text.length // 固定模式：光标在文本末尾
        // Clamping keeps a stale position valid after the text shrinks, e.g. cursorPosition 7 with
        // text "123" becomes 3.
        CursorMode.FREE -> cursorPosition.coerceIn(0, text.length) // 自由模式：使用手势确定的位置
    }
    
    // 当光标位置或文本变化时，滚动到光标位置
    LaunchedEffect(actualCursorPosition, text) {
        // Uses the layout from the most recent onTextLayout, which is null before the first
        // layout, so no scroll happens until a later change of the keys.
        textLayoutResult?.let { layoutResult ->
            if (text.isNotEmpty() && actualCursorPosition > 0) {
                try {
                    // Measures the line of the character just before the cursor, e.g. text "12345"
                    // with cursor 5 gives index 4; the clamp keeps the index inside the text.
                    val cursorCharIndex = (actualCursorPosition - 1).coerceIn(0, text.length - 1)
                    val cursorLineIndex = layoutResult.getLineForOffset(cursorCharIndex)
                    val cursorLineTop = layoutResult.getLineTop(cursorLineIndex)
                    val cursorLineBottom = layoutResult.getLineBottom(cursorLineIndex)
                    
                    // The scroll runs in the remembered composition scope rather than the effect's
                    // own coroutine, so a restart of the effect does not cancel an animation
                    // already in flight.
                    coroutineScope.launch {
                        // 简化处理：总是滚动到光标位置
                        scrollState.animateScrollTo(cursorLineTop.toInt())
                    }
                } catch (_: Exception) {
                    // 处理边界情况
                }
            }
        }
    }
    
    Box(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        contentAlignment = when (alignment) {
            // Maps the horizontal alignment onto a top-anchored box alignment; any other
            // horizontal value falls back to TopStart.
            Alignment.Start -> Alignment.TopStart
            Alignment.CenterHorizontally -> Alignment.TopCenter
            Alignment.End -> Alignment.TopEnd
            else -> Alignment.TopStart
        }
    ) {
        BasicText(
            text = text,
            modifier = Modifier
                .wrapContentSize()
                // 自由模式下支持点击设置光标位置
                .then(
                    if (cursorMode == CursorMode.FREE && text.isNotEmpty()) {
                        // Keyed on text, so the gesture detector restarts whenever the text
                        // changes and clamps against the current length.
                        Modifier.pointerInput(text) {
                            detectTapGestures { offset ->
                                textLayoutResult?.let { layoutResult ->
                                    val clickedOffset = layoutResult.getOffsetForPosition(offset)
                                    // The new position is only reported; the cursor moves only
                                    // when the caller passes it back in as cursorPosition.
                                    val newPosition = clickedOffset.coerceIn(0, text.length)
                                    onCursorPositionChange?.invoke(newPosition)
                                }
                            }
                        }
                    } else {
                        Modifier
                    }
                )
                .drawWithContent {
                    // Text is drawn first so that the cursor paints on top of the glyphs.
                    drawContent()
                    
                    // 在光标位置绘制光标
                    textLayoutResult?.let { layoutResult ->
                        val cursorOffset = try {
                            // With no glyph to measure, the height comes from the font size, e.g.
                            // 24 sp at density 2 is 48 px, times 1.2 gives 57.6, plus 30 gives
                            // 87.6.
                            if (text.isEmpty()) {
                                // 空文本时光标在开始位置
                                Pair(Offset(0f, 30f), textStyle.fontSize.toPx() * 1.2f + 30)
                            } else {
                                // 确保光标位置在有效范围内
                                val safeCursorPosition = actualCursorPosition.coerceIn(0, text.length)
                                // No character sits at index length, so the right edge of the last
                                // character's box is used, e.g. "12" with cursor 2 reads the box
                                // of index 1.
                                if (safeCursorPosition >= text.length) {
                                    // 光标在末尾
                                    val lastCharIndex = text.length - 1
                                    val offset = layoutResult.getBoundingBox(lastCharIndex)
                                    val lineIndex = layoutResult.getLineForOffset(lastCharIndex)
                                    val lineHeight = layoutResult.getLineBottom(lineIndex) - layoutResult.getLineTop(lineIndex)
                                    // Both y and height get 30 added here, and the draw call
                                    // subtracts 30 from the height, so the drawn bar is exactly
                                    // one line tall and starts 30 px below the line top.
                                    Pair(Offset(offset.right, offset.top + 30f), lineHeight + 30)
                                } else {
                                    // 光标在指定位置
                                    val offset = layoutResult.getBoundingBox(safeCursorPosition)
                                    val lineIndex = layoutResult.getLineForOffset(safeCursorPosition)
                                    val lineHeight = layoutResult.getLineBottom(lineIndex) - layoutResult.getLineTop(lineIndex)
                                    // For a mid-text position, the cursor sits on the left edge of
                                    // the character that follows it.
                                    Pair(Offset(offset.left, offset.top + 30f), lineHeight + 30)
                                }
                            }
                        } catch (e: Exception) {
                            // 处理边界情况：使用文本大小的1.2倍
                            Pair(Offset(0f, 30f), textStyle.fontSize.toPx() * 1.2f + 30)
                        }
                        
                        // 绘制光标
                        val (cursorPos, cursorHeight) = cursorOffset
                        // Every computed x, including the empty-text fallback, is shifted 9 px to
                        // the right before drawing.
                        val offsetX = 9
                        // The bar is cursorWidth wide, and its colour takes the animated alpha so
                        // that it blinks.
                        drawRoundRect(
                            color = cursorColor.copy(alpha = cursorAlpha),
                            topLeft = Offset(cursorPos.x + offsetX, cursorPos.y),
                            size = Size(cursorWidth.toPx(), cursorHeight-30),
                            cornerRadius = CornerRadius(4.dp.toPx())
                        )
                    }
                },
            style = textStyle,
            onTextLayout = { textLayoutResult = it }
        )
    }
}


/**
 * 演示自定义键盘输入框使用示例
 */
@Composable
fun CustomKeyboardInputDemo() {
    // The text is held as a MutableState read through value, while the other three states use
    // property delegation.
    val text = remember { mutableStateOf("") }
    var cursorPosition by remember { mutableStateOf(0) }
    var cursorMode by remember { mutableStateOf(CursorMode.FIXED) }
    var alignment by remember { mutableStateOf(Alignment.Start) }
    
    // Cycles the alignment Start, then CenterHorizontally, then End, then back to Start.
    fun cycleAlignment() {
        alignment = when (alignment) {
            Alignment.Start -> Alignment.CenterHorizontally
            Alignment.CenterHorizontally -> Alignment.End
            else -> Alignment.Start
        }
    }
    
    // 处理按键点击
    fun handleKeyClick(char: String) {
        // Only "DEL" and "CLEAR" are special; every other key string is inserted verbatim.
        when (char) {
            "DEL" -> {
                // In FIXED mode the edit always hits the end, e.g. "12" becomes "1" with cursor 1;
                // cursorPosition is still updated, so switching to FREE starts the cursor at the
                // end.
                val lastIndex = if (cursorMode == CursorMode.FIXED) text.value.length else cursorPosition
                val (newText, newCursor) = text.value.deleteCharBefore(lastIndex)
                text.value = newText
                cursorPosition = newCursor
            }
            "CLEAR" -> {
                text.value = ""
                // Resetting the cursor to 0 keeps it inside the now-empty text.
                cursorPosition = 0
            }
            else -> {
                // For example, "13" with cursor 1 and key "2" becomes "123" with cursor 2.
                val charIndex = if (cursorMode == CursorMode.FIXED) text.value.length else cursorPosition
                val (newText, newCursor) = text.value.insertChar(char, charIndex)
                text.value = newText
                cursorPosition = newCursor
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Toggling the mode keeps the stored cursorPosition, which CustomKeyboardInput clamps
            // before use.
            Button(onClick = {
                cursorMode = if (cursorMode == CursorMode.FIXED) CursorMode.FREE else CursorMode.FIXED
            }) {
                Text("模式: ${if (cursorMode == CursorMode.FIXED) "固定" else "自由"}")
            }
            Button(onClick = { cycleAlignment() }) {
                // The label shows the chosen alignment as left, centre or right, matching the
                // three values that cycleAlignment produces.
                Text("对齐: ${ if (alignment == Alignment.Start) "左" else if (alignment == Alignment.CenterHorizontally) "中" else "右"}")
            }
        }
        
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // The fixed 200 dp height bounds the input area that CustomKeyboardInput fills.
        Card(modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)) {
            // The demo owns the text and cursor state and feeds them back in, so a tap reported
            // through onCursorPositionChange shows up on the next recomposition.
            CustomKeyboardInput(
                text = text.value,
                onTextChange = { newText -> text.value = newText },
                cursorMode = cursorMode,
                alignment = alignment,
                cursorPosition = cursorPosition,
                onCursorPositionChange = { newPosition -> cursorPosition = newPosition },
                modifier = Modifier.fillMaxSize()
            )
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 自定义键盘
        CustomKeyboard(onKeyClick = { char ->
            handleKeyClick(char)
        })
    }
}

/**
 * 自定义数字键盘组件
 */
@Composable
fun CustomKeyboard(
    onKeyClick: (String) -> Unit
) {
    // 键盘按键布局
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("DEL", "0", "CLEAR")
    )
    
    // Lays out four rows of three keys with 8 dp gaps in both directions.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        keys.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A weight of 1f gives the three buttons in each row equal widths, and each click
                // passes the key label string to onKeyClick.
                row.forEach { key ->
                    Button(
                        onClick = { onKeyClick(key) },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(key)
                    }
                }
            }
        }
    }
}

/**
 * 光标模式枚举
 */
enum class CursorMode {
    /**
     * FIXED pins the cursor to the end of the text, and FREE lets taps and the stored position
     * move it.
     */
    FIXED,    // 光标固定在文本末尾
    FREE      // 光标可以自由移动
}

/**
 * 字符串扩展函数：删除光标前的字符
 */
fun String.deleteCharBefore(cursorPosition: Int): Pair<String, Int> {
    // At position 0 there is nothing before the cursor, so the text and cursor come back
    // unchanged; otherwise, e.g. "abc" at 2 gives "ac" with cursor 1. The position must lie within
    // 0..length, or substring throws.
    return if (cursorPosition == 0) {
        Pair(this, 0)
    } else {
        val before = substring(0, cursorPosition - 1)
        val after = substring(cursorPosition)
        Pair(before + after, cursorPosition - 1)
    }
}

/**
 * 字符串扩展函数：在指定位置插入字符
 */
fun String.insertChar(char: String, cursorPosition: Int): Pair<String, Int> {
    // The cursor advances by the full length of the inserted string, e.g. "ab" at 1 with "xy"
    // gives "axyb" and cursor 3. The position must lie within 0..length, or substring throws.
    val before = substring(0, cursorPosition)
    val after = substring(cursorPosition)
    return Pair(before + char + after, cursorPosition + char.length)
}
