/*
 * Renders one multiple-choice question: a speaker button for the question audio, the question's
 * content text, an option list built from question.options, and a Next button. The audio plays on
 * its own whenever viewModel.questionKeyFlow emits this question's resolved id, and also on each
 * speaker tap. Picking an option stores its text locally and reports it through
 * viewModel.onSpeechChanged. Next then starts a one-shot star animation, passes the stored text to
 * viewModel.onAnswer and calls onNext. The caller owns the playing flag, the button label and the
 * enabled state through the MutableState parameters.
 */
package com.drarevik.pratices.ui.practice.english.views.englishchoosewidget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.SpeakerView
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.theme.Color0A1B49
import com.tortetra.ui.theme.colorButtonInactive
import com.tortetra.ui.theme.colorButtonInactiveText
import com.tortetra.ui.theme.customTextStyle

/**
 * 四选一，看中文，选对应正确拼写读音单词
 */
@Composable
fun EnglishCnPickRightSpelledWordView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    isPlaying: MutableState<Boolean>,
    nextBtnText: MutableState<String>,
    isNextBtnEnable: MutableState<Boolean>,
    onPlayAudio: (QuestionBean) -> Unit,
    onNext: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()

    val composition = rememberLottieComposition(
        LottieCompositionSpec.Asset("stars/data.json"),
        imageAssetsFolder = "stars/images"
    )

    val lottieAnimatable = rememberLottieAnimatable()
    // Drives both the LottieAnimation visibility below and the playback effect; the Next button
    // sets it to true and the effect resets it to false.
    val isShowLottie = remember {
        mutableStateOf(false)
    }
    // Holds the text of the last chosen option; it stays "" until an option is tapped, so pressing
    // Next first sends "" to onAnswer.
    var content by remember { mutableStateOf("") }

    // Rebuilt only when qid or options change. Each item's id is its index, and an item is the
    // answer when its text equals the last element of answers. For example, options A, B, C, D
    // with answers ["x", "B"] mark only index 1. Null answers mark nothing, and null options give
    // an empty list.
    val items = remember(question.qid, question.options) {
        question.options?.mapIndexed { index, optionBean ->
            ChooseItemBean(
                id = index,
                text = optionBean.text ?: "",
                displayText = optionBean.content ?: "",
                isAnswer = question.answers?.last() == optionBean.text
            )
        } ?: listOf()
    }

    // Keyed on Unit, so collection starts once and runs while this view stays composed; emissions
    // for other question ids are ignored.
    LaunchedEffect(key1 = Unit) {
        viewModel.questionKeyFlow.collect {
            if (it == question.resolveQuestionId()) {
                onPlayAudio(question)
            }
        }
    }

    // Relaunches when the composition finishes loading or the flag changes. With both ready it
    // plays one pass from progress 0 and then clears the flag. That relaunches the effect into the
    // else branch, which snaps back to 0 for the next play. If the flag is set before the asset
    // loads, playback waits for the load to relaunch this effect.
    LaunchedEffect(key1 = composition.value, key2 = isShowLottie.value) {
        if (composition.value != null && isShowLottie.value) {
            lottieAnimatable.animate(composition = composition.value, iterations = 1, initialProgress = 0f)
            isShowLottie.value = false
        } else if (!isShowLottie.value) {
            lottieAnimatable.snapTo(composition.value, progress = 0f)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the scrolling area all height not used by the button row, keeping Next
        // pinned at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(50.dp))
            // A tap replays the audio directly and also notifies the view model's timer hook.
            SpeakerView(
                modifier = Modifier
                    .width(50.dp)
                    .height(40.dp),
                isPlaying = isPlaying,
                onClick = {
                    onPlayAudio(question)
                    viewModel.onTimerHook()
                })

            Text(
                question.content ?: "", style = customTextStyle(
                    fontSize = 20.sp,
                    color = Color(0xFF4C4C4C),
                    fontWeight = FontWeight.Bold
                ), modifier = Modifier.padding(top = 24.dp)
            )

            // Only the option's text, not its displayText, is stored and sent to the view model.
            EngChooseWidget(
                Modifier
                    .padding(start = spacingSize, top = 70.dp, end = spacingSize)
                    .fillMaxWidth(),
                items,
                onChoose = {
                    content = it.text
                    viewModel.onSpeechChanged(it.text)
                }
            )

            Spacer(modifier = Modifier.weight(1f))
            // The progress lambda is read at draw time, so the animation frames advance without
            // recomposing this column.
            if (isShowLottie.value) {
                LottieAnimation(
                    composition = composition.value,
                    progress = { lottieAnimatable.progress }
                )
            }
        }

        Row(
            modifier = Modifier
                .padding(start = 25.dp, end = 25.dp, bottom = 40.dp)
                .fillMaxWidth()
                .height(59.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            CustomButton(
                modifier = Modifier.width(147.dp),
                height = 59,
                text = nextBtnText.value,
                textStyle = customTextStyle(
                    fontSize = 20.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                ),
                isEnable = isNextBtnEnable,
                backgroundColor = Color0A1B49,
                backgroundColorDisabled = colorButtonInactive,
                disabledTextStyle = customTextStyle(
                    fontSize = 20.sp,
                    color = colorButtonInactiveText,
                    fontWeight = FontWeight.Bold
                )
            ) {
                // The flag is raised before the answer is recorded, so the effect above starts the
                // animation on the next recomposition.
                isShowLottie.value = true
                viewModel.onAnswer(content, question)

                onNext()
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}
