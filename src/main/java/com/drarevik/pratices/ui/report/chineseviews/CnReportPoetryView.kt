/*
 * Renders a report section for poetry questions. CnReportPoetryView stacks one card per
 * QuestionBean in a padded full-width column, and CnReportPoetryItem builds each card from the
 * bean's content, blocks, ptype and answerState(). Each card shows a header with the question text
 * and a right/wrong badge. Below that it shows the poem, rebuilt from the first recorded answer of
 * every part. When the answer state is not RIGHT, it adds a hint chip whose text depends on the
 * question type.
 */
package com.drarevik.pratices.ui.report.chineseviews

import Res.R

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

import com.tortetra.base.spacingSize
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.cardBackground
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.kaiTiFontFamily
import com.tortetra.ui.theme.rightColor
import com.tortetra.ui.theme.textPrimaryColor
import com.tortetra.ui.theme.wrongColor

@Composable
fun CnReportPoetryView(
    modifier: Modifier = Modifier,
    questions: List<QuestionBean>
) {
    // The caller's modifier is applied first, so the horizontal spacingSize padding is added on
    // top of whatever the caller supplies.
    Column(
        modifier = modifier
            .padding(horizontal = spacingSize)
            .fillMaxWidth()
    ) {
        questions.forEach { questionBean ->
            CnReportPoetryItem(questionBean)
        }
    }
}

@Composable
fun CnReportPoetryItem(questionBean: QuestionBean) {
    // The badge label has two cases: RIGHT gets one string, and every other answer state falls
    // into the second.
    val rightWrongText = if(questionBean.answerState().value==AnswerState.RIGHT){
        getString(R.string.qb)
    }else{
        getString(R.string.ch)
    }


    // The first top padding sits outside the clip and background, so it spaces cards 10dp apart.
    // The last padding sits inside the background and insets the card content.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(color = cardBackground)
            .padding(start = 14.dp, top = 10.dp, end = 9.dp, bottom = 14.dp)
    ) {
        // 标题栏
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Null content is shown as an empty string. weight(1f) lets the title take the
            // remaining row width, which keeps the badge against the end.
            Text(
                text = questionBean.content ?: "",
                style = customTextStyle(
                    color = textPrimaryColor,
                    fontSize = 12.sp
                ),
                modifier = Modifier.weight(1f)
            )

            // The badge tint follows the same RIGHT test as its label, using the right or wrong
            // colour at 30% alpha behind 5dp by 1dp of inner padding.
            Text(
                text = rightWrongText,
                style = customTextStyle(
                    color = textPrimaryColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    fontType = FontType.DEFAULT
                ),
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        color = if(questionBean.answerState().value==AnswerState.RIGHT)
                            rightColor.copy(alpha = 0.3f)
                        else
                            wrongColor.copy(alpha = 0.3f)
                    )
                    .padding(horizontal = 5.dp, vertical = 1.dp)
            )
        }

        // 诗句内容
        if (!questionBean.blocks.isNullOrEmpty()) {
            // The poem text is built block by block. Each block contributes its parts' first
            // answers followed by its suffix. A newline follows each odd index that is not the
            // last block. With four blocks, a single break comes after index 1. With five blocks,
            // breaks come after indices 1 and 3.
            val content = buildString {
                questionBean.blocks?.forEachIndexed { contentIndex, paragraph ->
                    paragraph.parts?.forEach { word ->
                        val listAsk = word.answers
                        // A part whose answers list is null or empty contributes an empty string,
                        // so the block still keeps its suffix.
                        val firstIfNotEmpty = listAsk?.firstOrNull() ?: ""
                        append(firstIfNotEmpty)
                    }
                    // 添加标点
                    append(paragraph.suffix)

                    // 每两句换行
                    if ((contentIndex % 2 == 1) && (contentIndex < questionBean.blocks!!.size - 1)) {
                        append("\n")
                    }
                }
            }

            Text(
                text = content,
                style = customTextStyle(
                    color = textPrimaryColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = kaiTiFontFamily
                ),
                modifier = Modifier.padding(top = 6.dp)
            )
        }

        // The hint chip is drawn only when the answer state is anything other than RIGHT.
        if (questionBean.answerState().value!=AnswerState.RIGHT){
            val hintModifier =
                Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFE5E7F1))
                    .padding(horizontal = 5.dp, vertical = 1.dp)

            val stringBuffer = StringBuilder()

            // A ptype equal to CN_POETRY_WRITE_122's value adds the first hint string.
            if (questionBean.answerState().value!=AnswerState.RIGHT && listOf(QuestionType.CN_POETRY_WRITE_122.value).contains(
                    questionBean.ptype
                )) {
                stringBuffer.append(getString(R.string.Ka))
            }
            if (questionBean.answerState().value!=AnswerState.RIGHT && listOf(QuestionType.CN_POETRY_AUTHOR_121.value).contains(
                    questionBean.ptype
                )) {
                // The "、" separator is inserted only when an earlier hint is already in the
                // buffer, so a single hint never starts with it.
                if (stringBuffer.isNotEmpty()) {
                    stringBuffer.append("、")
                }
                stringBuffer.append(getString(R.string.Ja))
            }

            // The chip shows whatever the buffer holds. When ptype matches neither type, the text
            // is empty but the padded background is still drawn.
            Text(
                text = stringBuffer.toString(),
                modifier = hintModifier,
                style = customTextStyle(
                    color = Color(0xFF727794),
                    fontSize = 10.sp
                )
            )
        }
    }
}
