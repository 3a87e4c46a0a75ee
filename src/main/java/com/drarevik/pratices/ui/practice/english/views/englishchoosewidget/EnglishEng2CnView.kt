/*
 * Renders an English-to-Chinese multiple-choice question in Compose: a speaker button and the
 * answer options sit in a scrolling area, with a next button fixed below it. Audio plays on its
 * own when the view model's question-key flow emits this question's id, and again on each speaker
 * tap, which also calls the timer hook. Tapping an option stores its text in local state and
 * passes it to the view model. The next button sends that stored text to onAnswer and only then
 * calls onNext.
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
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.SpeakerView
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.buttonDisableColor
import com.tortetra.ui.theme.buttonDisableTextColor
import com.tortetra.ui.theme.buttonEnableColor
import com.tortetra.ui.theme.buttonTextColor
import com.tortetra.ui.theme.themeTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding

@Composable
fun EnglishEng2CnView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    viewModel: EnglishPracticeViewModel,
    onPlayAudio: (QuestionBean) -> Unit,
    onNext: () -> Unit,
) {
    val scollState = rememberScrollState()
    // Holds the text of the last tapped option. A later tap overwrites it, and submit sends
    // whatever it holds, even if no option was tapped.
    val curSelectWord = remember { mutableStateOf("") }
    // Rebuilt only when qid or the options list changes. Each option's list index becomes its id.
    // isAnswer compares the raw option text with the first entry of answers, so with answers ["B"]
    // only the option whose text is "B" is marked. A null options list yields no items.
    val options = remember(question.qid, question.options) {
        (question.options ?: emptyList()).mapIndexed { index, option ->
            ChooseItemBean(
                id = index,
                text = option.text ?: "",
                displayText = option.content ?: "",
                isAnswer = question.answers?.firstOrNull() == option.text
            )
        }
    }
    // Keyed on Unit, so one collector runs for as long as this view stays in composition. Each
    // emitted key is compared with this question's resolved id, and only a match plays the audio.
    LaunchedEffect(Unit) {

        viewModel.questionKeyFlow.collect {
            //不是这道题就不执行
            if (it != question.resolveQuestionId())
                return@collect
            onPlayAudio(question)
        }
    }
    Column(
        modifier = modifier.safeNavigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the scroll area the height left over after the button, so the button
        // stays visible however long the option list grows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SpeakerView(
                modifier = Modifier.padding(top = 50.dp).width(50.dp)
                    .height(40.dp),
                isPlaying,
            ) {
                // A manual replay also calls the timer hook, while the automatic play from the
                // flow does not.
                onPlayClicked(onPlayAudio, question, viewModel)
            }
            EngChooseWidget(
                modifier = Modifier
                    .padding(start = spacingSize, top = 56.dp, end = spacingSize)
                    .fillMaxWidth(),
                itemsData = options,
                textStyle = themeTextStyle(Color(0xFF4C4C4C), 20.sp, FontWeight.Normal),
                onChoose = { item: ChooseItemBean ->
                    onOptionSelected(curSelectWord, viewModel, item)
                }
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
        //下一题
        CustomButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 20.dp)
                .width(147.dp),
            height = 59,
            text = nextBtnText.value,
            textStyle = themeTextStyle(buttonTextColor, 20.sp, FontWeight.Normal),
            backgroundColor = buttonEnableColor,
            backgroundColorDisabled = buttonDisableColor,
            disabledTextStyle = themeTextStyle(buttonDisableTextColor, 20.sp, FontWeight.Normal)
        ) {
            // The answer is recorded before onNext runs, so the view model sees it before the next
            // question appears.
            onSubmitAnswer(viewModel, curSelectWord, question, onNext)
        }
    }

}

private fun onPlayClicked(
    onPlayAudio: (QuestionBean) -> Unit,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
) {
    onPlayAudio(question)
    viewModel.onTimerHook()
}

/**
 * Keeps the choice locally for the later submit and also reports it straight away through
 * onSpeechChanged.
 */
private fun onOptionSelected(
    curSelectWord: MutableState<String>,
    viewModel: EnglishPracticeViewModel,
    item: ChooseItemBean,
) {
    curSelectWord.value = item.text
    viewModel.onSpeechChanged(item.text)
}

/**
 * Uses the current value of curSelectWord at click time, not the value when the view was composed.
 */
private fun onSubmitAnswer(
    viewModel: EnglishPracticeViewModel,
    curSelectWord: MutableState<String>,
    question: QuestionBean,
    onNext: () -> Unit,
) {
    viewModel.onAnswer(curSelectWord.value, question)
    onNext()
}
