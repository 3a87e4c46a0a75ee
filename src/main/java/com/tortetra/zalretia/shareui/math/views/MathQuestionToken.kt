/*
 * Models a math question as a sealed set of token kinds, so a `when` over a token can cover every
 * case without an `else`.
 */
package com.tortetra.zalretia.shareui.math.views

sealed class MathQuestionToken {
    data class PlainText(val text: String) : MathQuestionToken()
    data class InlineInput(
        val answer: String,
        val answerIndex: Int
    ) : MathQuestionToken()
    /**
     * The hint, expected answer and editable flag are kept for each half, so one half can be
     * non-editable while the other takes input.
     */
    data class FractionInput(
        val numeratorHint: String,
        val denominatorHint: String,
        val answerNumerator: String,
        val answerDenominator: String,
        val answerIndex: Int,
        val editableNumerator: Boolean,
        val editableDenominator: Boolean
    ) : MathQuestionToken()
    data class StaticFraction(
        val numerator: String,
        val denominator: String
    ) : MathQuestionToken()
}
