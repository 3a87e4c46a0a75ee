@file:JvmName("ErrNoteBookViewKt")

package com.tortetra.zalretia.errnotebook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ui.getColor_111
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_right
import zalretia.shareui.generated.resources.share_ui_wrong

// Composables that draw the English grammar group and the English word group of the
// error notebook.
@Composable
private fun EnglishGrammarGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only grammar section items are drawn. Other item types in the group are ignored.
        val sections = group.items.filterIsInstance<EnglishGrammarSectionDisplayItem>()
        sections.forEach { section ->
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before the background, so the 8dp fill is drawn as a circle.
                Spacer(
                    modifier = Modifier
                        .clip(CircleShape)
                        .size(8.dp)
                        .background(Color(0xFF9991F2)),
                )
                Text(
                    modifier = Modifier.padding(start = 4.dp),
                    text = section.sectionTitle,
                    style = controller.errNotebookTextStyle(
                        fontSize = 12.sp,
                        color = getColor_111(),
                        lineHeight = 17.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            section.rows.forEach { row ->
                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .fillMaxWidth()
                        .background(Color(0xFFF6F7FB))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The kid's wrong answers are shown first, then the correct answers for the
                    // same content.
                    EnglishGrammarAnswerRow(
                        controller = controller,
                        tag = stringResource(Res.string.share_ui_wrong),
                        content = row.content,
                        answers = row.kidAnswers,
                        tagBackground = Color(0x4DFF3838),
                        answerColor = Color(0xFFE9695A),
                    )
                    EnglishGrammarAnswerRow(
                        controller = controller,
                        tag = stringResource(Res.string.share_ui_right),
                        content = row.content,
                        answers = row.answers,
                        tagBackground = Color(0x4D46D830),
                        answerColor = Color(0xFF4EBB3C),
                        marginTop = 10.dp,
                    )
                }
            }
        }
    }
}

@Composable
private fun EnglishWordGroup(
    group: ShareUiErrNotebookDisplayGroup,
    controller: ShareUiErrNotebookController,
) {
    // Only word items are drawn and counted for the height. Items of any other type are skipped.
    val items = group.items.filterIsInstance<EnglishWordDisplayItem>()
    val includesBookTitle =
        group.type == ShareUiErrNotebookDisplayGroupType.EnglishDictation ||
                group.type == ShareUiErrNotebookDisplayGroupType.EnglishWord
    // Groups whose cells include a book title get taller cells.
    val cellHeight = if (includesBookTitle) {
        88
    } else {
        68
    }
    // Rounds up so an odd last item still gets its own row. For example, 3 items give 2 rows.
    val targetRows = (items.size + 1) / 2
    // Two cells per row with 10dp between rows.
    val dynamicHeight = if (targetRows == 0) {
        // With no items the height is 0 instead of the -10 the formula would give.
        0
    } else {
        // The height must match the grid exactly because scrolling is off, so it uses the same
        // 10dp row spacing and the same cellHeight passed to each item. For example, 5 items with
        // book titles give 3 rows: 88 * 3 + 2 * 10 = 284dp.
        cellHeight * targetRows + (targetRows - 1) * 10
    }

    // Scrolling is off, so every row must fit inside the height computed above.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .height(dynamicHeight.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        userScrollEnabled = false,
    ) {
        items(items) { item ->
            EnglishWordItem(
                item = item,
                cellHeight = cellHeight,
                controller = controller,
                includesBookTitle = includesBookTitle,
            )
        }
    }
}
