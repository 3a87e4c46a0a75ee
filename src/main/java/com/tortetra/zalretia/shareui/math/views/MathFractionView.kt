/*
 * Renders a string like "3/4" as a stacked fraction: the numerator, a horizontal bar and the
 * denominator, centered in a column. The text is split into its two parts, and each part gets its
 * own text style. Both parts are measured with a text measurer, and the bar is sized from the
 * wider one.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle

/**
 * Универсальный компонент для отображения дробей (одна на другой).
 *
 * Автоматически подстраивает ширину черты под текст.
 */
@Composable
fun MathFractionView(
    modifier: Modifier = Modifier,
    /**
     * Строка с дробью вида «числитель/знаменатель»
     */
    text: String,
    fontSize: TextUnit = 40.sp,
    color: Color = Color(0xFF4C4C4C),
    fontWeight: FontWeight? = FontWeight.Normal,
    fontFamily: FontFamily? = null,
    /**
     * Цвет для числителя
     */
    numeratorColor: Color = color,
    /**
     * Цвет для знаменателя
     */
    denominatorColor: Color = color,
    // Настройки стиля
    lineColor: Color = Color(0xFF4C4C4C),
    height: Dp = 1.dp,
    minWidth: Dp = 70.dp,
    // Отступы
    horizontalPadding: Dp = 4.dp,
    textPadding: Dp = 5.dp
) {
    // Splits only at the first "/", because the limit is 2. So "1/2/3" gives the numerator "1" and
    // the denominator "2/3", while text with no slash gives a single element.
    val fractionSplit = remember(text) { text.split(FRACTION_SEPARATOR, limit = PARTS_COUNT_LIMIT) }
    // A missing part becomes an empty string, so "5" shows 5 over the bar with an empty
    // denominator.
    val numerator: String = fractionSplit.getOrElse(0) { "" }
    val denominator: String = fractionSplit.getOrElse(1) { "" }
    val textStyleNum = commonTextStyle(numeratorColor, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily)
    val textStyleDenom = commonTextStyle(denominatorColor, fontSize = fontSize, fontWeight = fontWeight, fontFamily = fontFamily)
    //region Расчет ширины
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each part is measured in pixels and converted to dp, so it can be compared with the padding
    // and minWidth values. The result is cached for the same part and style.
    val measuredNumWidth = remember(numerator, textStyleNum) {
        with(density) {
            textMeasurer.measure(numerator, textStyleNum).size.width.toDp()
        }
    }
    val measuredDenomWidth = remember(denominator, textStyleDenom) {
        with(density) {
            textMeasurer.measure(denominator, textStyleDenom).size.width.toDp()
        }
    }
    // Worked example: widths of 30dp and 50dp give 50dp. Adding textPadding 5dp on both sides
    // gives 60dp. The floor is minWidth 70dp minus twice horizontalPadding 4dp, which is 62dp, so
    // the bar is 62dp wide.
    val maxWidth: Dp = measuredNumWidth.coerceAtLeast(measuredDenomWidth)

    // Черта не короче минимальной ширины компонента без горизонтальных отступов
    val fullWidth: Dp = (maxWidth + textPadding * 2).coerceAtLeast(minWidth - horizontalPadding * 2)
    //endregion

    Column(
        modifier = modifier
            .widthIn(min = minWidth)
            .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // softWrap is off and maxLines is 1, so each part stays on one line. This keeps its
        // rendered width in line with the measured width used for the bar.
        Text(
            text = numerator,
            modifier = Modifier.padding(horizontal = textPadding),
            softWrap = false,
            maxLines = 1,
            style = textStyleNum
        )
        // The bar is a box of the computed width, with `height` as its thickness, filled with
        // lineColor.
        Box(
            modifier = Modifier
                .width(fullWidth)
                .height(height)
                .background(lineColor)
        )
        Text(
            text = denominator,
            modifier = Modifier.padding(horizontal = textPadding),
            softWrap = false,
            maxLines = 1,
            style = textStyleDenom
        )
    }
}

/**
 * Separator between the numerator and the denominator in the input text.
 */
private const val FRACTION_SEPARATOR = "/"
private const val PARTS_COUNT_LIMIT = 2
