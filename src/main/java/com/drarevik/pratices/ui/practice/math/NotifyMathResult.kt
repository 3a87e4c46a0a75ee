/*
 * Forwards the engine's result input on every call, and reports correctness once the input is as
 * long as the expected digits.
 */
package com.drarevik.pratices.ui.practice.math

internal fun notifyMathResult(
    state: VerticalMathEngine,
    onResultInputChanged: ((String) -> Unit)?,
    onResultChanged: ((String, Boolean) -> Unit)?
) {
    val input = state.resultWithDecimal
    onResultInputChanged?.invoke(input)
    val expected = state.resultDigits
    // Partial input, such as 2 of 3 digits, reports nothing.
    if (input.isNotEmpty() && input.length == expected.length) {
        onResultChanged?.invoke(input, input == expected)
    }
}
