/*
 * Renders one listen-and-write question: a scrollable area with the question component, an
 * optional sentence and a play button, above a fixed row with a rewrite button and a next button.
 * Whether this question is the view model's current one, found by matching its built key against
 * currentQuestionKey, decides whether live countdown values are shown and whether the play button
 * is enabled. The button callbacks go through small private helpers that call the view model or
 * the caller's onNext.
 */
package com.drarevik.pratices.ui.practice.chinese.views

import Res.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.practice.chinese.ChinesePracticeViewModel
import com.drarevik.pratices.views.ChinesePlayView
import com.drarevik.pratices.views.ChineseWordQuestionComponent
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.DefaultTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding

@Composable
fun CnListenWriteView131(
    modifier: Modifier,
    question: QuestionBean,
    viewModel: ChinesePracticeViewModel,
    onNext: () -> Unit,
) {
    val scrollState = rememberScrollState()

    // The same key is used both for the current-question check and for the play request, so both
    // refer to the same question.
    val qKey = viewModel.buildQuestionKey(question)
    val isCurrent = viewModel.currentQuestionKey.value == qKey
    // 非目前題目時以 1 作為總值
    val total = if (isCurrent) viewModel.totalTime.floatValue else 1.0f
    // For the current question, a totalTime of 10 and a countDownProgress of 4 pass elapsed 4 with
    // duration 10. For any other question both values are 1, so elapsed equals duration.
    val current = if (isCurrent) viewModel.countDownProgress.floatValue else total

    // The outer column holds the scroll area and the button row. In that row the next button reads
    // "finish" once currentIndex is at least questionList.size - 1, for example index 4 of 5
    // questions. It is enabled only while answerReady is true.
    Column(
        modifier = modifier.safeStatusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ){
        // weight(1f) gives this column the height the button row leaves free, so only the content
        // scrolls and the buttons stay at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 內容
            ChineseWordQuestionComponent(
                modifier = Modifier.fillMaxWidth().height(215.dp),
                question = question,
                elapsed = current,
                duration = total,
                isPause = viewModel.paused
            )

            // 句子
            question.sentence?.takeIf { it.isNotBlank() }?.let {
                // This row is composed only when sentence is non-null and not blank, so an empty
                // sentence adds no 20.dp gap.
                Row(
                    modifier = Modifier
                        .padding(
                            start = spacingSize,
                            top = 20.dp,
                            end = spacingSize
                        )
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth(),
                        style = customTextStyle(DefaultTextColor, 14.sp)
                    )
                }
            }

            // 喇叭
            Box(
                modifier = Modifier
                    .padding(
                        start = spacingSize,
                        top = 70.dp,
                        end = spacingSize
                    )
                    .fillMaxWidth()
                    .height(113.dp),
                contentAlignment = Alignment.Center
            ) {
                // The button is enabled only for the current question, and the click handler
                // checks isCurrent again before it calls the view model.
                ChinesePlayView(enabled = isCurrent, isUserPaused = viewModel.paused, onBtnClick = {
                    playSentenceIfEnabled(isCurrent, viewModel, qKey)
                })
            }
        }
        // 重填 下一題按鈕
        Row(
            modifier = Modifier.padding(
                start = 25.dp,
                end = 25.dp,
                bottom = 40.dp
            ).fillMaxWidth().height(59.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // 重填
            CustomButton(modifier = Modifier.width(147.dp)
                , height = 59, text = getString2(R.string.rewrite)
                , textStyle = customTextStyle(Color.White, 20.sp, FontWeight.Bold)
                , backgroundColor = Color(0xFF64B2EA)
                , shadowColor = Color(0xFF85CCFF)
                , onClick = {
                    onResetClick(viewModel)
                })
            // 下一題
            CustomButton(modifier = Modifier.width(147.dp)
                , height = 59
                , text = if (viewModel.currentIndex.intValue >= viewModel.questionList.size - 1) getString2(R.string.finish) else getString2(R.string.next_question)
                , textStyle = customTextStyle(Color.White, 20.sp, FontWeight.Bold)
                , disabledTextStyle = customTextStyle(Color(0xFFA8AEBC), 20.sp, FontWeight.Bold)
                , isEnable = viewModel.answerReady
                , backgroundColorDisabled = Color(0xFFD0D5E1)
                , shadowColorDisabled = Color(0xFFE0E4ED)
                , onClick = {
                    onNextClick(onNext)
                })
        }
    }
}

/**
 * isCurrent is the value captured at the last composition. When it is false, the click does
 * nothing.
 */
private fun playSentenceIfEnabled(
    isCurrent: Boolean,
    model: ChinesePracticeViewModel,
    qKey: String,
) {
    // The question key is passed so the view model can tie the request to this question.
    if (isCurrent) model.onUserPauseRequest(qKey)
}

/**
 * Handler for the rewrite button. It asks the view model to restart the current question and
 * passes no question key.
 */
private fun onResetClick(model: ChinesePracticeViewModel) {
    model.onRestartRequested()
}

/**
 * Handler for the next button. It only calls the caller's onNext, so moving on or finishing is
 * decided by the caller.
 */
private fun onNextClick(onNext: () -> Unit) {
    onNext()
}
