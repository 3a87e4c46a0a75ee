package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.ui.color_111

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_err_book_state_no_answer
import zalretia.shareui.generated.resources.share_ui_ic_speaker
import zalretia.shareui.generated.resources.share_ui_practice_record_detail_spelling_answer

@Composable
private fun PracticeRecordDetailEnglishSpellingSection(
    controller: ShareUiPracticeRecordDetailController,
    list: List<PracticeRecordDetailEnglishWordItemUi>,
) {
    // An empty list renders nothing, not even the padded Column.
    if (list.isEmpty()) return
    // Status 1 marks a correctly spelled word; those are laid out two per row.
    val wrongItems = list.filter { it.status != 1 }
    val rightItems = list.filter { it.status == 1 }
    Column(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Misspelled words come first, each full width; each group keeps its order from the input
        // list.
        wrongItems.forEach { ui ->
            PracticeRecordDetailEnglishSpellingWrongItem(controller, ui)
        }
        rightItems.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                rowItems.forEach { ui ->
                    PracticeRecordDetailEnglishSpellingRightItem(
                        controller,
                        ui,
                        Modifier.weight(1f),
                    )
                }
                // A lone last item gets an equal-weight Spacer so it stays half width like paired
                // items; for example, 5 correct words chunk into rows of 2, 2 and 1.
                if (rowItems.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Full-width card for a word whose status is not 1.
 */
@Composable
private fun PracticeRecordDetailEnglishSpellingWrongItem(
    controller: ShareUiPracticeRecordDetailController,
    ui: PracticeRecordDetailEnglishWordItemUi,
) {
    // A blank answer is replaced with the localized no-answer text so the answer label never shows
    // an empty value.
    val userAnswer = ui.userAnswer.ifBlank { stringResource(Res.string.share_ui_err_book_state_no_answer) }
    // Clip comes before background so the fill takes the rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(Color(0xFFF6F7FB))
            .padding(start = 17.dp, top = 10.dp, end = 10.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(Res.string.share_ui_practice_record_detail_spelling_answer, userAnswer),
                style = practiceRecordDetailTextStyle(controller, 12.sp, color_111),
            )
            // This Spacer pushes the status badge to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            PracticeRecordDetailStatusBadge(controller, ui.status)
        }
        Row(
            modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = ui.word,
                modifier = Modifier.weight(1f),
                style = practiceRecordDetailTextStyle(controller, 26.sp, color_111, fontWeight = FontWeight.Bold),
            )
            // The speaker shows when either a key or a URL exists; both go to the controller with
            // rawJson unchanged.
            if (ui.speechKey.isNotBlank() || ui.speechUrl.isNotBlank()) {
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_speaker),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(23.dp, 28.dp)
                        .clickableNoRipple {
                            controller.onPlayAudioClick(ui.speechKey, ui.speechUrl, ui.rawJson)
                        },
                )
            }
        }
        // The translation Text is left out when blank, so no 6dp gap appears under the word.
        if (ui.translation.isNotBlank()) {
            Text(
                text = ui.translation,
                modifier = Modifier.padding(top = 6.dp),
                style = practiceRecordDetailTextStyle(controller, fontSize = 12.sp, color = color_111, lineHeight = 17.sp),
            )
        }
    }
}
