/*
 * Renders the English word scope of a practice report, grouped by textbook and unit.
 * EnglishScopeView reads the view model's questions, buckets them by key, sorts the buckets and
 * hands each one to EnglishScopeUnitView. Each unit view shows a dot and a title with the unit's
 * word count, then a wrapped list of word and translation entries coloured by how they were
 * answered. A word is identified by its pid, so several questions on one word count and show once.
 */
package com.drarevik.pratices.ui.report.englishviews

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.report.PracticeReportViewModel
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.DotColor
import com.tortetra.ui.theme.TagBackgroundColor
import com.tortetra.ui.theme.TextPrimaryColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.roundedFontFamily

/**
 * Draws one unit: a header row with a dot and title, then a rounded panel of word entries that
 * wrap across lines.
 */
@Composable
fun EnglishScopeUnitView(title: String,questions: List<QuestionBean>) {
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(
                modifier = Modifier
                    .clip(shape = CircleShape)
                    .size(8.dp)
                    .background(DotColor)
            )
            val labelString = buildAnnotatedString {
                // The count is of distinct pids, not of questions, so three questions on two words
                // show a count of 2.
                val allText = getString2(R.string.unit_title_with_count,title,questions.distinctBy {it.pid}.count())
                append(allText)
                // Highlight the part from the full-width bracket to the end
                addStyle(
                    SpanStyle(
                        color = getAppTheme().highlightColor,
                        fontWeight = FontWeight.Bold,
                        fontFamily = roundedFontFamily
                    ),
                    allText.indexOf("（"),
                    allText.length
                )
            }
            Text(
                text = labelString,
                style = customTextStyle(color = TextPrimaryColor, fontSize = 14.sp),
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        //列表
        FlowRow(
            modifier = Modifier
                .padding(top = 10.dp)
                .clip(shape = RoundedCornerShape(10.dp))
                .fillMaxWidth()
                .background(TagBackgroundColor)
                .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
            horizontalArrangement =  Arrangement.spacedBy(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ){
            // distinctBy keeps the first question of each pid, so the shown word and translation
            // come from that first occurrence.
            questions.distinctBy {it.pid}.forEach {
                val leftText = it.target ?: ""
                val rightText = it.translation ?: ""
                // A missing target or translation becomes empty, so "apple" with no translation
                // shows as "apple " with a trailing space.
                val text = "$leftText $rightText"
                // Red when any question for this word was not answered right
                val color = if (questions.any {question -> question.pid == it.pid && question.answerState().value != AnswerState.RIGHT }) {
                    Color(0xFFF05A5C)
                }else{
                    TextPrimaryColor
                }
                Text(
                    text = text,
                    color = color,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
@Composable
fun EnglishScopeView(
    modifier: Modifier,
    model: PracticeReportViewModel
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ){
        EnglishLabelView(
            Modifier,
            getString2(R.string.english_scope_title),
        )
        // Questions are grouped by textbook id and unit id joined by "_". A missing lessonRef
        // gives the key "_0", so all such questions share one group.
        val grouped = mutableMapOf<String, MutableList<QuestionBean>>()
        for (question in model.questions) {
            // 使用特定条件生成唯一键
            val key:String = "${question.lessonRef?.textbookId ?: ""}_${
                question.lessonRef?.unitId ?: 0
            }"
            // getOrPut creates each list only when it adds a question to it, so every group holds
            // at least one question.
            grouped.getOrPut(key) { mutableListOf() }.add(question)
        }
        // Sorting the keys fixes the unit order regardless of question order; units under the
        // same textbook are ordered by their numeric id.
        val sortedMap = grouped.toSortedMap(
            compareBy<String>(
                { it.substringBeforeLast('_') },
                { it.substringAfterLast('_').toIntOrNull() },
                { it }
            )
        )
        sortedMap.forEach { (key, questions) ->
            val title = questions.first().lessonRef?.unitName ?: ""
            EnglishScopeUnitView(title,questions)
        }
    }
}
