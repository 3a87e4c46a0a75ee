/*
 * Bundles fonts and a badge color for styling mistake content, built from a controller's resolved
 * fonts.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

data class HighRateMistakeStyle(
    val resolvedFontFamily: FontFamily? = null,
    val resolvedHanZiFontFamily: FontFamily? = null,
    val mistakeCountBadgeColor: Color = Color(0xFFF8BDC0),
)


/**
 * Copies only the two fonts; the badge color stays at its default.
 */
fun ShareUiHighRateErrAndWeakController.mistakeStyle(): HighRateMistakeStyle {
    return HighRateMistakeStyle(
        resolvedFontFamily = resolvedFontFamily,
        resolvedHanZiFontFamily = resolvedHanZiFontFamily
    )
}
