package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_bg

@Composable
private fun HighRateWeakGroupContent(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle
) {
    // There is no else branch, so every group type is listed here; several share the flow-chip
    // layout.
    when (group.type) {
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin -> HighRateWeakGridGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry -> HighRateWeakPoetryGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical -> HighRateWeakFlowChipGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord -> HighRateEnglishWordGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation -> HighRateEnglishWordGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar -> HighRateWeakGridGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic -> HighRateWeakChineseBasicGroup(group, style)
        ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak -> HighRateWeakFlowChipGroup(group, style)
    }
}

@Composable
private fun HighRateWeakPoetryGroup(
    group: ShareUiHighRateErrAndWeakDisplayGroup,
    style: HighRateMistakeStyle
) {
    // Only chip items are drawn and any other item kind in the group is dropped; with no chips
    // nothing is emitted, not even the top padding.
    val chips = group.items.filterIsInstance<HighRateWeakChipDisplayItem>()
    if (chips.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        chips.forEach { item ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .background(color_bg)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item.content,
                    style = highRateTextStyle(style, 12.sp, Color.Unspecified, 17.sp)
                )
            }
        }
    }
}

@Composable
private fun SelectedTabIndicator() {
    Canvas(
        modifier = Modifier.size(8.dp)
    ) {
        // Downward-pointing triangle spanning the canvas
        val path = Path().apply {
            // The top edge spans the full width and the apex sits at the bottom centre; at 16 px
            // the points are (0,0), (16,0) and (8,16).
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width / 2f, size.height)
            close()
        }
        drawPath(path, Color(0xFF8379EE))
    }
}

@Composable
private fun highRateTextStyle(
    controller: ShareUiHighRateErrAndWeakController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    useDefaultFontFamily: Boolean = false
): TextStyle {
    // The weight stays null unless given, leaving it to commonTextStyle, and the line height stays
    // unspecified unless given.
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = if (useDefaultFontFamily) FontFamily.Default else controller.resolvedFontFamily
    )
}

@Composable
private fun highRateTextStyle(
    style: HighRateMistakeStyle,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    weight: FontWeight? = null,
    useDefaultFontFamily: Boolean = false
): TextStyle {
    // Same as the controller overload except the family comes from the style; useDefaultFontFamily
    // overrides either source with FontFamily.Default.
    return commonTextStyle(
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        fontWeight = weight,
        fontFamily = if (useDefaultFontFamily) FontFamily.Default else style.resolvedFontFamily
    )
}
