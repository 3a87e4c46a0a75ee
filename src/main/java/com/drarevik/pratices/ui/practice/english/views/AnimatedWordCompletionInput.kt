/*
 * Draws a single word with a gap that shows either what the user typed or, when showAnswer is set,
 * the correct answer. The fixed part of the word is split around the gap according to
 * missingPosition. The gap is a Box whose width grows or shrinks smoothly toward a target computed
 * from the measured width of the text inside it, with an underline drawn along its bottom edge.
 * Reading userInput.value here means the component recomposes as the user types, and that
 * re-measures the text and restarts the width animation.
 */
package com.drarevik.pratices.ui.practice.english.views

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity

import com.tortetra.ui.theme.customTextStyle

@Composable
fun AnimatedWordCompletionInput(
    incompleteWord: String,
    missingPosition: MissingPosition,
    userInput: MutableState<String>,
    correctAnswer: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 24,
    textColor: Color = Color.Unspecified,
    partColor: Color = MaterialTheme.colorScheme.primary,
    underlineColor: Color = Color.Transparent,
    underlineWidth: Dp = 2.dp,
    underlineSpacing: Dp = 8.dp,
    showAnswer: Boolean = false
) {
    val textStyle = customTextStyle(
        color = textColor ,
        fontSize = fontSize.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.5.sp
    )
    val correctTextStyle = textStyle.copy(
        color = Color(0xFF4CAF50),
        fontWeight = FontWeight.Normal
    )
    val inputTextStyle = textStyle.copy(
        color = partColor,
        fontWeight = FontWeight.Normal
    )
    // Showing the answer takes priority over what the user typed, so if the user typed "ca" while
    // showAnswer is true, the gap shows correctAnswer instead.
    val targetText = when {
        showAnswer -> correctAnswer
        userInput.value.isNotEmpty() -> userInput.value
        else -> ""
    }
    val targetStyle = when {
        showAnswer -> correctTextStyle
        else -> inputTextStyle
    }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Widths are in pixels and are remembered per text and style, so the text is measured again
    // only when those keys change.
    val correctTextWidth = remember(correctAnswer, textStyle) {
        textMeasurer.measure(correctAnswer, textStyle).size.width
    }
    // An empty gap skips measuring and reports zero width.
    val inputTextWidth = remember(targetText, targetStyle) {
        if (targetText.isEmpty()) 0 else textMeasurer.measure(targetText, targetStyle).size.width
    }
    // An empty gap is sized to the full correct answer plus the full spacing, so the blank hints
    // at the answer's length, while a filled gap uses the shown text plus half the spacing; at
    // density 2 with 8dp spacing, a 100px answer gives (100+16)/2 = 58dp and a 60px input gives
    // (60+8)/2 = 34dp.
    val targetUnderlineWidth = when {
        targetText.isEmpty() -> with(density) { (correctTextWidth + underlineSpacing.toPx()).toDp() }
        else -> with(density) { (inputTextWidth + underlineSpacing.toPx() * 0.5f).toDp() }
    }
    // Whenever the target width changes, the width eases toward it over 300 ms instead of jumping.
    val animatedUnderlineWidth by animateDpAsState(
        targetValue = targetUnderlineWidth,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "underlineWidth"
    )
    val (prefix, suffix) = when (missingPosition) {
        is MissingPosition.Start -> {
            "" to incompleteWord
        }

        is MissingPosition.End -> {
            incompleteWord to ""
        }

        is MissingPosition.Middle -> {
            // The split index is clamped to 0..length so substring cannot throw; for "apple" with
            // splitIndex 9 the prefix is "apple" and the suffix is empty.
            incompleteWord.substring(0, missingPosition.splitIndex.coerceIn(0, incompleteWord.length)) to
                    incompleteWord.substring(missingPosition.splitIndex.coerceIn(0, incompleteWord.length))
        }
    }
    Row(
        modifier = modifier
            .wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (prefix.isNotEmpty()) {
            Text(
                text = prefix,
                modifier = Modifier.alignByBaseline(),
                style = textStyle,
            )
        }
        // Baseline alignment keeps the gap text level with the prefix and suffix even though the
        // Box has its own centered content.
        Box(
            modifier = Modifier
                .width(width = animatedUnderlineWidth)
                .wrapContentHeight()
                .alignByBaseline()
                .drawBehind {
                    // 在底部绘制下划线
                    val underlineY = size.height - underlineWidth.toPx() / 2 - 10
                    // The y position sits half a stroke above the bottom edge and then a further
                    // 10 px higher, so the whole stroke stays inside the Box.
                    drawLine(
                        color = underlineColor,
                        start = Offset(0f, underlineY),
                        end = Offset(size.width, underlineY),
                        strokeWidth = underlineWidth.toPx()
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // The placeholder keeps the Box the same height as filled text, so the row does not
            // shift when the first character is typed.
            if (targetText.isNotEmpty()) {
                Text(
                    text = targetText,
                    softWrap = false,
                    maxLines = 1,
                    style = targetStyle,
                )
            } else {
                // 无内容时用占位字符保持高度
                Text(
                    text = "W",
                    softWrap = false,
                    maxLines = 1,
                    style = textStyle.copy(color = Color.White),
                )
            }
        }
        if (suffix.isNotEmpty()) {
            Text(
                text = suffix,
                modifier = Modifier.alignByBaseline(),
                style = textStyle,
            )
        }
    }
}
