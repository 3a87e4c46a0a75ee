/*
 * Shows a listen-and-choose question: the prompt text, a scrollable list of spoken options and a
 * submit button pinned below them. The option list is built from the question's options, and an
 * option counts as correct when its text equals the last entry of answers. Tapping an option's
 * play control stops the view model's audio and then plays that option. Choosing an option stores
 * its text locally, reports it to the view model and plays it. The button hands the stored text to
 * the view model's onAnswer before calling onNext.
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
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.buttonEnabledBgColor
import com.tortetra.ui.theme.buttonEnabledBorderColor
import com.tortetra.ui.theme.buttonEnabledTextColor
import com.tortetra.ui.theme.buttonTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding

/** 听录音选答案 */
@Composable
fun EnglishListeningView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    viewModel: EnglishPracticeViewModel,
    onPlayAudio: (String) -> Unit,
    onNext: () -> Unit
) {
    val scrollState = rememberScrollState()
    // Holds the text of the chosen option. It starts empty, so submitting before any choice sends
    // "" as the answer; remember has no key here, so a new question alone does not reset it.
    val selectedState = remember { mutableStateOf("") }
    // Rebuilt only when qid or options change. Only the last answer is used: with answers
    // ["A","B"] and options "A","B","C", only "B" gets isAnswer. Null options give an empty list.
    val chooseItemBeans = remember(question.qid, question.options) {
        val correctAnswerText = question.answers?.lastOrNull()

        question.options?.mapIndexed { index, optionItem ->
            ChooseItemBean(
                id = index,
                text = optionItem.text ?: "",
                displayText = optionItem.content ?: "",
                isSpeech = true,
                isAnswer = (correctAnswerText == optionItem.text)
            )
        } ?: emptyList()
    }

    Column(
        modifier = modifier.safeNavigationBarsPadding()
    ) {
        // weight(1f) gives this column the height the button leaves, so the options scroll while
        // the button stays at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = question.content ?: "",
                modifier = Modifier.padding(top = 35.dp),
                style = customTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            )

            // Remembered so EngChooseWidget keeps the same callback instance across recompositions
            // until viewModel or onPlayAudio changes.
            val onItemPlay = remember(viewModel, onPlayAudio) {
                { item: ChooseItemBean ->
                    onChooseItemPlay(viewModel, onPlayAudio, item)
                }
            }

            // Also keyed on question, so a new question gives a callback that searches the new
            // options.
            val onItemSelected = remember(viewModel, question, onPlayAudio) {
                { item: ChooseItemBean ->
                    onOptionSelected(selectedState, viewModel, question, onPlayAudio, item)
                }
            }

            EngChooseWidget(
                Modifier
                    .padding(
                        start = spacingSize,
                        top = 80.dp,
                        end = spacingSize
                    )
                    .fillMaxWidth(),
                itemsData = chooseItemBeans,
                onChooseChanged = onItemPlay,
                onChoose = onItemSelected
            )

            Spacer(Modifier.height(20.dp))
        }

        // The enabled state comes from viewModel.backEnabled, and the label from nextBtnText,
        // which the caller can change at any time.
        CustomButton(
            modifier = Modifier.Companion
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 20.dp)
                .width(147.dp),
            59,
            text = nextBtnText.value,
            disabledTextStyle = customTextStyle(
                color = buttonTextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            ),
            isEnable = viewModel.backEnabled,
            backgroundColor = buttonEnabledBgColor,
            borderColor = buttonEnabledBorderColor,
            textStyle = customTextStyle(
                color = buttonEnabledTextColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            ),
            onClick = {
                onSubmitAnswer(
                    viewModel = viewModel,
                    selectedState = selectedState,
                    question = question,
                    onNext = onNext
                )
            }
        )
    }
}

private fun onChooseItemPlay(
    viewModel: EnglishPracticeViewModel,
    onPlayAudio: (String) -> Unit,
    item: ChooseItemBean
) {
    // Stops the view model's playback before the new clip starts; displayText was filled from the
    // option's content, so that content is what gets played.
    viewModel.stopAudio()
    onPlayAudio(item.displayText ?: "")
}

private fun onOptionSelected(
    selectedState: MutableState<String>,
    viewModel: EnglishPracticeViewModel,
    question: QuestionBean,
    onPlayAudio: (String) -> Unit,
    item: ChooseItemBean
) {
    // Updates the local choice first, then tells the view model, then plays audio, so the stored
    // answer is set even if no matching option is found below.
    selectedState.value = item.text
    viewModel.onSpeechChanged(item.text)

    // Matches by text, so if two options share a text, the first one's content plays; with no
    // match, nothing plays.
    val optionItem = question.options?.firstOrNull { it.text == item.text }
    if (optionItem != null) {
        onPlayAudio(optionItem.content ?: "")
    }
}

private fun onSubmitAnswer(
    viewModel: EnglishPracticeViewModel,
    selectedState: MutableState<String>,
    question: QuestionBean,
    onNext: () -> Unit
) {
    // Sends whatever is stored, possibly "", and onNext runs only after onAnswer returns.
    viewModel.onAnswer(
        answer = selectedState.value,
        question = question
    )
    onNext()
}
