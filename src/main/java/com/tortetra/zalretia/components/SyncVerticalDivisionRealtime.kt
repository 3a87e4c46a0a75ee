/*
 * On each call, reports the user's quotient and remainder when they differ from the last reported
 * pair, then grades them once their lengths match the engine's answer. The two MutableState
 * holders keep the last reported pair between calls.
 */
package com.tortetra.zalretia.components

import androidx.compose.runtime.MutableState

fun syncVerticalDivisionRealtime(
    inputsReady: Boolean,
    state: VerticalDivisionEngine,
    onRealtimeChanged: ((String, String) -> Unit)?,
    onResultChanged: ((String, String, Boolean) -> Unit)?,
    lastRealtimeQuotient: MutableState<String>,
    lastRealtimeRemainder: MutableState<String>,
) {
    if (!inputsReady) return
    val uq = state.getUserQuotient()
    val remainderCells = state.allInputCells.filter { it.type == "remainder" }
    val userRemainder = state.getUserRemainder()
    // The realtime remainder is only reported once any remainder cell has input
    val ur = if (remainderCells.any { it.value.isNotEmpty() }) userRemainder else ""
    // The holders are updated only after a report, so the next call compares against this pair.
    if (uq != lastRealtimeQuotient.value || ur != lastRealtimeRemainder.value) {
        onRealtimeChanged?.invoke(uq, ur)
        lastRealtimeQuotient.value = uq
        lastRealtimeRemainder.value = ur
    }
    val cq = state.quotient
    val cr = state.remainder
    // Dots are ignored, so "12.5" matches "125"; remainder length counts only for non-decimal
    // division with a nonzero remainder.
    val lenMatchQ = uq.replace(".", "").length == cq.replace(".", "").length
    val lenMatchR = if (!state.calculateDecimal && cr != "0")
        userRemainder.length == cr.length else true
    if (lenMatchQ && lenMatchR) {
        // In decimal mode the remainder is not graded.
        val allCorrect = uq == cq && (state.calculateDecimal || userRemainder == cr)
        onResultChanged?.invoke(uq, userRemainder, allCorrect)
    }
}
