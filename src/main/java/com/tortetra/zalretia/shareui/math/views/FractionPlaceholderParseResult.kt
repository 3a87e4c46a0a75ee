package com.tortetra.zalretia.shareui.math.views

/**
 * Результат разбора дробного placeholder в question-маске.
 *
 * @property leadingTextEnd Индекс конца обычного текста перед дробью.
 * @property nextCursor Индекс, с которого parser должен продолжить разбор.
 * @property token Распознанный дробный placeholder.
 */
internal data class FractionPlaceholderParseResult(
    val leadingTextEnd: Int,
    val nextCursor: Int,
    val token: MathQuestionToken.FractionInput
)
