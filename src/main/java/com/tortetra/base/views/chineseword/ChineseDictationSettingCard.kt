/*
 * Draws a rounded settings card with a title and three radio-style rows for choosing a dictation
 * mode. The caller owns the selection: tapping a row only reports that row's mode through
 * onModeSelected, and the checked icon follows whatever selectedMode is passed back in. Only the
 * mode 2 row gets extra treatment: an optional fading backdrop drawn behind it, a separately
 * clickable trailing text, and extra character colouring in its label. highlightLabel builds each
 * row label, colouring the part between full-width parentheses.
 */
package com.tortetra.base.views.chineseword

import Res.R

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.base.views.LabelItemView
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.cardBackground
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.highlightTextColor
import com.tortetra.ui.theme.textColor

/**
 * A highlightAlpha of 0f, the default, draws no backdrop at all; larger values make the mode 2
 * backdrop more opaque.
 */
@Composable
fun ChineseDictationSettingCard(
    selectedMode: Int,
    onModeSelected: (Int) -> Unit,
    onCustomWordsClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = cardBackground(),
    highlightAlpha: Float = 0f,
) {
    // Rows are drawn in the order 2, 1, 3, so the first number is the value sent to
    // onModeSelected, not the row's position; the first row on screen is mode 2.
    val options = listOf(
        2 to R.string.w5,
        1 to R.string.v5,
        3 to R.string.x5
    )
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LabelItemView(getString2(R.string.u5), Modifier.padding(top = 20.dp))

        // The first row gets 15dp of top padding and later rows 12dp, so the gap below the title
        // differs from the gap between rows.
        options.forEachIndexed { index, (mode, labelRes) ->
            Row(
                modifier = Modifier
                    .padding(top = if (index == 0) 15.dp else 12.dp)
                    .fillMaxWidth()
                    .drawBehind {
                        // Runs before the row's content is drawn; the condition draws nothing for
                        // modes 1 and 3.
                        if (mode == 2 && highlightAlpha > 0f) {
                            // The backdrop extends 10dp past each side of the row and 5dp above
                            // and below. For a 300 by 40 px row at 1 px per dp, it is 320 by 50 px
                            // starting at (-10, -5), spilling into the card's 20dp side padding.
                            val inflateHorizontal = 10.dp.toPx()
                            val inflateVertical = 5.dp.toPx()
                            drawRoundRect(
                                color = Color(0xFFFFF9E4).copy(alpha = highlightAlpha),
                                topLeft = Offset(-inflateHorizontal, -inflateVertical),
                                size = Size(
                                    width = size.width + inflateHorizontal * 2,
                                    height = size.height + inflateVertical * 2
                                ),
                                cornerRadius = CornerRadius(4.dp.toPx())
                            )
                        }
                    }
                    .clickableNoRippleNoDelay {
                        // Called even when this mode is already selected.
                        onModeSelected(mode)
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When selectedMode matches none of 1, 2 or 3, every row shows the unchecked
                // image.
                Image(
                    painter = painterResource(
                        if (selectedMode == mode) R.mipmap.o0 else R.mipmap.p0
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                val labelText = getString2(labelRes)
                val label = highlightLabel(labelText, mode == 2)
                val labelTextStyle = customTextStyle(
                    color = textColor(),
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )
                // A weight with fill = false lets a long label shrink and wrap, so the mode 2
                // trailing text stays in the row, while a short label keeps its natural width.
                Text(
                    text = label,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f, fill = false),
                    style = labelTextStyle
                )
                if (mode == 2) {
                    val customWordStyle = customTextStyle(
                        color = Color(0xFF9991F2),
                        fontSize = 14.sp,
                        lineHeight = 18.sp
                    )
                    // Tapping this text runs onCustomWordsClick through its own click modifier,
                    // inside the row's clickable area.
                    Text(
                        text = getString2(R.string.t5),
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .clickableNoRipple { onCustomWordsClick() },
                        style = customWordStyle
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * The text is appended unchanged; spans are added only when a full-width '（' is followed later by
 * '）'. Example: with '（' at index 4 and '）' at index 9, addStyle covers 4 until 10, because its
 * end index is exclusive, so both marks are coloured.
 */
private fun highlightLabel(label: String, highlightCustomWord: Boolean): AnnotatedString {
    return buildAnnotatedString {
        append(label)
        val highlightStart = label.indexOf('（')
        // If '（' is missing, highlightStart is -1 and this search starts at 0, but the check below
        // rejects that case.
        val highlightEnd = label.indexOf('）', highlightStart + 1)
        if (highlightStart >= 0 && highlightEnd > highlightStart) {
            addStyle(
                SpanStyle(color = highlightTextColor()),
                highlightStart,
                highlightEnd + 1
            )
            // Only for the mode 2 label: each '春' strictly between the parentheses gets a second
            // span, added after the first, over the same characters.
            if (highlightCustomWord) {
                for (i in highlightStart + 1 until highlightEnd) {
                    if (label[i] == '春') {
                        addStyle(
                            SpanStyle(color = Color(0xFFF27474)),
                            i,
                            i + 1
                        )
                    }
                }
            }
        }
    }
}
