/*
 * Renders one English-to-Chinese multiple-choice question: a speaker button that replays its
 * audio, the question text, a list of choices built from the question's options, and a bottom
 * button that submits the choice. Each tap on a choice is stored locally and also forwarded to the
 * view model; the bottom button sends the stored text with the question to onAnswer and then calls
 * onNext. That same tap sets isShowStars, which both shows the Lottie overlay and restarts the
 * effect that plays it once. Audio also plays whenever the view model's questionKeyFlow emits this
 * question's resolved id.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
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
import com.tortetra.ui.theme.buttonDisabledColor
import com.tortetra.ui.theme.buttonDisabledTextColor
import com.tortetra.ui.theme.buttonEnabledColor
import com.tortetra.ui.theme.customTextStyle

/**
 * The caller creates isPlaying, nextBtnText and isNextBtnEnable as state so it can change them;
 * this view reads nextBtnText and hands the other two to SpeakerView and CustomButton.
 */
@Composable
fun EnglishEng2CnWithWordShowView(
    modifier: Modifier = Modifier,
    question : QuestionBean,
    isPlaying : MutableState<Boolean>,
    nextBtnText: MutableState<String>,
    isNextBtnEnable : MutableState<Boolean>,
    viewModel: EnglishPracticeViewModel,
    onPlayAudio : (question: QuestionBean)->Unit,
    onNext: () -> Unit
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    val composition by rememberLottieComposition(
    spec = LottieCompositionSpec.Asset("stars/data.json"),
    // ⚠️ 图片文件夹：如果你的 images 文件夹本身就叫 images，路径就是 images
    // 如果是 assets/images/lottie/images，就写全路径
    imageAssetsFolder = "stars/images"
)
    val animatable = rememberLottieAnimatable()
    val isShowStars = remember { mutableStateOf(false) }

    // Starts empty and holds the text of the last tapped option, so submitting before any choice
    // sends an empty string to onAnswer.
    val answeredAnswer = remember { mutableStateOf<String>("") }
    // Rebuilt only when qid or options change. Only the first entry of answers counts, and an
    // option is marked as the answer when its text equals it; with answers ["B"] and option texts
    // A, B, C, only id 1 is the answer. Null options give an empty list.
    val chooseAnsList = remember(question.qid, question.options) {
        val answers = question.answers?.firstOrNull()
        question.options?.mapIndexed { index, option ->
            ChooseItemBean(
                id = index,
                text = option.text ?: "",
                displayText = option.content ?: "",
                isAnswer = answers == option.text
            )
        } ?: listOf()
    }

    // Keyed on both values: when the flag turns true and the composition has loaded, it plays once
    // from 0 and then clears the flag. Clearing the flag reruns this effect into the else branch,
    // which snaps progress back to 0 so the next submit starts from the beginning. If the flag is
    // set before loading finishes, playback waits until the composition changes.
    LaunchedEffect(composition, isShowStars.value ) {
        if (composition != null && isShowStars.value)  {
            animatable.animate(composition, iterations = 1, initialProgress = 0f)
            isShowStars.value = false
        }else if (!isShowStars.value){
            animatable.snapTo(composition, progress = 0f)
        }
    }

    // Keyed on Unit, so collection starts once and runs until this view leaves composition; every
    // emission equal to this question's resolved id plays its audio.
    LaunchedEffect(Unit) {
        viewModel.questionKeyFlow.collect {
            if (it == question.resolveQuestionId()){
                onPlayAudio(question)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState), // 仅让中间内容滚动
            horizontalAlignment = Alignment.CenterHorizontally // 水平居中
        ) {
    
            Spacer(modifier = Modifier.height(50.dp))
            // A manual replay also notifies the view model through onTimerHook.
            SpeakerView(
                modifier = Modifier
                    .size(50.dp)
                    .height(40.dp),
                isPlaying, onClick = {
                    onPlayAudio(question)
                    viewModel.onTimerHook()
                }
            )
    
            Text(
                question.content?:"",
                modifier = Modifier.padding(top = 24.dp),
                style = customTextStyle(Color(0xFF4C4C4C), 20.sp, FontWeight.Normal)
            )

            // Each selection is recorded for the submit button and sent to onSpeechChanged before
            // any answer is submitted.
            EngChooseWidget(
                modifier = Modifier
                    .padding(top = 70.dp, start = spacingSize, end = spacingSize)
                    .fillMaxWidth(),
                itemsData = chooseAnsList,
                textStyle = customTextStyle(Color(0xFF4C4C4C), 20.sp, FontWeight.Normal),
                onChoose = {
                    answeredAnswer.value = it.text
                    viewModel.onSpeechChanged(it.text)
                }
            )
            Spacer(modifier = Modifier.weight(1f))
            // The overlay exists only while the flag is true, so it disappears once the effect
            // above clears the flag after its single play.
            if (isShowStars.value){
                LottieAnimation(
                    composition = composition,
                    progress = {
                        animatable.progress
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .padding(start = 25.dp, end = 25.dp, bottom = 40.dp)
                .fillMaxWidth()
                .height(59.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On click, the flag is set first so the stars start, then the stored answer is
            // submitted with the question, then onNext advances.
            CustomButton(
                Modifier.size(147.dp),
                height = 59,
                text = nextBtnText.value,
                textStyle = customTextStyle(Color.White, 20.sp, FontWeight.Normal),
                isEnable = isNextBtnEnable,
                backgroundColor = buttonEnabledColor,
                backgroundColorDisabled = buttonDisabledColor,
                disabledTextStyle = customTextStyle(buttonDisabledTextColor, 20.sp, FontWeight.Normal),
                onClick = {
                    isShowStars.value = true
                    viewModel.onAnswer(answeredAnswer.value, question)
                    onNext?.invoke()
                }
            )
        }
    
        Spacer(Modifier.height(20.dp))
    }
}
