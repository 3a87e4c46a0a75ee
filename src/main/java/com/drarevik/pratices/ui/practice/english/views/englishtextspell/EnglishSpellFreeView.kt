/*
 * A composable screen for a free-spelling English question: it offers audio playback, shows the
 * question text, and takes letters typed on a custom on-screen keyboard. Typed text lives in one
 * TextFieldValue state. CustomKeyboardInput displays it, and CustomKeyboard receives it together
 * with the target answer. Each keyboard event goes through handleKeyboardEvent, which edits that
 * state and reports the step to the view model; Enter submits the text and then calls onNext. When
 * viewModel.audioReady is true, a comparison of the typed text with the first answer covers the
 * input, and keyboard events are dropped.
 */
package com.drarevik.pratices.ui.practice.english.views.englishtextspell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.english.views.EnglishErrResultView
import com.drarevik.pratices.ui.practice.english.views.CustomKeyboardInput
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.deleteBackward
import com.drarevik.pratices.ui.practice.english.views.englishfillwidget.insertText
import com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboard
import com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboardEvent
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.base.SpeakerView
import com.tortetra.base.smallIconSize
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.errorResultBackground
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.theme.customTextStyle

/**
 * Renders the screen for one question. The caller owns the nextBtnText, isPlaying and keyboardType
 * states, and this view only passes them on to SpeakerView and CustomKeyboard.
 */
@Composable
fun EnglishSpellFreeView(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    nextBtnText: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    keyboardType: MutableIntState,
    onPlayAudio: (QuestionBean) -> Unit,
    onNext: () -> Unit
) {
    val scrollState = rememberScrollState()
    // A null content becomes an empty string, so the Text below never receives null.
    val content = question.content.orEmpty()
    // This state has no remember keys, so it keeps the typed text across recompositions, whereas
    // currentAnswer below is rebuilt when qid or the correct answer changes.
    val inputValue = remember { mutableStateOf(TextFieldValue("")) }

    // Uses only the first listed answer; a null or empty answers list gives an empty string, which
    // the result view and keyboard then compare against.
    val correctAnswer = question.answers?.firstOrNull().orEmpty()

    val currentAnswer = remember(question.qid, correctAnswer) { mutableStateOf(correctAnswer) }
    val enabled = remember { mutableStateOf(false) }

    // Play the audio whenever the view model signals this question
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collector starts once and runs for as long as the composable
        // stays composed; keys for other questions are ignored.
        viewModel.questionKeyFlow.collect {
            if (it == question.resolveQuestionId()) {
                onPlayAudio(question)
            }
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this scrolling column the height left over after the keyboard, so the
        // keyboard stays at the bottom while long content scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Tapping the speaker replays the audio and also calls the view model's onTimerHook.
            SpeakerView(
                modifier = Modifier
                    .padding(
                        top = 50.dp
                    )
                    .width(50.dp)
                    .height(40.dp),
                isPlaying = isPlaying,
                onClick = { playAudioAndNext(onPlayAudio, question, viewModel) },
            )
            Text(
                modifier = Modifier.padding(
                    top = 24.dp
                ),
                style = customTextStyle(
                    fontSize = 20.sp, color = Color(0xFF4C4C4C), fontWeight = FontWeight.Bold
                ),
                text = content
            )
            ConstraintLayout(
                modifier = Modifier
                    .padding(start = smallIconSize, end = smallIconSize, top = 30.dp)
                    .fillMaxWidth()
                    .wrapContentHeight()
            ) {
                // Only the input and hint references are used; the middle one is discarded.
                val (input, _, hint) = createRefs()
                CustomKeyboardInput(
                    text = inputValue.value.text,
                    textStyle = customTextStyle(
                        color = appTheme.themeColor,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold

                    ),
                    onTextChange = { newValue ->
                        inputValue.value = inputValue.value.copy(text = newValue)
                    },
                    modifier = Modifier
                        .constrainAs(input) {
                            // The input spans the parent's width, inset 10dp on each side, with
                            // fillToConstraints making it as wide as those links allow.
                            top.linkTo(parent.top)
                            start.linkTo(parent.start, 10.dp)
                            end.linkTo(parent.end, 10.dp)
                            width = Dimension.fillToConstraints
                        },
                    cursorColor = appTheme.themeColor,
                    cursorWidth = 4.dp,
                    alignment = Alignment.CenterHorizontally
                )
                // Reading this state value recomposes the layout when it changes, adding or
                // removing the overlay.
                if (viewModel.audioReady.value) {
                    EnglishErrResultView(
                        modifier = Modifier
                            .constrainAs(hint) {
                                // Linking all four edges to the input makes the result view cover
                                // exactly the input's area rather than sitting below it.
                                top.linkTo(input.top)
                                start.linkTo(input.start)
                                end.linkTo(input.end)
                                bottom.linkTo(input.bottom)
                                width = Dimension.fillToConstraints
                            }
                            .background(errorResultBackground)
                            .clickableNoRipple {},
                        userResult = inputValue.value.text,
                        correctResult = correctAnswer,
                        fontSize = 40.sp,
                    )
                }
            }
            // A 2dp rounded line drawn under the input, with the same horizontal inset as the
            // input row.
            Spacer(
                modifier = Modifier
                    .padding(start = smallIconSize, end = smallIconSize, top = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(Color(0xFFE0E4ED))
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
        // The keyboard receives the shared input state and currentAnswer directly, so whatever it
        // does with them acts on the same values this view shows.
        CustomKeyboard(
            onEvent = { event ->
                handleKeyboardEvent(viewModel, inputValue, question, onNext, event)
            },
            input = inputValue,
            targetAnswer = currentAnswer,
            keyboardType = keyboardType,
            viewModel = viewModel,
            nextBtnText = nextBtnText,
        )
    }
}

/**
 * Plays the question's audio first and then calls onTimerHook; it does not move to the next
 * question.
 */
private fun playAudioAndNext(
    onPlayAudio: (QuestionBean) -> Unit,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
) {
    onPlayAudio(question)
    viewModel.onTimerHook()
}

private fun handleKeyboardEvent(
    viewModel: EnglishPracticeViewModel,
    inputValue: MutableState<TextFieldValue>,
    question: QuestionBean,
    onNext: () -> Unit,
    event: CustomKeyboardEvent,
) {
    // While audioReady is true, every event is ignored, including Enter, so no further answer can
    // be submitted for this question.
    if (viewModel.audioReady.value) return
    when (event) {
        is CustomKeyboardEvent.Key -> {
            // Each key press inserts exactly one character, and the same single-character string
            // goes to onSpeechChanged.
            inputValue.insertText(event.char.toString())
            viewModel.onSpeechChanged(event.char.toString())
        }

        is CustomKeyboardEvent.Shift -> Unit
        is CustomKeyboardEvent.Backspace -> {
            // Backspace removes text through deleteBackward and then calls onPlayerReady, whether
            // or not anything was deleted.
            inputValue.deleteBackward()
            viewModel.onPlayerReady()
        }

        is CustomKeyboardEvent.Enter -> {
            // onAnswer reads the text before onNext runs, so the submitted answer is whatever was
            // typed at the moment Enter was pressed; an empty input is submitted as an empty
            // string.
            viewModel.onAnswer(inputValue.value.text, question)
            onNext()
        }

        is CustomKeyboardEvent.Hide -> Unit
    }
}
