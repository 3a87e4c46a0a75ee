package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_bg

// One math question row: a white outer card whose corners round at the first and last rows,
// holding a padded inner card with the question content and an optional mistake count badge.
@Composable
fun HighRateMathItemRow(
    style: HighRateMistakeStyle,
    item: HighRateMathQuestionRowDisplayItem,
    isLast: Boolean,
    isFirst: Boolean = false,
    showDivider: Boolean = false,
    showBadge: Boolean = false
) {
    // Only the list ends round their outer corners, so consecutive rows join into one continuous
    // white card.
    val bottomCorner = if (isLast) 16.dp else 0.dp
    val topCorner = if (isFirst) 16.dp else 0.dp
    // Each row adds 10dp above its inner card and nothing below, which leaves 10dp between inner
    // cards; only the last row closes with 16dp at the bottom.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(topStart = topCorner, topEnd = topCorner, bottomEnd = bottomCorner, bottomStart = bottomCorner))
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = if (isLast) 16.dp else 0.dp),
    ) {

        // The last inner card rounds its bottom more, matching the outer card's 16dp corner.
        val radius = if (isLast) 16.dp else 10.dp
        val cardModifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp, bottomEnd = radius, bottomStart = radius))
                .background(color_bg)
        ) {
            Box(modifier = cardModifier) {
                HighRateMathQuestionCardContent(style = style, item = item, showDivider = showDivider)
            }
            // The badge is drawn after the content, outside the padded box, so it overlays the
            // inner card's top-end corner.
            if (showBadge) {
                HighRateMistakeCountBadge(
                    style = style,
                    mistakeCount = item.mistakeCount,
                    modifier = Modifier.align(Alignment.TopEnd)
                )
            }
        }
    }
}

/**
 * A single table cell that is at least 35dp tall before padding.
 */
@Composable
private fun HighRateMathKnowledgeTableCell(
    controller: ShareUiHighRateErrAndWeakController,
    text: String,
    modifier: Modifier,
    textAlign: TextAlign,
    horizontalPadding: Dp,
    fontWeight: FontWeight?,
) {
    // The box alignment mirrors textAlign so a short line sits on the same side as its wrapped
    // text; any other alignment value centers.
    val contentAlignment = when (textAlign) {
        TextAlign.Start -> Alignment.CenterStart
        TextAlign.End -> Alignment.CenterEnd
        else -> Alignment.Center
    }
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 35.dp)
            .padding(horizontal = horizontalPadding, vertical = 8.dp),
        contentAlignment = contentAlignment
    ) {
        Text(
            text = text,
            style = highRateTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = color_111,
                lineHeight = 17.sp,
                fontWeight = fontWeight,
            ),
            textAlign = textAlign
        )
    }
}

@Composable
private fun HighRateMathKnowledgeTableRow(
    controller: ShareUiHighRateErrAndWeakController,
    background: Color,
    dividerColor: Color,
    isHeader: Boolean,
    firstText:  String,
    secondText:  String,
    thirdText: String
) {
    val fontWeight = if (isHeader) FontWeight.Bold else null
    // Intrinsic min height makes the row as tall as its tallest cell, so the fillMaxHeight cells
    // and dividers stretch to match instead of having no bounded height.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The first column takes the width left after the fixed 68dp and 62dp columns and the two
        // 1dp dividers.
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = firstText,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            textAlign = if (isHeader) TextAlign.Center else TextAlign.Start,
            horizontalPadding = if (isHeader) 8.dp else 14.dp,
            fontWeight = fontWeight
        )
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 1.dp,
            color = dividerColor
        )
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = secondText,
            modifier = Modifier
                .width(68.dp)
                .fillMaxHeight(),
            textAlign = TextAlign.Center,
            horizontalPadding = 8.dp,
            fontWeight = fontWeight
        )
        VerticalDivider(
            modifier = Modifier.fillMaxHeight(),
            thickness = 1.dp,
            color = dividerColor
        )
        HighRateMathKnowledgeTableCell(
            controller = controller,
            text = thirdText,
            modifier = Modifier
                .width(62.dp)
                .fillMaxHeight(),
            textAlign = TextAlign.Center,
            horizontalPadding = 8.dp,
            fontWeight = fontWeight
        )
    }
}
