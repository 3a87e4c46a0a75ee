package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_bg
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_kid_answer
import zalretia.shareui.generated.resources.share_ui_err_book_right_answer

@Composable
private fun PracticeRecordDetailChinesePinYinSection(
    controller: ShareUiPracticeRecordDetailController,
    items: List<PracticeRecordDetailChinesePinYinItemUi>,
) {
    // An empty list returns before the Column, so the section adds no 20dp top padding and leaves
    // no blank space.
    if (items.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the first right answer and the first kid answer are shown. An empty list becomes ""
        // through orEmpty(), so the label still renders with an empty value.
        items.forEach { item ->
            val rightAnswer = item.answers.firstOrNull().orEmpty()
            val kidAnswer = item.kidAnswers.firstOrNull().orEmpty()
            // The Box lets the status badge sit on top of the text column instead of taking a
            // column of its own.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(color_bg),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier
                        .padding(horizontal = 14.dp, vertical = 15.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The 25dp end padding keeps that strip at the end of the problem text free
                    // for the badge, which is aligned CenterEnd over the card.
                    Text(
                        text = item.problemContent,
                        modifier = Modifier
                            .padding(end = 25.dp),
                        style = controller.practiceRecordDetailTextStyle(
                            fontSize = 14.sp,
                            color = color_111,
                        ),
                    )
                    Row(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = stringResource(
                                Res.string.share_ui_err_book_right_answer,
                                rightAnswer,
                            ),
                            style = controller.practiceRecordDetailTextStyle(
                                fontSize = 12.sp,
                                color = color_666,
                            ),
                        )
                        Text(
                            text = stringResource(
                                Res.string.share_ui_err_book_kid_answer,
                                kidAnswer,
                            ),
                            modifier = Modifier.padding(start = 20.dp),
                            style = controller.practiceRecordDetailTextStyle(
                                fontSize = 12.sp,
                                color = color_666,
                            ),
                        )
                    }
                }
                // The badge is offset by 10dp top and 10dp end from the vertical center of the
                // card's end edge.
                PracticeRecordDetailStatusBadge(
                    controller = controller,
                    status = item.status,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(top = 10.dp, end = 10.dp),
                )
            }
        }
    }
}

@Composable
private fun PracticeRecordDetailChinesePoetrySection(
    controller: ShareUiPracticeRecordDetailController,
    items: List<PracticeRecordDetailChinesePoetryItemUi>,
) {
    // An empty list returns early, so no top padding is left behind.
    if (items.isEmpty()) return
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Outer top padding (10dp) plus each card's own top padding (10dp) puts the first card
        // 20dp below the content above it and later cards 10dp apart. That padding comes before
        // clip and background, so it stays outside the grey card.
        items.forEach { item ->
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .background(Color(0xFFF6F7FB))
                    .padding(start = 14.dp, top = 10.dp, end = 9.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Blank parts are dropped before joining with two spaces. For example,
                    // ("Title", "") gives "Title", and two blanks give "". weight(1f) keeps the
                    // badge pushed to the end.
                    Text(
                        text = listOf(item.title, item.authorLine).filter { it.isNotBlank() }.joinToString("  "),
                        modifier = Modifier.weight(1f),
                        style = controller.practiceRecordDetailTextStyle(
                            fontSize = 12.sp,
                            color = color_111,
                        ),
                    )
                    PracticeRecordDetailStatusBadge(
                        controller = controller,
                        status = item.status,
                    )
                }
                if (item.lines.isNotEmpty()) {
                    // Each entry in lines gets its own line. The Han-zi font is used when it has
                    // been resolved, and the general font otherwise.
                    Text(
                        text = item.lines.joinToString("\n"),
                        modifier = Modifier.padding(top = 6.dp),
                        style = controller.practiceRecordDetailTextStyle(
                            fontSize = 20.sp,
                            color = color_111,
                            weight = FontWeight.Bold,
                            fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
                        ),
                    )
                }
                // The tag chip is drawn only when the tag is not blank.
                if (item.tag.isNotBlank()) {
                    Text(
                        text = item.tag,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0xFFE5E7F1))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        style = controller.practiceRecordDetailTextStyle(
                            fontSize = 10.sp,
                            color = Color(0xFF727794),
                        ),
                    )
                }
            }
        }
    }
}
