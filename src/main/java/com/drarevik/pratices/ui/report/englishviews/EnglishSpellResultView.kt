/*
 * Draws the spelling section of a practice report: a label with the error and total counts, then
 * one full card for each question whose answer state is not RIGHT, then the right ones as small
 * tiles two to a row. EnglishSpellResultView splits data.questions by answer state and passes each
 * group to EnglishSpellWrongItem or EnglishRightItemView. The wrong cards share playback state
 * through the view model. Each card reads isPlaying and currentAudioId to decide whether its
 * speaker animation runs, and calls playQuestionAudio when tapped, so the view model decides which
 * card whose pid matches shows as playing.
 */
package com.drarevik.pratices.ui.report.englishviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.pratices.ui.report.PracticeReportViewModel
import com.drarevik.pratices.ui.report.ReportListItem
import com.tortetra.base.views.TextWithLottieAtEnd
import com.tortetra.common.projectbase.model.AnswerState
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.FontType
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.rightTagColor
import com.tortetra.ui.theme.textPrimaryColor
import com.tortetra.ui.theme.wrongTagColor

/**
 * A fixed 38dp tile with the question's target on the left and a tag from a string resource on the
 * right. It is drawn only for questions already sorted as RIGHT, so the tag always uses the
 * right-tag color.
 */
@Composable
fun EnglishRightItemView(modifier: Modifier = Modifier, question: QuestionBean) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .height(38.dp)
            .background(cardBackgroundColor)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the target all the width left after the tag, and one ellipsized line
        // keeps a long word from pushing the tag out. A null target shows as empty text.
        Text(
            text = question.target ?: "",
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = customTextStyle(color = textPrimaryColor, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        )
        Text(
            text = getString2(Res.R.string.qb),
            modifier = Modifier
                .padding(start = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(rightTagColor.copy(alpha = 0.3f))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            style = customTextStyle(
                color = textPrimaryColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                fontType = FontType.DEFAULT
            ),
        )
    }
}

@Composable
fun EnglishSpellResultView(modifier: Modifier, data: ReportListItem, viewModel: PracticeReportViewModel) {
    // Any state other than RIGHT counts as wrong, not just an explicit wrong state. When
    // data.questions is null, both lists are empty and only the label is drawn. Each list keeps
    // the source order.
    val wrongQuestions = data.questions?.filter { it.answerState().value != AnswerState.RIGHT }?: emptyList()
    val rightQuestions = data.questions?.filter { it.answerState().value == AnswerState.RIGHT }?: emptyList()

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The counts come straight from data and default to 0 when null. They are not worked out
        // from the lists above, so they need not match wrongQuestions.size.
        EnglishLabelView(
            modifier = Modifier
                .padding(bottom = 20.dp)
                .fillMaxWidth(),
            getString2(Res.R.string.Na),
            data.errCount?:0,
            data.totalCount?:0
        )
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            wrongQuestions.forEach { question ->
                EnglishSpellWrongItem(question, viewModel)
            }
            // chunked(2) pairs the right questions into rows. For example, 5 right answers give
            // rows of 2, 2 and 1.
            rightQuestions.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowItems.forEach { question ->
                        EnglishRightItemView(Modifier.weight(1f), question)
                    }
                    // A lone last tile gets an equal-weight Spacer beside it, so it stays half
                    // width like the others instead of stretching across the row.
                    if (rowItems.size == 1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A card for one wrong answer: the user's answer and a tag, the target word with a tappable
 * speaker animation, and the translation.
 */
@Composable
fun EnglishSpellWrongItem(question: QuestionBean, viewModel: PracticeReportViewModel) {
   // 音频播放状态
    val isItemPlaying = remember { mutableStateOf(false) }


    // 监听音频播放状态的变化
    LaunchedEffect(viewModel.isPlaying.value, viewModel.currentAudioId.value) {
        // The effect is keyed on both view model values, so it runs again when either one changes.
        // The card plays only while audio is playing and the current id equals this question's
        // pid; playback of another pid sets it back to false.
        isItemPlaying.value = viewModel.isPlaying.value && (viewModel.currentAudioId.value == question.pid)
    }

    // The composition loads from assets and is null until it is ready. Its value is read at each
    // recomposition, so the animation appears once loading ends.
    val lottieComposition = rememberLottieComposition(
        LottieCompositionSpec.Asset("speaker/data.json"),
        imageAssetsFolder = "speaker/images"
    )

    // The top padding comes before the clip and background, so it adds space outside the card.
    // Together with the parent's 10dp spacing, this gives a 20dp gap between cards.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .fillMaxWidth()
            .background(color = cardBackgroundColor)
            .padding(start = 17.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only the first user answer is shown. A null or empty list uses a different string
            // resource with no argument.
            val userAnswerStr = question.userAnswers?.firstOrNull()
            val opt = if (userAnswerStr == null) getString2(Res.R.string.Sa) else getString2(Res.R.string.kb, userAnswerStr)
            Text(
                text = opt,
                style = customTextStyle(color = textPrimaryColor, fontSize = 12.sp)
            )
            Spacer(modifier = Modifier.weight(1f))
            // Called from EnglishSpellResultView, this is always false, because only non-RIGHT
            // questions reach this card.
            val isRightAnswer = question.answerState().value == AnswerState.RIGHT
            Text(
                text = getString2(if (isRightAnswer) Res.R.string.qb else Res.R.string.ch),
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        color = (if (isRightAnswer) rightTagColor else wrongTagColor).copy(alpha = 0.3f)
                    )
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                style = customTextStyle(
                    color = textPrimaryColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp,
                    fontType = FontType.DEFAULT
                )
            )
        }

        // Size(23f, 28f).packedValue packs both dimensions into one Long. The trailing lambda asks
        // the view model to play this question's audio, and the playing flag comes back through
        // the effect above.
        TextWithLottieAtEnd(
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth(),
            text = question.target?: "",
            composition = lottieComposition.value,
            size = Size(23f, 28f).packedValue,
            style = customTextStyle(color = textPrimaryColor, fontSize = 26.sp, fontWeight = FontWeight.Medium),
            isPlaying = isItemPlaying,
        ) {
                viewModel.playQuestionAudio(question)
        }

        // A null translation shows as empty text. The card still keeps its top padding and the
        // 20dp bottom spacer.
        Text(
            text = question.translation?: "",
            modifier = Modifier.padding(top = 6.dp),
            style = customTextStyle(color = textPrimaryColor, fontSize = 12.sp, lineHeight = 17.sp)
        )

        // bottom padding
        Spacer(modifier = Modifier.height(20.dp))
    }
}
