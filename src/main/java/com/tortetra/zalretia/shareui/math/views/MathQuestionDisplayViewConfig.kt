/*
 * Bundles a question string with answer strings, placeholder text, colours, font settings and
 * Dp/sp sizes into one immutable data-class value.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.style.ShareUiFontFamily

/**
 * Only question is required, and every other property has a default, so callers can pass just the
 * question text and change single settings with named arguments or the generated copy(). The
 * generated equals and hashCode compare all seventeen properties.
 */
data class MathQuestionDisplayViewConfig(
    val question: String,
    val placeholder: String = "?",
    val answers: List<String> = emptyList(),
    val fontSize: TextUnit = 17.sp,
    val lineHeight: TextUnit = TextUnit.Unspecified,
    val color: Color = color_111,
    val answerColor: Color = Color(0xFF9087F2),
    val fontWeight: FontWeight = FontWeight.Normal,
    val fontFamily: FontFamily? = null,
    val shareUiFontFamily: ShareUiFontFamily? = null,
    val centerSingleLine: Boolean = true,
    val fractionMinWidth: Dp = 30.dp,
    val tokenSpacing: Dp = 8.dp,
    val tokenHorizontalPadding: Dp = DisplayTokenHorizontalPadding,
    val fractionTextHorizontalPadding: Dp = 5.dp,
    val answerPlaceholder: String? = null,
    val fractionAnswerPlaceholder: String? = null,
)
