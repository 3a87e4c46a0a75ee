/*
 * Compares the division engine's typed quotient and remainder with its answers once the inputs are
 * ready. Realtime values go to onRealtimeChanged only when they differ from the two MutableStates,
 * which persist between calls and are updated after each report. The correctness callback fires
 * only when digit lengths match the answers, so partial entry is not judged.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.compose.runtime.MutableState

internal fun syncRealtimeResults(
    inputsReady: Boolean,
    engine: VerticalDivisionEngine,
    onRealtimeChanged: ((String, String) -> Unit)?,
    onResultChanged: ((String, String, Boolean) -> Unit)?,
    lastRealtimeQuotient: MutableState<String>,
    lastRealtimeRemainder: MutableState<String>
) {
    val inputsComplete = inputsReady
    if (!inputsComplete) return

    val quotientInput = engine.buildQuotientString()
    val remainderCells = engine.cells.filter { it.type == "remainder" }
    val rawRemainder = engine.buildRemainderString()
    // The realtime remainder is only reported once a remainder cell has input
    val remainderInput = if (remainderCells.any { it.input.isNotEmpty() }) rawRemainder else ""
    if (quotientInput != lastRealtimeQuotient.value || remainderInput != lastRealtimeRemainder.value) {
        onRealtimeChanged?.invoke(quotientInput, remainderInput)
        lastRealtimeQuotient.value = quotientInput
        lastRealtimeRemainder.value = remainderInput
    }

    val answerQuotient = engine.quotient
    val answerRemainder = engine.remainder
    // Dots are ignored, so "1.5" and "15" count as the same length.
    val isLengthMismatch = quotientInput.replace(".", "").length != answerQuotient.replace(".", "").length
    // Remainder length matters only for integer division with a nonzero answer remainder.
    val isRemainderLengthMismatch = !engine.calculateDecimal && answerRemainder != "0" && rawRemainder.length != answerRemainder.length
    if (isLengthMismatch || isRemainderLengthMismatch) return

    val isQuotientCorrect = quotientInput == answerQuotient
    // In decimal mode the remainder never affects correctness.
    val isRemainderCorrect = engine.calculateDecimal || rawRemainder == answerRemainder
    val isAllCorrect = isQuotientCorrect && isRemainderCorrect
    onResultChanged?.invoke(quotientInput, rawRemainder, isAllCorrect)
}
