package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.views.ShareUiHanziGridText
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer

private fun LazyGridScope.chineseRadicalItems(
    rows: List<ChineseRadicalDisplayRow>,
    controller: ShareUiErrNotebookController,
) {
    // Each display row becomes one grid item, built with the same rows list and controller.
    items(rows.size, itemContent = chineseRadicalItemContent(rows, controller))
}

@Composable
private fun ChineseStrokeGroup(group: ShareUiErrNotebookDisplayGroup, controller: ShareUiErrNotebookController) {
    FlowRow(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only ChineseSimpleDisplayItem entries are drawn, and other item types in the group are
        // skipped. An empty result leaves the FlowRow with only its top padding.
        group.items.filterIsInstance<ChineseSimpleDisplayItem>().forEach { item ->
            val onClick = remember(controller, item) { { controller.emitStrokeEvent(item) } }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .width(58.dp)
                    .background(Color(0xFFF6F7FB))
                    .clickableNoRipple(onClick),
                contentAlignment = Alignment.Center,
            ) {
                ShareUiHanziGridText(
                    text = item.title,
                    modifier = Modifier.width(Dp(40f)),
                    fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                    color = Color(0xFFC0B5F6),
                    fontWeight = FontWeight.Medium,
                    scale = 1f,
                )
            }
        }
    }
}

@Composable
private fun EnglishGrammarAnswerRow(
    controller: ShareUiErrNotebookController,
    questionLabel: String,
    segments: String,
    errors: List<String>,
    labelBackgroundColor: Color,
    labelTextColor: Color,
    topPadding: Dp = 0.dp,
) {
    // The sentence is split at its blanks; each blank is filled with the matching answer.
    val segmentList = remember(segments) { segments.split("|____|") }
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            modifier = Modifier
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(labelBackgroundColor)
                .padding(horizontal = 5.dp, vertical = 2.dp),
            text = questionLabel,
            style = errNotebookTextStyle(controller, 10.sp, color_111, 12.sp, FontWeight.Bold, true),
        )
        val text = buildAnnotatedString {
            // Answer i-1 goes before segment i, so segment 0 never gets one. For example, "I
            // |____| to |____|." splits into 3 segments: errors[0] precedes "to" and errors[1]
            // precedes ".". If errors is shorter than the blank count, the extra blanks stay
            // empty. Surplus errors are never shown.
            segmentList.forEachIndexed { index, segment ->
                if (index > 0 && index - 1 < errors.size) {
                    withStyle(
                        SpanStyle(
                            color = labelTextColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.Default,
                        ),
                    ) {
                        // A blank or whitespace-only answer is shown as the localized no-answer
                        // text, so the blank never renders as empty space.
                        val errMsg = errors[index - 1].ifBlank {
                            stringResource(Res.string.share_ui_err_book_state_no_answer)
                        }
                        append(errMsg)
                    }
                }
                append(segment)
            }
        }
        Text(
            modifier = Modifier.padding(start = 8.dp),
            text = text,
            style = errNotebookTextStyle(controller, 14.sp, color_111, 20.sp),
        )
    }
}
