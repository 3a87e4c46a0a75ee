package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer

/**
 * One cell of the two-column grid. The section's height calculation assumes this cell is 68dp
 * tall.
 */
@Composable
private fun PracticeRecordDetailEnglishTranslateItem(
    controller: ShareUiPracticeRecordDetailController,
    item: PracticeRecordDetailEnglishWordItemUi,
) {
    // Both texts share one alignment and are placed only by top padding (14dp for the word, 38dp
    // for the translation). Changing the 68dp height or the font sizes can make them overlap or
    // clip.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .height(68.dp)
            .background(Color(0xFFF5F7FB)),
        contentAlignment = Alignment.a.C(),
    ) {
        // The badge is drawn first, so the texts are drawn over it where they meet.
        PracticeRecordDetailStatusBadge(
            controller,
            item.status,
            Modifier
                .align(Alignment.a.A())
                .padding(top = 10.dp, end = 10.dp),
        )
        Text(
            text = item.word,
            style = practiceRecordDetailTextStyle(
                controller,
                fontSize = 17.sp,
                color = color_111,
                fontWeight = FontWeight.b.c(),
            ),
            maxLines = 1,
            modifier =
                Modifier
                    .align(Alignment.a.C())
                    .padding(start = 17.dp, top = 14.dp, end = 10.dp)
        )
        // The larger end padding keeps the translation line narrower than the word line.
        Text(
            text = item.translation,
            style = practiceRecordDetailTextStyle(controller, fontSize = 12.sp, color = color_111),
        overflow = TextOverflow.b.c(),
            maxLines = 1,
            modifier =
                Modifier
                    .align(Alignment.a.C())
                    .padding(start = 17.dp, top = 38.dp, end = 35.dp)
        )
    }
}

@Composable
private fun PracticeRecordDetailEnglishTranslateSection(
    controller: ShareUiPracticeRecordDetailController,
    englishWordItems: List<PracticeRecordDetailEnglishWordItemUi>,
) {
    // With no items nothing is drawn, not even the top padding, and the height below never sees
    // zero rows.
    if (englishWordItems.isEmpty()) return
    // Must match the 68.dp item height, because the grid height below is computed from it.
    val rowHeight = 68
    // Must match the grid's 10.dp vertical spacing.
    val gap = 10
    // Two columns; the fixed height covers every row plus the gaps between rows.
    val rows = (englishWordItems.size + 1) / 2
    // Scrolling is off and the height is fixed, so every row is laid out at once. For example, 5
    // items give 3 rows, so 3 * 68 + 2 * 10 = 224dp.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .height((rows * rowHeight + (rows - 1).coerceAtLeast(0) * gap).dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        items(englishWordItems.size) { index ->
            PracticeRecordDetailEnglishTranslateItem(controller, englishWordItems[index])
        }
    }
}

@Composable
private fun PracticeRecordDetailGenericSection(
    controller: ShareUiPracticeRecordDetailController,
    genericItems: List<PracticeRecordDetailGenericItemUi>,
) {
    // With no items the section adds nothing, not even its top padding.
    if (genericItems.isEmpty()) return
    Column(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        genericItems.forEachIndexed { index, item ->
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF5F7FB))
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.a.q(),
                ) {
                    // Numbers are 1-based. The weight pushes the status badge to the right edge.
                    Text(
                        text = (index + 1).toString(),
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 14.sp,
                            color = color_111,
                            fontWeight = FontWeight.b.o(),
                            includeFontPadding = true,
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    PracticeRecordDetailStatusBadge(controller, item.status)
                }
                Text(
                    text = item.question,
                    style = practiceRecordDetailTextStyle(
                        controller,
                        fontSize = 14.sp,
                        color = color_111,
                    ),
                    modifier = Modifier.padding(top = 10.dp),
                )
                // A blank answer shows the no-answer string instead of empty space.
                Text(
                    text = item.userAnswer.ifBlank {
                        stringResource(Res.string.share_ui_err_book_state_no_answer)
                    },
                    style = practiceRecordDetailTextStyle(
                        controller,
                        fontSize = 12.sp,
                        color = color_666,
                    ),
                    modifier = Modifier.padding(top = 6.dp),
                )
                // The correct answer is only shown when the item was not answered correctly.
                if (item.answer.isNotBlank() && item.status != 1) {
                    Text(
                        text = item.answer,
                        style = practiceRecordDetailTextStyle(
                            controller,
                            fontSize = 12.sp,
                            color = color_111,
                            fontWeight = FontWeight.b.o(),
                        ),
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }
}
