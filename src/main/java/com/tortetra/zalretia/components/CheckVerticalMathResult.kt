/*
 * Reports the engine's user answer on every call, then grades it against the correct result.
 */
package com.tortetra.zalretia.components

fun checkVerticalMathResult(
    state: VerticalMathEngine,
    onResultInputChanged: ((String) -> Unit)?,
    onResultChanged: ((String, Boolean) -> Unit)?,
) {
    val userResult = state.getUserResult()
    onResultInputChanged?.invoke(userResult)

    val correctNormalized = state.getCorrectResult()
    // Grading waits until the answer is non-empty and as long as the correct one.
    if (userResult.isNotEmpty() && userResult.length == correctNormalized.length) {
        onResultChanged?.invoke(userResult, userResult == correctNormalized)
    }
}
