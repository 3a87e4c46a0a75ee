/*
 * Draws one question inside a grammar group: an unrounded band in the group's fill color, inset by
 * the same spacing size as the header, wrapping a rounded card. The card stacks the answer text
 * built by the view model, the translation, a thin divider and a tagged explanation. The item must
 * carry a non-null question; each use of it asserts non-null and throws NullPointerException
 * otherwise.
 */
package com.drarevik.pratices.ui.report.englishviews

import Res.R

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.pratices.ui.report.PracticeReportViewModel
import com.drarevik.pratices.ui.report.ReportListItem
import com.tortetra.base.getSpacingSize
import com.tortetra.base.views.TaggedText
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.ColorCardBackground
import com.tortetra.ui.theme.ColorDivider
import com.tortetra.ui.theme.ColorTextPrimary
import com.tortetra.ui.theme.customTextStyle

@Composable
fun drawItemCard(
    item: ReportListItem,
    viewModel: PracticeReportViewModel,
) {
    // The band pads its top and sides by 10 dp but not its bottom, so stacked item bands join with
    // no gap. Only each band's top padding separates the cards.
    Box(
        modifier =
            Modifier
                .padding(start = getSpacingSize(), end = getSpacingSize())
                .fillMaxWidth()
                .background(Color(0xFFF0EFFF))
                .padding(start = 10.dp, top = 10.dp, end = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(ColorCardBackground)
                    .padding(
                        horizontal = 10.dp,
                        vertical = 15.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The styled answer text comes from the view model's buildAnswerText for this
            // question; this is the first non-null assertion on question.
            Text(
                text =
                    viewModel.buildAnswerText(
                        item.question!!,
                    ),
                style =
                    customTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 14.sp,
                    ),
            )
            // A null translation becomes an empty string, but the Text still keeps its 10 dp top
            // padding, so the gap stays.
            Text(
                text = item.question!!.translation ?: "",
                modifier = Modifier.padding(top = 10.dp),
                style =
                    customTextStyle(
                        color = ColorTextPrimary,
                        fontSize = 14.sp,
                    ),
            )
            // A 1 dp full-width line in the divider color, with a 15 dp gap above it, separates
            // the question from its explanation.
            Spacer(
                modifier =
                    Modifier
                        .padding(top = 15.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(ColorDivider),
            )
            // The label comes from a string resource, and a null explanation shows as empty
            // content.
            TaggedText(
                modifier = Modifier.padding(top = 10.dp),
                tag = getString2(R.string.Pa),
                content = (item.question!!.explanation ?: ""),
            )
        }
    }
}
