/*
 * Bundles a math question's text, expected answers, placeholder, length limit and text and
 * fraction styling into one immutable value. Only `question` has no default, so `copy()` can
 * change single settings. Edits are reported through `onInputChange` with an answer index and the
 * new value. Its default ignores both arguments, so a caller must supply its own to receive input.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.style.ShareUiFontFamily

data class MathQuestionViewConfig(
    val questionId: String = "",
    val question: String,
    val placeholder: String = "?",
    val answers: List<String> = emptyList(),
    val fontSize: TextUnit = 40.sp,
    val color: Color = Color(0xFF333333),
    val fontWeight: FontWeight = FontWeight.Normal,
    val fontFamily: FontFamily? = null,
    val shareUiFontFamily: ShareUiFontFamily? = null,
    val fractionColor: Color = Color(0xFF4C4C4C),
    val fractionFontWeight: FontWeight = FontWeight.Medium,
    val tokenSpacing: Dp = 8.dp,
    val maxInputLength: Int = 20,
    val onInputChange: (answerIndex: Int, newValue: String) -> Unit = { _, _ -> }
)
