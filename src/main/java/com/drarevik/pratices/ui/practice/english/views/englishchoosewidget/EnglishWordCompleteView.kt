/*
 * Shows one English word-completion question: a speaker button, the prompt, the word with its gap,
 * a list of options to pick from, and a button pinned at the bottom. Picking an option puts its
 * text into the gap state and sends it to the view model. The bottom button hands that same state
 * to the view model and then moves on. Audio plays when the speaker is tapped, or when the view
 * model's question-key flow emits this question's resolved id.
 */
package com.drarevik.pratices.ui.practice.english.views.englishchoosewidget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.english.views.AnimatedWordCompletionInput
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.SpeakerView
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.buttonBackgroundColor
import com.tortetra.ui.theme.buttonTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.disabledButtonBackgroundColor
import com.tortetra.ui.theme.disabledButtonTextColor
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.widget.safeNavigationBarsPadding

@Composable
fun EnglishWordCompleteView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    onPlayAudio: (question: QuestionBean) -> Unit,
    onNext: () -> Unit
) {
    val scrollState = rememberScrollState()
    // Holds the text of the last chosen option and starts empty. The completion input and the
    // bottom button share it, so pressing the button before any choice submits an empty string.
    val inputValue = remember {
        mutableStateOf("")
    }

    // Rebuilt only when the qid or the option list changes. A null option list gives no items.
    // Each item's id is its list index. Only the first answer counts when marking the correct
    // item: with answers ["ing"] and option texts "ed", "ing", only item 1 is marked. Null answers
    // mark none.
    val chooseItems = remember(question.qid, question.options) {
        question.options.orEmpty().mapIndexed { index, option ->
            ChooseItemBean(
                id = index,
                text = option.text.orEmpty(),
                displayText = option.content.orEmpty(),
                isAnswer = question.answers?.firstOrNull() == option.text
            )
        }
    }

    // Play the audio when the view model requests it for this question
    LaunchedEffect(Unit) {
        // The collection runs for as long as the view stays in composition. Keys meant for other
        // questions are ignored, so only this question starts its audio.
        viewModel.questionKeyFlow.collect {
            if (it == question.resolveQuestionId()) {
                onPlayAudio(question)
            }
        }
    }

    Column(
        modifier = modifier.safeNavigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the scrolling area all the height the button leaves free, so the button
        // stays at the bottom however long the content is.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SpeakerView(
                modifier = Modifier
                    .padding(top = 50.dp)
                    .width(50.dp)
                    .height(40.dp),
                isPlaying = isPlaying
            ) {
                // A manual replay plays the audio and also calls the view model's timer hook.
                onPlayAudio(question)
                viewModel.onTimerHook()
            }

            Text(
                text = question.displayText.orEmpty(),
                modifier = Modifier.padding(top = 24.dp),
                style = customTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal
                )
            )

            // The placeholder is removed from the content before display. The missing position is
            // computed from the unstripped content, so it points at where the placeholder stood. A
            // missing answer passes an empty correct answer.
            AnimatedWordCompletionInput(
                incompleteWord = question.content?.replace(viewModel.placeholder, "").orEmpty(),
                missingPosition = viewModel.getMissingPosition(question.content.orEmpty()),
                userInput = inputValue,
                modifier = Modifier.padding(top = 34.dp),
                fontSize = 40,
                textColor = Color(0xFF4C4C4C),
                partColor = getAppTheme().inputTextColor,
                underlineColor = Color(0xFFE0E4ED),
                correctAnswer = question.answers?.firstOrNull().orEmpty()
            )
            // A choice replaces the gap text rather than appending to it. The same text goes to
            // onSpeechChanged.
            EngChooseWidget(
                modifier = Modifier
                    .padding(start = spacingSize, end = spacingSize, top = 70.dp)
                    .fillMaxWidth(),
                itemsData = chooseItems,
                onChoose = {
                    inputValue.value = it.text
                    viewModel.onSpeechChanged(it.text)
                }
            )
            // Adds a gap so the last option row doesn't touch the edge of the scroll area.
            Spacer(Modifier.height(20.dp))
        }

        // The label reads nextBtnText.value, so the button recomposes when the caller changes it.
        // On click, onAnswer runs before onNext, so the answer is recorded against this question
        // before the caller advances.
        CustomButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 20.dp)
                .width(147.dp),
            height = 59,
            text = nextBtnText.value,
            textStyle = customTextStyle(
                color = buttonTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal
            ),
            backgroundColor = buttonBackgroundColor(),
            backgroundColorDisabled = disabledButtonBackgroundColor(),
            disabledTextStyle = customTextStyle(
                color = disabledButtonTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal
            ),
            onClick = {
                viewModel.onAnswer(inputValue.value, question)
                onNext()
            }
        )

    }
}
