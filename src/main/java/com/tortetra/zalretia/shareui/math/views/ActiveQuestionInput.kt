package com.tortetra.zalretia.shareui.math.views

/**
 * Состояние активного ввода в вопросе.
 */
sealed class ActiveQuestionInput {
    /**
     * Ввод в дробном placeholder.
     */
    data class Fraction(
        val answerIndex: Int,
        val field: FractionField
    ) : ActiveQuestionInput()

    /**
     * Ввод в обычном inline-input.
     */
    data class Inline(
        val answerIndex: Int
    ) : ActiveQuestionInput()
}
