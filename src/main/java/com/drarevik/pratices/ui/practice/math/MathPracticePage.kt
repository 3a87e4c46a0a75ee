/*
 * Builds the math practice screen in Compose. A view model made from the given questions and
 * params holds all of the screen's state, and the layers on top of the page read and write that
 * state. The practice item shows the current question and sends input, submit and skip requests
 * back to the model. A handwriting layer, the skip dialog, a start animation and an exit dialog
 * sit above the page in that drawing order. The start animation has to finish before the quiz
 * starts, because its finish callback is what calls startQuiz.
 */
package com.drarevik.pratices.ui.practice.math

import Res.R
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.pratices.ui.practice.PracticeBackgroundEffect
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.StartLottieView
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.drarevik.pratices.views.PracticeExitDialog
import com.drarevik.pratices.views.PracticeProgressComponent
import com.tortetra.base.views.HandwritingView
import com.tortetra.base.views.HandwritingController
import com.tortetra.base.views.KeepScreenOn
import com.tortetra.base.views.rememberHandwritingController
import com.tortetra.base.views.common.CommonSkipDialog
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import com.tortetra.common.util.getString
import com.tortetra.navigation.ZNavigator
import com.tortetra.zalretia.shareui.math.MathKeyboardType
import com.tortetra.zalretia.shareui.math.MathPracticeItemConfig
import com.tortetra.zalretia.shareui.math.MathPracticeItemView
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTheme
import com.tortetra.ui.widget.safeSystemBarsPadding
import com.tortetra.ui.widget.SystemAppearance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Matches the 500 ms fade-out of the start overlay in MathPracticePage, so startQuiz runs only
 * after that overlay has faded away.
 */
const val hideDelayMillis = 500L

@Composable
internal fun AnimatedVisibilityScope.HandwritingOverlay(
    controller: HandwritingController,
    model: MathPracticeViewModel,
) {
    // The translucent black background dims the page underneath. The empty click handler means
    // taps on this layer do nothing instead of reaching the practice item below.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0x33000000))
            .clickableNoRipple { }
            .safeSystemBarsPadding()
    ) {
        // The controller is created and remembered by MathPracticePage, not by this overlay, so
        // the same instance is used every time the overlay slides in.
        HandwritingView(
            modifier = Modifier.fillMaxSize(),
            controller = controller,
            color = appTheme.primary,
            strokeWidth = 4.dp,
        )
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clears the strokes through the shared controller and leaves the overlay open.
            CustomButton(
                Modifier.size(100.dp),
                40,
                3,
                10,
                getString(R.string.F),
                onClick = {
                    controller.clear()
                }
            )
            // Setting handwritingVisible to false starts the page's slide-out animation, and the
            // overlay leaves composition once that animation ends.
            CustomButton(
                Modifier.padding(start = 12.dp).size(100.dp),
                40,
                3,
                10,
                "收起",
                onClick = {
                    model.handwritingVisible.value = false
                }
            )
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.StartAnimationOverlay(
    scope: CoroutineScope,
    model: MathPracticeViewModel,
) {
    // The coroutine runs on the page's scope. This overlay leaves composition after its exit fade,
    // and a scope remembered inside it would be cancelled before the delay finished, so startQuiz
    // would never run.
    StartLottieView(
        onPlayFinish = {
            scope.launch {
                model.startAnimationVisible.value = false
                delay(hideDelayMillis)
                model.startQuiz()
            }
        }, modifier = Modifier.fillMaxSize()
    )
}

fun QuestionBean.toItemConfig(
    isLastQuestion: Boolean
): MathPracticeItemConfig {
    // Blank entries in answers are dropped first. If nothing is left, or answers is null, the
    // single answer field is used when it is not blank. For example, answers [" ", ""] with answer
    // "5" gives ["5"], and answers null with answer null gives an empty list.
    val answerList = answers
        ?.filter { it.isNotBlank() }
        ?.ifEmpty { null } ?: listOfNotNull(answer).filter { it.isNotBlank() }
    return MathPracticeItemConfig(
        questionId = resolveQuestionId(),
        label = tag.orEmpty(),
        question = content.orEmpty(),
        placeholder = "|____|",
        answers = answerList,
        isLastQuestion = isLastQuestion,
        keyboardType = if (ptype == QuestionType.MATH_COMPARE.value) {
            // The comparison keyboard is chosen only when ptype equals the MATH_COMPARE value.
            // Every other type, including a null ptype, gets the number keyboard.
            MathKeyboardType.COMPARISON
        } else {
            MathKeyboardType.NUMBER
        }
    )
}

// 界面
@Composable
fun MathPracticePage(params: PracticeParams, questions: List<QuestionBean>) {
    // viewModel() uses the factory only when no model exists yet for this owner. Later
    // recompositions with different questions or params keep the model that was first created.
    val model: MathPracticeViewModel =
        viewModel(factory = MathPracticeViewModelFactory(questions = questions, params = params))
    PracticeBackgroundEffect(model)
    val scope = rememberCoroutineScope()
    val controller = rememberHandwritingController()
    SystemAppearance(darkIcons = false)
    // The system back key and the title-bar back button both go through requestExit instead of
    // navigating. The only popBackStack on this page is in the exit dialog's confirm branch.
    BackHandler {
        model.requestExit()
    }
    KeepScreenOn()
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.White).safeSystemBarsPadding()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                CommonTitleBar(
                    title = params.title,
                    onBackClick = { model.requestExit() },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    backgroundColor = Color.Transparent,
                )
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        PracticeProgressComponent(
                            modifier = Modifier
                                .padding(horizontal = 12.dp)
                                .fillMaxWidth()
                                .height(44.dp),
                            index = model.currentIndex,
                            questionCount = model.getQuestionList().size,
                        )
                        Box(modifier = Modifier.fillMaxSize()) {
                            // This guard keeps getCurrentQuestion from being read when there are
                            // no questions. The progress bar above still shows a count of 0.
                            if (model.getQuestionList().isNotEmpty()) {
                                // isLastQuestion compares the index with lastIndex. With 5
                                // questions, lastIndex is 4, so the flag is true at index 4 and
                                // false at index 3. On next, the page only plays the NEXT sound.
                                // The first value from onInputValueChange is ignored, and only the
                                // formatted value is stored in inputAnswer.
                                MathPracticeItemView(
                                    modifier = Modifier.fillMaxSize(),
                                    config = model.getCurrentQuestion().value.toItemConfig(
                                        isLastQuestion = model.currentIndex.intValue >= model.getQuestionList().lastIndex,
                                    ),
                                    onNextQuestion = {
                                        model.playSound(SoundType.NEXT)
                                    },
                                    onSubmitAnswer = { model.submitAnswer() },
                                    onInputValueChange = { _, formattedValue ->
                                        model.inputAnswer.value = formattedValue
                                    },
                                    onShowSkipDialog = { skipDone, skipCancel ->
                                        model.showSkipDialog(skipDone, skipCancel)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
        // The offset lambda returns minus the full width, so the overlay slides in from the left
        // edge and leaves the same way, over 300 ms.
        AnimatedVisibility(
            visible = model.handwritingVisible.value,
            enter = slideInHorizontally(animationSpec = tween(300)) { -it },
            exit = slideOutHorizontally(animationSpec = tween(300)) { -it }) {
            HandwritingOverlay(controller, model)
        }
        // The dialog is always composed. Whether it shows depends on the skipDialogVisible state
        // the model passes in, and a chosen reason is sent to the model by its id only.
        CommonSkipDialog(
            showDialog = model.skipDialogVisible,
            options = model.skipReasons,
            dismiss = { model.dismissSkipDialog() },
            onClick = { reason -> model.confirmSkip(reason.id) }
        )
        // This overlay is declared after the handwriting layer and the skip dialog, so it is drawn
        // above them. It fades in from 0.4 alpha over 200 ms and fades out over 500 ms, which is
        // the hideDelayMillis wait.
        AnimatedVisibility(
            visible = model.startAnimationVisible.value,
            enter = fadeIn(animationSpec = tween(200), initialAlpha = 0.4f),
            exit = fadeOut(animationSpec = tween(500), targetAlpha = 0.0f)
        ) {
            StartAnimationOverlay(scope, model)
        }
        // The dialog is composed only while exitDialogVisible is true, and the same state is
        // passed in. A confirmed choice pops the back stack, and a declined one does nothing here.
        if (model.exitDialogVisible.value) {
            PracticeExitDialog(
                showDialog = model.exitDialogVisible,
                onUserClick = { confirmed ->
                    if (confirmed) {
                        ZNavigator.popBackStack()
                    }
                },
            )
        }
    }
}
