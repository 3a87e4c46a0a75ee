/*
 * Shows one spelling question: a speaker button, the question text, a row of the items chosen so
 * far and a pool of options to choose from. Taps on either row go to a per-question
 * EnglishSpellWithOptionsViewModel, which reports input changes and confirmations to the shared
 * practiceVM through callbacks. The question is loaded and its audio played only when practiceVM
 * announces that this question is shown. The submit button joins the chosen item names into one
 * string, hands it to practiceVM.submitAnswer, starts a one-shot stars animation and calls onNext.
 */
package com.drarevik.pratices.ui.practice.english.views.enlishspellwithoptions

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.english.views.flowrowanswer.FlowRowAnswerView
import com.drarevik.pratices.ui.practice.english.views.flowrowinput.FlowRowInputView
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.SpeakerView
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.Logger
import com.tortetra.ui.theme.QDisabled
import com.tortetra.ui.theme.QDisabledText
import com.tortetra.ui.theme.QRegularPrimary
import com.tortetra.ui.theme.customTextStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun EnglishSpellWithOptionsView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    practiceVM: EnglishPracticeViewModel,
    isPlaying: MutableState<Boolean>,
    nextBtnText: MutableState<String>,
    isNextBtnEnable: MutableState<Boolean>,
    onPlayAudio: (QuestionBean) -> Unit,
    onNext: () -> Unit
) {
    // A new factory is built on every recomposition, but viewModel only uses it when no instance
    // exists yet for questionKey.
    val factory = EnglishSpellWithOptionsViewModelFactory(question)
    val questionKey = question.resolveQuestionId()
    // Keying by the resolved question id gives each question its own instance in the owner's
    // store, so two questions that resolve to the same id would share one.
    val vm: EnglishSpellWithOptionsViewModel = viewModel(
        key = questionKey,
        factory = factory
    )

    // This runs on every recomposition, so the callbacks always point at the practiceVM passed in
    // most recently.
    vm.setCallbacks(
        appendCallback = { practiceVM.onSpeechChanged(it) },
        deleteCallback = { practiceVM.onPlayerReady() }
    )

    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("stars/data.json"),
        imageAssetsFolder = "stars/images"
    )

    val lottieAnimatable = rememberLottieAnimatable()
    // Set to true by the submit button and set back to false by the effect below once one
    // playthrough ends.
    val isShowLottie = remember { mutableStateOf(false) }

    // Play the stars animation once when requested, otherwise keep it at the first frame.
    LaunchedEffect(composition, isShowLottie.value) {
        // The effect restarts whenever the composition loads or the flag changes. If the flag is
        // true before the asset has loaded, neither branch runs, and the effect runs again when
        // the composition arrives. After the animation finishes, clearing the flag restarts the
        // effect, which then resets progress to the first frame.
        when {
            composition != null && isShowLottie.value -> {
                lottieAnimatable.animate(composition, iterations = 1, initialProgress = 0f)
                isShowLottie.value = false
            }

            isShowLottie.value.not() -> lottieAnimatable.snapTo(composition, 0f)
        }
    }

    // With Unit as the key, the collector starts once and keeps running while this view stays
    // composed. Only events carrying this question's id react, so several of these views can
    // listen to the same stream.
    LaunchedEffect(Unit) {
        practiceVM.questionKeyFlow.collect { triggeredId ->
            if (triggeredId == question.resolveQuestionId()) {
                // The question is loaded before its audio starts.
                vm.loadQuestion()
                onPlayAudio(question)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // weight(1f) gives this scrolling area all the height the button row leaves, which keeps
        // the button pinned to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(50.dp))
            // A tap both replays the question audio and tells practiceVM about the speaker click.
            SpeakerView(
                modifier = Modifier
                    .width(50.dp)
                    .height(40.dp),
                isPlaying = isPlaying,
                onClick = {
                    onPlayAudio(question)
                    practiceVM.onTimerHook()
                }
            )

            // Null content shows as an empty line.
            Text(
                text = question.content ?: "",
                modifier = Modifier.padding(top = 24.dp),
                style = customTextStyle(
                    textColor = Color(0xFF4C4C4C),
                    textSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            )

            // The expected answer is the first entry of question.answers, or an empty string when
            // the list is null or empty.
            FlowRowAnswerView(
                modifier = Modifier
                    .padding(top = 30.dp)
                    .fillMaxWidth(),
                selectedItems = vm.selectedItems,
                targetCount = vm.answerLength,
                targetWord = question.answers?.firstOrNull() ?: "",
                isShowAnswer = practiceVM.audioReady,
                onItemClick = { item ->
                    if (!practiceVM.audioReady.value) {
                        // Edits are ignored while practiceVM.audioReady is true. Otherwise a delete
                        // sound plays and the tapped item is removed from the selection.
                        practiceVM.playSound(SoundType.DELETE)
                        vm.unselectItem(item)
                        // The 50 ms pause lets the changed rows recompose and lay out first, so
                        // maxValue already includes their new height when the scroll starts.
                        scope.launch {
                            delay(50)
                            scrollState.animateScrollTo(scrollState.maxValue)
                        }
                    }
                }
            )

            FlowRowInputView(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                itemKey = vm.spelling,
                optionsList = vm.options,
                onButtonClick = {
                    if (!practiceVM.audioReady.value) {
                        // Uses the same guard as the other taps. A click sound plays, then
                        // appendBlanks runs, followed by the same delayed scroll to the bottom.
                        practiceVM.playSound(SoundType.CLICK)
                        vm.appendBlanks()
                        scope.launch {
                            delay(50)
                            scrollState.animateScrollTo(scrollState.maxValue)
                        }
                    }
                },
                onItemClick = { item ->
                    Logger.error("----", "-------onItemClick----item::${item.name}")
                    if (!practiceVM.audioReady.value) {
                        practiceVM.playSound(SoundType.CLICK)
                        // Tapping an option toggles it in or out of selectedItems, which the
                        // answer row above displays.
                        vm.toggleSelection(item)
                        scope.launch {
                            delay(50)
                            scrollState.animateScrollTo(scrollState.maxValue)
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.weight(1f))

            // The animation is only drawn while the flag is set, and the progress lambda reads the
            // animatable on every frame.
            if (isShowLottie.value) {
                LottieAnimation(
                    composition = composition,
                    progress = { lottieAnimatable.progress }
                )
            }
        }

        // The row is a fixed 59 dp tall, which matches the button's modifierHeight.
        Row(
            modifier = Modifier
                .padding(start = 25.dp, end = 25.dp, bottom = 40.dp)
                .fillMaxWidth()
                .height(59.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // On submit, the selected names are joined with no separator. Each non-overlapping
            // pair of spaces becomes one space, and the ends are trimmed. For example, "go", " ",
            // " ", "home" gives "go  home", which becomes "go home". The answer is submitted
            // before onNext moves on.
            CustomButton(
                modifier = Modifier.width(147.dp),
                onClick = {
                    if (!isNextBtnEnable.value) return@CustomButton
                    isShowLottie.value = true
                    val optionText = vm.selectedItems.joinToString(separator = "") { it.name }.replace("  ", " ").trim()
                    practiceVM.submitAnswer(optionText, question)

                    onNext()
                },
                height = 59,
                text = nextBtnText.value,
                textStyle = customTextStyle(
                    textColor = Color.White,
                    textSize = 20.sp,
                    fontWeight = FontWeight.Bold
                ),
                backgroundColor = QRegularPrimary,
                backgroundColorDisabled = QDisabled,
                disabledTextStyle = customTextStyle(
                    textColor = QDisabledText,
                    textSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }

        // Keeps a 20 dp gap below the button row.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
