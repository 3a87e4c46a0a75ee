/*
 * Draws a fraction as a column holding a numerator slot, a thin divider bar and a denominator
 * slot, where each slot is either plain text or a bordered box that can be tapped.
 * MathFractionInputView measures both strings and works out one shared width, then passes it to
 * both slots and the divider so their edges line up. The view keeps no state of its own. The
 * strings and the selected field come in as parameters, and a tap only reports a FractionField
 * through onSelectedKeyboardChange, so the caller must feed the new selection back in.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle

/**
 * Draws one slot in one of two forms: bare padded text when it is not editable, or a fixed-width
 * rounded box whose border colour shows whether it is selected.
 */
@Composable
private fun FractionInputSlot(
    value: String,
    style: TextStyle,
    editable: Boolean,
    selected: Boolean,
    minWidth: Dp,
    selectedColor: Color,
    borderColor: Color,
    borderWidth: Dp,
    cornerRadius: Dp,
    onClick: () -> Unit,
) {
    // The read-only form returns early, so it ignores minWidth, selected, the border settings and
    // onClick. Its width is the text width plus 10 dp of padding.
    if (!editable) {
        Text(
            text = value,
            modifier = Modifier.padding(horizontal = 5.dp),
            softWrap = false,
            maxLines = 1,
            style = style,
        )
        return
    }

    // The border and the clip share one shape, so the content is cut along the same rounded
    // corners that the border draws.
    val shape = RoundedCornerShape(cornerRadius)
    // The width modifier sets minWidth as the exact width, not a lower bound. The caller sizes it
    // large enough to fit the text.
    Box(
        modifier = Modifier
            .width(minWidth)
            .border(
                width = borderWidth,
                color = if (selected) selectedColor else borderColor,
                shape = shape,
            )
            .clip(shape)
            .clickableNoRipple { onClick() }
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A non-breaking space keeps the empty slot at full text height
        Text(
            text = value.ifEmpty { "\u00A0" },
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}

@Composable
fun MathFractionInputView(
    modifier: Modifier = Modifier,
    numerator: String,
    denominator: String,
    showInputBox: Boolean = true,
    inputBoxDenominator: Boolean = true,
    onNumeratorChange: (String) -> Unit = {},
    onDenominatorChange: (String) -> Unit = {},
    selectedKeyboard: FractionField? = null,
    onSelectedKeyboardChange: (FractionField?) -> Unit = {},

    /**
     * Text -------------------
     */
    fontSize: TextUnit = 40.sp,
    textColor: Color = Color(0xFF4C4C4C),
    fontWeight: FontWeight? = FontWeight.Normal,
    fontFamily: FontFamily? = null,
    dividerColor: Color = Color(0xFFE0E4ED),

    numeratorColor: Color = textColor,
    denominatorColor: Color = textColor,

    dividerHeight: Dp = 1.dp,

    /**
     * Input box -------------------
     */
    inputBoxSize: Dp = 70.dp,

    inputBoxSelectBorderColor: Color = Color(0xFF9087F2),
    inputBoxBorderColor: Color = Color(0xFFE5E5E5),
    inputBoxNumeratorSelectBorderColor: Color = inputBoxSelectBorderColor,
    inputBoxNumeratorBorderColor: Color = inputBoxBorderColor,
    inputBoxDenominatorSelectBorderColor: Color = inputBoxSelectBorderColor,
    inputBoxDenominatorBorderColor: Color = inputBoxBorderColor,

    borderWidth: Dp = 2.dp,
    inputBoxCornerRadius: Dp = 8.dp,
) {
    // The two styles differ only in colour, so equal strings measure to equal widths.
    val numeratorStyle = commonTextStyle(
        color = numeratorColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
    )
    val denominatorStyle = commonTextStyle(
        color = denominatorColor,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
    )

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // The measurement is remembered per text and style pair, and the pixel width is turned into dp
    // through the current density. An empty string skips measuring and counts as 0 dp.
    val numWidth = remember(numerator, numeratorStyle) {
        if (numerator.isEmpty()) 0.dp else with(density) {
            textMeasurer.measure(numerator, numeratorStyle).size.width.toDp()
        }
    }
    val denWidth = remember(denominator, denominatorStyle) {
        if (denominator.isEmpty()) 0.dp else with(density) {
            textMeasurer.measure(denominator, denominatorStyle).size.width.toDp()
        }
    }
    // Text width plus slot padding, plus the border on both sides when the box is shown
    val numSlotWidth = numWidth + 10.dp + if (showInputBox) 2 * borderWidth else 0.dp
    // Worked example with borderWidth 2 dp: a numerator that measures 44 dp in a shown box gives
    // 44 + 10 + 4 = 58 dp. A denominator that measures 22 dp gives 36 dp. The shared width is then
    // max(58, 36, 70 - 8) = 62 dp.
    val denSlotWidth = denWidth + 10.dp + if (inputBoxDenominator) 2 * borderWidth else 0.dp
    // The floor of inputBoxSize - 8 dp matches the Column below. There, widthIn(min =
    // inputBoxSize) comes before 4 dp of padding on each side, which leaves at least inputBoxSize
    // - 8 dp for content. Short fractions therefore still fill the minimum size.
    val width = numSlotWidth.coerceAtLeast(denSlotWidth).coerceAtLeast(inputBoxSize - 8.dp)

    Column(
        modifier = modifier
            .widthIn(min = inputBoxSize)
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A tap always reports NUMERATOR, even when that field is already selected. Nothing in
        // this view sends null.
        FractionInputSlot(
            value = numerator,
            style = numeratorStyle,
            editable = showInputBox,
            selected = selectedKeyboard == FractionField.NUMERATOR,
            minWidth = width,
            selectedColor = inputBoxNumeratorSelectBorderColor,
            borderColor = inputBoxNumeratorBorderColor,
            borderWidth = borderWidth,
            cornerRadius = inputBoxCornerRadius,
            onClick = { onSelectedKeyboardChange(FractionField.NUMERATOR) },
        )
        // The padding comes before height, so the 4 dp above and below lies outside the bar. Only
        // the dividerHeight strip is painted with dividerColor.
        Box(
            modifier = Modifier
                .padding(vertical = 4.dp)
                .width(width)
                .height(dividerHeight)
                .background(dividerColor),
        )
        // Whether the denominator can be edited depends only on inputBoxDenominator, apart from
        // showInputBox. So one slot can be a box while the other stays plain text.
        FractionInputSlot(
            value = denominator,
            style = denominatorStyle,
            editable = inputBoxDenominator,
            selected = selectedKeyboard == FractionField.DENOMINATOR,
            minWidth = width,
            selectedColor = inputBoxDenominatorSelectBorderColor,
            borderColor = inputBoxDenominatorBorderColor,
            borderWidth = borderWidth,
            cornerRadius = inputBoxCornerRadius,
            onClick = { onSelectedKeyboardChange(FractionField.DENOMINATOR) },
        )
    }
}
