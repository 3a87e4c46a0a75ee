/*
 * Renders the English-translation section of a report: a header with the error count and total,
 * then the questions laid out two per row as rounded cards. Each card shows a right or wrong
 * badge, the target text and its translation. For a wrong answer it also shows the user's first
 * answer, and voice question types get a tag in the bottom corner. The grid chooses one height per
 * row and passes it to both cards so the pair stays even.
 */
package com.drarevik.pratices.ui.report.englishviews

import Res.R
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.report.ReportListItem
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.itemBackgroundColor
import com.tortetra.ui.theme.rightColor
import com.tortetra.ui.theme.wrongColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.textSecondaryColor
import com.tortetra.ui.theme.textPrimaryColor

/**
 * The card's children are overlaid in a Box, not stacked, so each line's vertical place comes from
 * its alignment plus its top padding; the caller's height must leave room for the lowest line.
 */
@Composable
fun EnglishTranslateResultItemView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    height: Dp
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .height(height)
            .background(itemBackgroundColor()),
        contentAlignment = Alignment.CenterStart
    ) {
        // Any answer state other than RIGHT is shown as wrong, with the wrong badge and the answer
        // line.
        val isRight = question.answerState().value == AnswerState.RIGHT
        // Only the first user answer is shown; a null or empty list gives an empty string, so the
        // label appears with nothing after it.
        val userNumber = question.userAnswers?.firstOrNull() ?: ""
        Text(
            modifier = Modifier.align(Alignment.TopStart).padding(top = 10.dp, end = 10.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (isRight) rightColor().copy(0.3f) else wrongColor().copy(0.3f))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            text = getString2(if (isRight) R.string.answer_right else R.string.answer_wrong),
            style = customTextStyle(
                textPrimaryColor(),
                10.sp,
                FontWeight.Bold,
                lineHeight = 14.sp,
                fontType = FontType.DEFAULT
            )
        )

        // The padding is part of the centered child, so a top padding of 14dp moves the text 7dp
        // below the card's center line.
        Text(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 17.dp, top = 14.dp, end = 10.dp),
            text = question.target ?: "",
            style = customTextStyle(
                textPrimaryColor(),
                17.sp,
                FontWeight.Medium,
            ),
            maxLines = 1
        )
        // Its 38dp top padding puts it 19dp below center. The 35dp end padding is wider than the
        // voice tag's 25dp width plus its 8dp margin.
        Text(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 17.dp, top = 38.dp, end = 35.dp),
            text = question.translation ?: "",
            style = customTextStyle(
                textPrimaryColor(),
                12.sp,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // This third line sits 28dp below center, which is why a row holding a wrong answer gets
        // the taller 88dp height instead of 68dp.
        if (!isRight) {
            Text(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 17.dp, top = 56.dp, end = 10.dp),
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = textSecondaryColor())) {
                        append("你的答案：")
                    }
                    // The answer text uses a fixed color rather than the theme's wrongColor, while
                    // the label uses the secondary text color.
                    withStyle(SpanStyle(color = Color(0xFFE9695A))){
                        append(userNumber)
                    }
                },
                style = customTextStyle(textSecondaryColor(), 12.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The when has no else branch, so any other ptype draws no tag; ptype is compared against
        // each enum's value.
        when (question.ptype) {
            QuestionType.ENG_LISTEN_ENG_PICK_CN_304.value,
            QuestionType.ENG_CN_PICK_ENG_VOICE_305.value -> {
                Image(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 8.dp).width(25.dp).height(13.dp),
                    painter = painterResource(com.drarevik.pratices.R.mipmap.ic_voice_tag),
                    contentScale = ContentScale.Fit,
                    contentDescription = null
                )
            }
        }
    }
}

@Composable
fun EnglishTranslateResultView(
    modifier: Modifier,
    data: ReportListItem,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Null error or total counts are shown as 0.
        EnglishLabelView(
            modifier = Modifier.padding(bottom = 10.dp).fillMaxWidth(),
            title = getString2(R.string.english_translate_title),
            count = data.errCount ?: 0,
            total = data.totalCount ?: 0
        )
        Column(
            modifier = Modifier.padding(top = 10.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Pairs the questions into rows; with an odd count the last chunk holds one, and a
            // null list draws no rows.
            val chunkedList = data.questions?.chunked(2) ?: emptyList()
            chunkedList.forEach { chunkedItems ->
                // Rows holding a wrong answer are taller to fit the user's answer line
                val height = if (chunkedItems.all { it.answerState().value == AnswerState.RIGHT }) 68.dp else 88.dp
                // For example, a row with one right and one wrong question gives both cards 88dp,
                // keeping their tops and bottoms aligned.
                Row (
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Equal weights split the row's width evenly between the cards after the 10dp
                    // gap.
                    chunkedItems.forEach { question ->
                        EnglishTranslateResultItemView(
                            modifier = Modifier.weight(1f),
                            question = question,
                            height = height
                        )
                    }
                    // For five questions the chunks are 2, 2 and 1. The spacer takes the empty
                    // half of the last row, so its lone card stays the same width as the others
                    // instead of stretching.
                    if (chunkedItems.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
