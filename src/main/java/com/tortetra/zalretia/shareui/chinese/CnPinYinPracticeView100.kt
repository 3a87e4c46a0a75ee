/*
 * Renders a pinyin fill-in-the-blank exercise. The question text is split on whitespace into words
 * and blank markers, and each blank becomes a clickable underlined slot. A row of option buttons
 * fills the current slot. The main composable holds all the state: two lists with one entry per
 * slot (the text shown and the option chosen), plus the current slot, the wrong slots and an
 * answer-shown flag, all rebuilt when the question inputs change. The bottom button grades every
 * slot, reports through onResult, and either advances at once or shows the correct answers for
 * three seconds before calling onNext.
 */
package com.tortetra.zalretia.shareui.chinese

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_primary
import com.tortetra.zalretia.base.ui.color_right
import com.tortetra.zalretia.base.ui.user_wrong
import com.tortetra.zalretia.base.views.ChooseItemBean
import com.tortetra.zalretia.base.views.CommonButton

import kotlin.math.max

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Marker in selectedOptionIds for a slot that holds no option; option indices are never negative,
 * so indexOf lookups for an option never match it.
 */
private const val NoOptionSelected = -1

/**
 * 拼音填空题：题目中的空格用横线表示，点击选项依次填入。
 */
@Composable
fun CnPinYinPracticeView100(
    modifier: Modifier = Modifier,
    title: String,
    content: String,
    options: List<ChooseItemBean>,
    isSequenceAnswer: Boolean = false,
    answers: List<String>,
    fontFamily: FontFamily,
    optionFontFamily: FontFamily? = null,
    hasNext: Boolean = true,
    onSelect: (Int, String) -> Unit,
    onResult: (checkSuccess: Boolean) -> Unit,
    onNextClick: () -> Unit,
    onNext: () -> Unit
) {

    // Scope tied to this composition; it runs the three-second delay after a wrong submission.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Re-parsed only when content changes; e.g. "ni |____| hao" gives Text, Blank, Text.
    val questionUnits = remember(content) { parsePinYinQuestionUnits(content) }

    // Number of slots; it sizes both per-slot lists below.
    val blankCount = remember(questionUnits) { questionUnits.count { it is PinYinQuestionUnit.Blank } }

    // One key built from every input that defines a question, so a new title, answer list or
    // option list resets all per-question state even when content is unchanged. Options add only
    // their id and text, so a change in displayText alone does not reset.
    val resetInputsKey = remember(title, content, answers, options) {
        buildString {
            append(title)
            append("#")
            append(content)
            append("#")
            answers.forEach { answer ->
                append(answer)
                append("|")
            }
            append("#")
            options.forEach { option ->
                append(option.id)
                append(":")
                append(option.text)
                append("|")
            }
        }
    }

    // One entry per slot with the text placed there; an empty string means unfilled, which
    // isAnswerCorrect counts as wrong and nextBlankIndexAfter treats as a target.
    val displayInputs = remember(resetInputsKey, blankCount) {
        mutableStateListOf<String>().apply {
            repeat(blankCount) {
                add("")
            }
        }
    }

    // Runs parallel to displayInputs: for each slot, the position in options (not the option id)
    // of the option placed there. An option counts as used while its position appears here, so it
    // fills at most one slot at a time.
    val selectedOptionIds = remember(resetInputsKey, blankCount) {
        mutableStateListOf<Int>().apply {
            repeat(blankCount) {
                add(NoOptionSelected)
            }
        }
    }

    // 答错的空格下标，用于展示正确答案
    val wrongEntryIndices = remember(resetInputsKey) { mutableStateListOf<Int>() }

    // Slot that the next option tap fills; every reader clamps it into range first.
    val currentEntryIndex = remember(resetInputsKey) { mutableIntStateOf(0) }

    // 按钮可用状态；答错后禁用，展示答案期间不可再次点击。
    val isButtonEnabled = remember(resetInputsKey) { mutableStateOf(true) }

    // Set after a wrong submission; it blocks slot selection and option taps until the next
    // question resets it.
    val isShowAnswer = remember(resetInputsKey) { mutableStateOf(false) }

    // Correct text shown under a wrong slot. In non-sequence mode, a slot past the end of the
    // answer list falls back to the first answer; e.g. answers ["ma"] with three slots shows "ma"
    // under each. In sequence mode it gives the answer at the same position, or "".
    fun answerFor(entryIndex: Int): String {
        if (answers.isEmpty()) return ""
        if (!isSequenceAnswer) return answers.getOrNull(entryIndex) ?: answers.first()
        return answers.getOrNull(entryIndex) ?: ""
    }

    // An empty slot is always wrong. In non-sequence mode any listed answer is accepted in any
    // slot, so two slots may hold the same answer. In sequence mode slot i must equal answers[i]
    // exactly.
    fun isAnswerCorrect(entryIndex: Int): Boolean {
        val userInput = displayInputs.getOrNull(entryIndex) ?: ""
        if (userInput.isEmpty()) return false
        return if (!isSequenceAnswer) {
            userInput in answers
        } else {
            userInput == answers.getOrNull(entryIndex).orEmpty()
        }
    }

    // Returns the first empty slot after fromIndex and does not wrap to earlier ones; if there is
    // none, it stays on fromIndex (clamped). It returns -1 only when there are no slots. E.g.
    // inputs ["a","","b",""]: from 0 gives 1, from 3 gives 3.
    fun nextBlankIndexAfter(fromIndex: Int): Int {
        if (displayInputs.isEmpty()) return -1
        for (i in fromIndex + 1..displayInputs.lastIndex) {
            if (displayInputs[i].isEmpty()) return i
        }
        return fromIndex.coerceIn(0, displayInputs.lastIndex)
    }

    // Ignored while answers are shown or for an index outside the slots.
    fun selectBlank(entryIndex: Int) {
        if (isShowAnswer.value || entryIndex !in displayInputs.indices) return
        currentEntryIndex.intValue = entryIndex
    }

    // Empties a slot and frees its option for reuse. It also drops the slot's wrong mark, makes it
    // the current slot and reports "" through onSelect.
    fun clearBlank(entryIndex: Int) {
        if (entryIndex !in displayInputs.indices) return
        displayInputs[entryIndex] = ""
        if (entryIndex in selectedOptionIds.indices) {
            selectedOptionIds[entryIndex] = NoOptionSelected
        }
        wrongEntryIndices.remove(entryIndex)
        currentEntryIndex.intValue = entryIndex
        onSelect(entryIndex, "")
    }

    // Puts an option's text into a slot, records which option it was, clears the slot's wrong mark
    // and reports through onSelect. A slot or option index out of range does nothing.
    fun fillBlank(entryIndex: Int, optionIndex: Int, value: String) {
        if (entryIndex !in displayInputs.indices || optionIndex !in options.indices) return
        displayInputs[entryIndex] = value
        if (entryIndex in selectedOptionIds.indices) {
            selectedOptionIds[entryIndex] = optionIndex
        }
        wrongEntryIndices.remove(entryIndex)
        onSelect(entryIndex, value)
        // Advances only after displayInputs is updated, so the slot just filled is no longer seen
        // as empty.
        currentEntryIndex.intValue = nextBlankIndexAfter(entryIndex)
    }

    // The question area takes the remaining height and scrolls, with the submit button fixed
    // beneath it.
    Column(
        modifier = modifier
            .padding(start = 25.dp, top = 20.dp, end = 25.dp)
            .navigationBarsPadding()
    ) {
        // weight(1f) gives this part the leftover height, so long content scrolls while the button
        // stays visible.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
        ) {
            Text(
                text = title,
                style = commonTextStyle(
                    color = color_333,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily
                )
            )
            // Question words and slots use optionFontFamily when given, otherwise the title font.
            PinYinQuestionContent(
                modifier = Modifier
                    .padding(top = 40.dp)
                    .fillMaxWidth(),
                units = questionUnits,
                displayInputs = displayInputs,
                currentEntryIndex = if (displayInputs.isEmpty()) {
                    -1
                } else {
                    // Clamped so a stale index never points past the last slot; -1 when there are
                    // no slots.
                    currentEntryIndex.intValue.coerceIn(0, displayInputs.lastIndex)
                },
                wrongEntryIndices = wrongEntryIndices.toSet(),
                answerForEntry = ::answerFor,
                fontFamily = optionFontFamily ?: fontFamily,
                isInputEnabled = !isShowAnswer.value,
                onEntryClick = ::selectBlank
            )

            FlowRow(
                modifier = Modifier
                    .padding(top = 40.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each option reads the same clamped current slot; with no slots it is -1, which
                // disables every option button.
                options.forEachIndexed { itemIndex, item ->
                    val selectedEntryIndex = if (displayInputs.isEmpty()) {
                        -1
                    } else {
                        currentEntryIndex.intValue.coerceIn(0, displayInputs.lastIndex)
                    }
                    val optionText = item.text
                    // An option is used when its position is recorded in any slot.
                    val isUsed = selectedOptionIds.indexOf(itemIndex) >= 0
                    // The button label prefers a non-empty displayText, but the value filled in
                    // and graded is always text.
                    val buttonText = item.displayText?.takeIf { it.isNotEmpty() } ?: optionText
                    PinYinOptionButton(
                        text = buttonText,
                        answer = optionText,
                        isUsed = isUsed,
                        fontFamily = fontFamily,
                        isEnabled = selectedEntryIndex >= 0,
                        onClick = {
                            if (isShowAnswer.value) return@PinYinOptionButton
                            val optionPosition = selectedOptionIds.indexOf(itemIndex)
                            if (optionPosition >= 0) {
                                // Tapping a placed option takes it out of whichever slot holds it,
                                // which need not be the current slot.
                                clearBlank(optionPosition)
                            } else {
                                // Otherwise it fills the current slot. Any option already there is
                                // overwritten in selectedOptionIds and becomes free again.
                                fillBlank(
                                    entryIndex = selectedEntryIndex,
                                    optionIndex = itemIndex,
                                    value = optionText
                                )
                            }
                        }
                    )
                }
            }
        }
        // Submit button; its label depends on hasNext.
        CommonButton(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 20.dp)
                .width(147.dp),
            size = 59,
            text = if (hasNext) "下一题" else "完成",
            textStyle = commonTextStyle(
                color = Color.White,
                fontSize = 16.sp,
                fontFamily = fontFamily,
                fontWeight = FontWeight.Bold
            ),
            enableState = isButtonEnabled,
            onClick = {
                if (isButtonEnabled.value) {
                    // onNextClick fires only while the button state is enabled; the grading below
                    // runs on every click that reaches this handler.
                    onNextClick()
                }
                val wrongEntries =
                    displayInputs.indices.filterNot { entryIndex -> isAnswerCorrect(entryIndex) }
                onResult(wrongEntries.isEmpty())
                if (wrongEntries.isNotEmpty()) {
                    // Records the wrong slots so each shows the struck-out input and the correct
                    // answer.
                    wrongEntryIndices.clear()
                    wrongEntryIndices.addAll(wrongEntries)
                    // Locks the button and inputs, then advances after 3000 ms; because the
                    // coroutine runs in scope, it is cancelled if this view leaves composition.
                    isButtonEnabled.value = false
                    isShowAnswer.value = true
                    scope.launch {
                        delay(3000)
                        onNext()
                    }
                } else {
                    // All slots correct: clear any marks and advance at once.
                    wrongEntryIndices.clear()
                    onNext()
                }
            })
    }
}

/**
 * Lays the parsed units out in a wrapping row and numbers the blanks in order, so each slot's
 * index matches its position in displayInputs.
 */
@Composable
private fun PinYinQuestionContent(
    modifier: Modifier = Modifier,
    units: List<PinYinQuestionUnit>,
    displayInputs: List<String>,
    currentEntryIndex: Int,
    wrongEntryIndices: Set<Int>,
    answerForEntry: (Int) -> String,
    fontFamily: FontFamily,
    isInputEnabled: Boolean,
    onEntryClick: (Int) -> Unit
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Counts blanks as they are emitted; Text units do not advance it, so slot n is the n-th
        // Blank.
        var entryIndex = 0
        units.forEach { unit ->
            when (unit) {
                is PinYinQuestionUnit.Text -> {
                    Text(
                        text = unit.text,
                        style = commonTextStyle(
                            color = color_111,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = fontFamily
                        )
                    )
                }

                PinYinQuestionUnit.Blank -> {
                    // Captured copy so each click lambda keeps its own index rather than the
                    // counter's final value.
                    val currentIndex = entryIndex
                    PinYinInputSlot(
                        label = displayInputs.getOrNull(currentIndex).orEmpty(),
                        answer = answerForEntry(currentIndex),
                        isSelected = currentIndex == currentEntryIndex,
                        isWrong = wrongEntryIndices.contains(currentIndex),
                        fontFamily = fontFamily,
                        isInputEnabled = isInputEnabled,
                        onClick = { onEntryClick(currentIndex) }
                    )
                    entryIndex = currentIndex + 1
                }
            }
        }
    }
}

/**
 * Draws one blank as an underline whose color depends on its state; its text depends on whether
 * grading marked it wrong.
 */
@Composable
private fun PinYinInputSlot(
    label: String,
    answer: String,
    isSelected: Boolean,
    isWrong: Boolean,
    fontFamily: FontFamily,
    isInputEnabled: Boolean,
    onClick: () -> Unit
) {
    // Wrong takes priority over selected, and selected over neutral; color changes animate over
    // 220 ms.
    val borderColor by animateColorAsState(
        targetValue = if (isWrong) {
            user_wrong
        } else if (isSelected) {
            color_primary
        } else {
            Color(0xFFE0E4ED)
        },
        animationSpec = tween(durationMillis = 220),
        label = "PinYinInputUnderline"
    )
    // With indication set to null, taps show no ripple; clicks are off while answers are shown.
    val interactionSource = remember { MutableInteractionSource() }
    // widthIn keeps an empty slot at least 58 dp wide, so it stays visible and tappable.
    Row(
        modifier = Modifier
            .widthIn(min = 58.dp)
            .drawUnderline(borderColor, 2.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isInputEnabled,
                onClick = onClick
            )
            .padding(start = 4.dp, end = 4.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A wrong slot shows the user's text struck through, if there is any, followed by the
        // correct answer; an empty wrong slot shows only the answer, with no leading gap.
        if (isWrong) {
            if (label.isNotEmpty()) {
                Text(
                    text = label,
                    style = commonTextStyle(
                        color = user_wrong,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = fontFamily,
                        textDecoration = TextDecoration.LineThrough
                    )
                )
            }
            Text(
                text = answer,
                modifier = Modifier.padding(start = if (label.isEmpty()) 0.dp else 4.dp),
                style = commonTextStyle(
                    color = color_right,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily
                )
            )
        } else {
            // Normal state: the filled text, in the primary color when this is the current slot.
            Text(
                text = label,
                style = commonTextStyle(
                    color = if (isSelected) color_primary else color_111,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamily
                )
            )
        }
    }
}

/**
 * Option chip with used and unused styling; its width grows with the longer of its label and its
 * answer.
 */
@Composable
private fun PinYinOptionButton(
    text: String,
    answer: String,
    isUsed: Boolean,
    fontFamily: FontFamily,
    isEnabled: Boolean,
    onClick: () -> Unit
) {
    val textStyle = commonTextStyle(
        color = if (isUsed) Color.White else Color(0xFF4C4C4C),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = fontFamily
    )
    // The width is length × 10 + 36 dp, with a minimum of 56; e.g. "zhong" (5 chars) gives 86 dp,
    // and "a" gives 46, raised to 56.
    val buttonWidth = remember(answer, text) { max(56, max(answer.length, text.length) * 10 + 36).dp }
    // CommonButton takes a state holder, so a remembered state is rewritten from isEnabled on each
    // recomposition.
    val enabledState = remember { mutableStateOf(isEnabled) }
    enabledState.value = isEnabled
    // Used options switch to the filled shadow and face colors. The disabled colors show only when
    // there are no slots, the one case where isEnabled is false.
    val shadowColor = if (isUsed) Color(0xFF9087F2) else Color(0xFFD0D5E1)
    val backgroundColor = if (isUsed) Color(0xFFA7A3F1) else Color(0xFFF5F7FB)
    CommonButton(
        modifier = Modifier.width(buttonWidth),
        size = 40,
        pressOffset = 3,
        cornerRadius = 10,
        text = text,
        textStyle = textStyle,
        backgroundColor = shadowColor,
        foregroundColor = backgroundColor,
        enableState = enabledState,
        disabledBackgroundColor = Color(0xFFD0D5E1),
        disabledForegroundColor = Color(0xFFF5F7FB),
        disabledTextStyle = textStyle,
        onClick = onClick,
    )
}

// 在组件底部绘制一条横线
private fun Modifier.drawUnderline(color: Color, thickness: Dp): Modifier = drawBehind {
    // The line is centered half a stroke above the bottom edge, so the whole stroke stays inside
    // the bounds.
    val strokeWidth = thickness.toPx()
    val y = size.height - strokeWidth / 2f
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = strokeWidth
    )
}

/**
 * Splits on any run of whitespace. The exact token "|____|" becomes a blank and every other token
 * becomes a text word. Content that is only whitespace gives no units. Markers must have
 * whitespace around them; "ni|____|" stays one text token.
 */
private fun parsePinYinQuestionUnits(question: String): List<PinYinQuestionUnit> {
    if (question.isBlank()) return emptyList()
    return question
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .map { token ->
            when (token) {
                "|____|" -> PinYinQuestionUnit.Blank
                else -> PinYinQuestionUnit.Text(token)
            }
        }
}
