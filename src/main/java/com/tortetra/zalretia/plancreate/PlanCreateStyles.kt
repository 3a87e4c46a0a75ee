/*
 * Builds the plan-creation text style on top of commonTextStyle, using the controller's resolved
 * font family unless the caller asks for the platform default.
 */
package com.tortetra.zalretia.plancreate

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.tortetra.zalretia.base.styles.commonTextStyle

@Composable
fun planCreateTextStyle(
    controller: ShareUiPlanCreateController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    useDefaultFont: Boolean = false
): TextStyle {
    // A null weight and an unspecified line height are passed through to commonTextStyle
    // unchanged.
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        lineHeight = lineHeight,
        fontFamily = if (useDefaultFont) FontFamily.Default else controller.resolvedFontFamily
    )
}
