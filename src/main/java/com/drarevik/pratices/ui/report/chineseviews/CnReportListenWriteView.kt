/*
 * Lays out one bordered FlowRow per question, with a red border when its answer state is WRONG.
 * Each character of the expected answer gets a tappable box, showing the recognised word at the
 * same index, as its picture or else its text, with the expected character below. The marked state
 * of each box comes from the view model, and a tap hands the question and character index to
 * toggleOption. Marked characters get a red tint and red caption.
 */
package com.drarevik.pratices.ui.report.chineseviews

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.report.PracticeReportViewModel
import com.tortetra.base.spacingSize
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean

/**
 * Dictation (type 131) in the report: each question's characters as the photo check cut them out,
 * with the expected character under each. Under manual grading a tap marks or unmarks a character
 * as wrong ([PracticeReportViewModel.toggleOption]).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CnReportListenWriteView(
    modifier: Modifier = Modifier,
    questions: List<QuestionBean>,
    viewModel: PracticeReportViewModel,
) {
    Column(modifier = modifier.padding(horizontal = spacingSize), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        questions.forEach { question ->
            val answer = question.answers?.firstOrNull() ?: question.answer.orEmpty()
            val words = question.userAnswerWords.orEmpty()
            val wrong = question.answerState().value == AnswerState.WRONG
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (wrong) Color(0xFFFF5A5A) else Color(0xFFE0E4ED), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cells follow the expected characters, and recognised words are matched by index;
                // a missing word leaves the box empty.
                answer.forEachIndexed { index, char ->
                    val marked = viewModel.isOptionSelected(question, index)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .background(if (marked) Color(0x33FF5A5A) else Color(0xFFF5F7FB), RoundedCornerShape(4.dp))
                                .clickable { viewModel.toggleOption(question, index) },
                            contentAlignment = Alignment.Center
                        ) {
                            // Drawing a recycled Bitmap throws, so a recycled picture falls back
                            // to the recognised text.
                            val picture = words.getOrNull(index)?.picture?.takeIf { !it.isRecycled }
                            if (picture != null) {
                                Image(bitmap = picture.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize())
                            } else {
                                Text(text = words.getOrNull(index)?.content.orEmpty(), fontSize = 22.sp, color = Color(0xFF333333))
                            }
                        }
                        // The caption turns red while the character is marked.
                        Text(text = char.toString(), fontSize = 14.sp, color = if (marked) Color(0xFFFF5A5A) else Color(0xFF666666))
                    }
                }
            }
        }
    }
}
