/*
 * Shows one maths question with skip and submit keys above a number or comparison keyboard. A
 * MathQuestionViewController, a submitting flag and a session are remembered per questionId, so a
 * new question id resets them. Every edit is reported as the edited blank plus all blank inputs
 * joined by joinedInput. The submitting flag gates the keys, the keyboard and the delete key, and
 * submit hands the wrong-answer result to SubmissionResetJob on this composition's scope.
 */
package com.tortetra.zalretia.shareui.math

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.shareui.math.views.MathQuestionView
import com.tortetra.zalretia.shareui.math.views.MathQuestionViewConfig
import com.tortetra.zalretia.shareui.math.views.MathQuestionViewController
import com.tortetra.zalretia.shareui.math.views.rememberMathQuestionViewController
import kotlinx.coroutines.launch

/** Separator of the blanks in the value handed to onInputValueChange. */
private const val ANSWER_SEPARATOR = ","

/**
 * One maths question with its keyboard. Submit shows the wrong blanks (kept for 3 s when there are
 * any), then calls onNextQuestion and onSubmitAnswer. onInputValueChange gets the edited blank and
 * the input of all blanks, in order, joined by a comma.
 */
@Composable
fun MathPracticeItemView(
    modifier: Modifier = Modifier,
    config: MathPracticeItemConfig,
    onNextQuestion: () -> Unit,
    onSubmitAnswer: () -> Unit,
    onInputValueChange: (answerIndex: Int, formattedValue: String) -> Unit,
    onShowSkipDialog: (skipDone: () -> Unit, skipCancel: () -> Unit) -> Unit,
) {
    // A new questionId makes a new session; the old one is handed to SessionDisposeEffect when the
    // key changes or the view leaves composition.
    val session = remember(config.questionId) { MathPracticeSession() }
    DisposableEffect(session) {
        onDispose { SessionDisposeEffect(session).dispose() }
    }
    val isSubmitting = remember(config.questionId) { mutableStateOf(false) }
    // The controller's callback keeps calling the newest onInputValueChange without being rebuilt.
    val currentOnInput = rememberUpdatedState(onInputValueChange)
    // The wrapper keeps the order: onNextQuestion first, then onSubmitAnswer, each time using the
    // latest lambdas.
    val currentOnNext = rememberUpdatedState {
        onNextQuestion()
        onSubmitAnswer()
    }
    // The input callback needs the controller, which is built from this config afterwards; the
    // one-slot holder is filled once it exists. A change before that finds null and is not
    // reported.
    val holder = remember(config.questionId) { arrayOfNulls<MathQuestionViewController>(1) }
    val viewConfig = MathQuestionViewConfig(
        questionId = config.questionId,
        question = config.question,
        placeholder = config.placeholder,
        answers = config.answers,
        fontSize = config.fontSize,
        color = config.questionTextColor,
        fontWeight = config.questionFontWeight,
        fontFamily = config.fontFamily,
        shareUiFontFamily = config.shareUiFontFamily,
        fractionColor = config.fractionTextColor,
        fractionFontWeight = config.fractionFontWeight,
        onInputChange = { index, _ ->
            holder[0]?.let { currentOnInput.value(index, joinedInput(it)) }
        }
    )
    val controller = rememberMathQuestionViewController(viewConfig)
    holder[0] = controller
    val currentController = rememberUpdatedState(controller)
    val scope = rememberCoroutineScope()
    // Once per question the current input of all blanks is reported with index -1, before any
    // edit.
    LaunchedEffect(config.questionId) {
        currentOnInput.value(-1, joinedInput(controller))
    }

    Column(modifier = modifier.background(Color.White)) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            if (config.label.isNotBlank()) {
                Text(text = config.label, fontSize = 14.sp, color = Color(0xFF666666))
                Spacer(Modifier.height(12.dp))
            }
            MathQuestionView(modifier = Modifier.fillMaxWidth(), config = viewConfig, controller = controller)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Skip is ignored while submitting and disables input while the dialog is open;
            // confirming sets submitting, and cancelling turns input back on.
            ActionKey("跳过", Color(0xFFE0E4ED), Color(0xFF4C4C4C)) {
                if (isSubmitting.value) return@ActionKey
                controller.updateInputEnabled(false)
                onShowSkipDialog({ isSubmitting.value = true }, { controller.updateInputEnabled(true) })
            }
            ActionKey(if (config.isLastQuestion) "完成" else "提交", Color(0xFF7B6CFF), Color.White) {
                // Submit needs at least one input and no submission already running; setting the
                // flag first also locks the keyboard.
                if (isSubmitting.value || !controller.hasAnyInput()) return@ActionKey
                isSubmitting.value = true
                controller.showWrongAnswers()
                // The job gets whether any answer is wrong, along with the session, the next
                // callback, the flag and the controller it needs to move on or restore.
                val job = SubmissionResetJob(controller.hasWrongAnswers(), session, currentOnNext, isSubmitting, controller)
                // The job runs on this composition's scope, so it is cancelled if the view leaves
                // composition.
                scope.launch { job.run() }
            }
        }
        MathKeyboard(config.keyboardType, controller, isSubmitting, currentController)
    }
}

/** Input of every blank, in blank order, joined by [ANSWER_SEPARATOR]. */
internal fun joinedInput(controller: MathQuestionViewController): String {
    // The count covers every submitted index up to the highest key, e.g. keys {0, 2} give 3.
    val submitted = controller.submittedAnswers()
    val count = (submitted.keys.maxOrNull() ?: -1) + 1
    val blanks = controller.getTokens().mapNotNull {
        when (it) {
            is com.tortetra.zalretia.shareui.math.views.MathQuestionToken.InlineInput -> it.answerIndex
            is com.tortetra.zalretia.shareui.math.views.MathQuestionToken.FractionInput -> it.answerIndex
            else -> null
        }
    }
    // Blank indexes from the tokens and from the submitted answers are merged and sorted, and
    // missing entries become empty strings; with blanks 0..2 and answers {0:"3", 2:"5"} the result
    // is "3,,5".
    val indexes = (blanks + (0 until count)).distinct().sorted()
    return indexes.joinToString(ANSWER_SEPARATOR) { submitted[it].orEmpty() }
}

/** Gives the question back to the user after a submission: feedback cleared, input enabled. */
internal fun restoreSubmissionState(
    questionController: MathQuestionViewController,
    isSubmittingState: MutableState<Boolean>,
) {
    // The order is feedback cleared, input enabled, then the flag dropped, so keys unlock only
    // after the question is editable again.
    questionController.clearAnswerFeedback()
    questionController.updateInputEnabled(true)
    isSubmittingState.value = false
}

/**
 * pointerInput is keyed on onClick, so the tap detector restarts with each new lambda and always
 * calls the latest one.
 */
@Composable
private fun RowScope.ActionKey(text: String, background: Color, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = color, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun MathKeyboard(
    type: MathKeyboardType,
    controller: MathQuestionViewController,
    isSubmitting: MutableState<Boolean>,
    currentController: androidx.compose.runtime.State<MathQuestionViewController>,
) {
    // NUMBER gives four rows of three keys and COMPARISON one row of three.
    val rows = when (type) {
        MathKeyboardType.NUMBER -> listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "/"))
        MathKeyboardType.COMPARISON -> listOf(listOf(">", "=", "<"))
    }
    val scope = rememberCoroutineScope()
    // The delete handler reaches the controller through the updated State, so it uses the newest
    // controller without being rebuilt.
    val deleteHandler = remember(scope) { NumberActionPressHandler(scope, currentController) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE9E7FF))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        rows.forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { key ->
                    ActionKey(key, Color.White, Color(0xFF333333)) {
                        // Keys do nothing while a submission runs.
                        if (!isSubmitting.value) controller.appendKey(key)
                    }
                }
                // Only the last row gets the delete key, after its keys.
                if (rowIndex == rows.lastIndex) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFD0D5E1))
                            .pointerInput(deleteHandler) {
                                // Delete reacts to onPress rather than onTap and passes the press
                                // offset to the handler; presses are dropped while submitting.
                                detectTapGestures(onPress = { offset ->
                                    if (!isSubmitting.value) with(deleteHandler) { onPress(offset) }
                                })
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "⌫", color = Color(0xFF333333), fontSize = 18.sp)
                    }
                }
            }
        }
    }
}
