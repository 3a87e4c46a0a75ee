/*
 * Renders a typed cloze in two layers: the first overload draws the words and blank fields and
 * reports edits, and the second wraps it in a page with a title and a two-tap button. The outer
 * one collects typed text in answerMap keyed by blank id. Its button first submits the answers in
 * blank order through viewModel.onAnswer and sets isSubmitted, and on a later tap calls onNext.
 * isSubmitted is also the inner widget's isAnswered, so submitting locks the fields and colours
 * each one right or wrong. Visibility follows questionKeyFlow, and the first blank is focused
 * whenever the page becomes visible while still open.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.common.projectbase.model.QuestionBean
import kotlinx.coroutines.launch

/** Gives focus to a blank; a requester not yet attached is ignored. */
internal fun requestBlankFocus(requester: FocusRequester) {
    // Any exception from requestFocus is swallowed here, not only the one for a requester that is
    // not yet attached.
    runCatching { requester.requestFocus() }
}

/**
 * A cloze text: its words flow like text and each blank is a small text field. onBlankSelected
 * gets a blank's id and field when it takes focus, onAnswer its id and text on every edit; after
 * an edit that fills the blank's answer length, focus moves to the next blank. Once answered,
 * blanks are shown right ([filledColor] border) or wrong (red) and can't be edited.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnglishFillWidget(
    clozeQuestion: ClozeQuestion,
    onBlankSelected: (String, MutableState<TextFieldValue>?) -> Unit,
    onAnswer: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    fontSize: Int = 20,
    lineHeight: Int = 32,
    textColor: Color = Color(0xFF4C4C4C),
    showUnderline: Boolean = true,
    focusColor: Color = Color(0xFF7B6CFF),
    blankColor: Color = Color(0xFFE0E4ED),
    filledColor: Color = Color(0xFFA695F3),
    isAnswered: MutableState<Boolean>,
    isViewVisible: MutableState<Boolean>,
    enabled: Boolean = true,
    questionTarget: String = "",
) {
    // Blanks keep their order in parts; the outer overload builds blankIds with the same filter,
    // so ids and answer order line up.
    val blanks = clozeQuestion.parts.filterIsInstance<ClozeQuestion.Part.Blank>()
    // Rebuilt only when clozeQuestion changes by equality; blank ids must be distinct, because
    // associate keeps only the last entry for a repeated id.
    val fields = remember(clozeQuestion) { blanks.associate { it.id to mutableStateOf(TextFieldValue("")) } }
    val requesters = remember(clozeQuestion) { blanks.associate { it.id to FocusRequester() } }
    // Starts on the first blank so its border shows focusColor before any focus event; with no
    // blanks it is an empty string and matches no part.
    var focusedId by remember(clozeQuestion) { mutableStateOf(blanks.firstOrNull()?.id.orEmpty()) }
    val scope = rememberCoroutineScope()
    val style = TextStyle(color = textColor, fontSize = fontSize.sp, lineHeight = lineHeight.sp)

    // Reruns when visibility flips or the question changes; onBlankSelected is called before focus
    // is requested, and onFocusChanged calls it again once focus lands.
    LaunchedEffect(isViewVisible.value, clozeQuestion) {
        val first = blanks.firstOrNull() ?: return@LaunchedEffect
        if (isViewVisible.value && enabled && !isAnswered.value) {
            onBlankSelected(first.id, fields[first.id])
            requesters[first.id]?.let { requestBlankFocus(it) }
        }
    }

    FlowRow(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each word is its own Text with a trailing space so FlowRow can wrap between words; empty
        // pieces from repeated spaces are dropped.
        clozeQuestion.parts.forEach { part ->
            when (part) {
                is ClozeQuestion.Part.Text -> part.content.split(" ").filter { it.isNotEmpty() }.forEach { word ->
                    Text(text = "$word ", style = style, modifier = Modifier.align(Alignment.CenterVertically))
                }
                is ClozeQuestion.Part.Blank -> {
                    // This cannot throw, since fields was built from these same blanks.
                    val field = fields.getValue(part.id)
                    val answered = isAnswered.value
                    // Ignores case and outer whitespace, so " Apple " matches the answer "apple";
                    // an empty answer counts as right only when the field is empty too.
                    val right = field.value.text.trim().equals(part.answer.trim(), ignoreCase = true)
                    // Order matters: once answered, right or wrong wins over focus, and before
                    // that only the focused blank shows focusColor.
                    val borderColor = when {
                        answered && right -> filledColor
                        answered -> Color(0xFFFF5A5A)
                        focusedId == part.id -> focusColor
                        else -> blankColor
                    }
                    // Besides enabled=false, onValueChange drops edits itself when answered or
                    // disabled, so no callback can change a locked blank.
                    BasicTextField(
                        value = field.value,
                        onValueChange = { value ->
                            if (answered || !enabled) return@BasicTextField
                            field.value = value
                            onAnswer(part.id, value.text)
                            if (part.answer.isNotEmpty() && value.text.length >= part.answer.length) {
                                // Runs on every edit whose length reaches the answer length, e.g.
                                // answer "cat" after typing "cat" or "cats"; an empty answer never
                                // moves focus, and the job is cancelled when the widget leaves
                                // composition.
                                scope.launch { moveFocusAfterDelay(part, requesters) }
                            }
                        },
                        enabled = enabled && !answered,
                        singleLine = true,
                        textStyle = style.copy(fontWeight = FontWeight.Medium),
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .padding(end = 6.dp)
                            .widthIn(min = part.minWidth.dp)
                            .focusRequester(requesters.getValue(part.id))
                            .onFocusChanged {
                                // Focus loss changes nothing, so focusedId keeps the last focused
                                // blank until another one gains focus.
                                if (it.isFocused) {
                                    focusedId = part.id
                                    onBlankSelected(part.id, field)
                                }
                            }
                            .then(
                                if (showUnderline) Modifier.border(1.dp, borderColor, RoundedCornerShape(4.dp)) else Modifier
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    // A wrong answered blank shows the correct answer beside it, or questionTarget
                    // when that answer is empty.
                    if (answered && !right) {
                        Text(
                            text = part.answer.ifEmpty { questionTarget },
                            style = style.copy(color = filledColor),
                            modifier = Modifier.align(Alignment.CenterVertically).padding(end = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Cloze to type (type 312): the blanks are typed in; the button checks them through
 * [EnglishPracticeViewModel.onAnswer] and, once answered, moves on with [onNext].
 */
@Composable
fun EnglishFillWidget(
    modifier: Modifier,
    question: QuestionBean,
    viewModel: EnglishPracticeViewModel,
    nextBtnText: MutableState<String>,
    isNextBtnEnable: MutableState<Boolean>,
    onNext: () -> Unit,
) {
    // Reset when qid changes; each edit replaces the whole map, which makes the ready check below
    // recompose.
    var answerMap by remember(question.qid) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Not keyed on the question; only the collector below writes it.
    val isViewVisible = remember { mutableStateOf(false) }
    // Collects while this composable stays composed; the page counts as visible when the flow's
    // current key equals this question's id.
    LaunchedEffect(Unit) {
        viewModel.questionKeyFlow.collect { key -> isViewVisible.value = key == question.resolveQuestionId() }
    }
    // Built from content and answers, with missing values taken as empty, and rebuilt only when
    // qid changes.
    val parts = remember(question.qid) { viewModel.buildClozeParts(question.content ?: "", question.answers ?: emptyList()) }
    val blankIds = parts.filterIsInstance<ClozeQuestion.Part.Blank>().map { it.id }
    Column(modifier = modifier.background(Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                text = question.title ?: "",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp)
            )
            // Blank selection is ignored here, and answers reach this page only through onAnswer;
            // fields are disabled while the view model is transitioning.
            EnglishFillWidget(
                clozeQuestion = ClozeQuestion(parts),
                onBlankSelected = { _, _ -> },
                onAnswer = { id, answer -> answerMap = answerMap + (id to answer) },
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp).fillMaxWidth(),
                isAnswered = viewModel.isSubmitted,
                isViewVisible = isViewVisible,
                enabled = !viewModel.transitioning.value,
                questionTarget = question.questionTarget.orEmpty()
            )
        }
        Box(
            modifier = Modifier.padding(start = 25.dp, end = 25.dp, bottom = 40.dp).fillMaxWidth().height(59.dp),
            contentAlignment = Alignment.Center
        ) {
            // Ready once submitted, or when every blank holds non-blank text; with no blanks all()
            // is true, so the button is ready at once.
            val ready = viewModel.isSubmitted.value || blankIds.all { !answerMap[it].isNullOrBlank() }
            Box(
                modifier = Modifier
                    .width(147.dp)
                    .height(59.dp)
                    .background(if (ready && isNextBtnEnable.value) Color(0xFF7B6CFF) else Color(0xFFD0D5E1), RoundedCornerShape(16.dp))
                    .clickable(enabled = ready && isNextBtnEnable.value) {
                        // The first tap submits one answer per blank in order, with an empty
                        // string for any blank never typed in, and only then marks the question
                        // submitted; a later tap moves on.
                        if (!viewModel.isSubmitted.value) {
                            viewModel.onAnswer(blankIds.map { answerMap[it].orEmpty() }, question)
                            viewModel.isSubmitted.value = true
                        } else {
                            onNext()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The label comes from the caller; this widget never changes it between submit and
                // next.
                Text(text = nextBtnText.value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

