/*
 * Turns a math question string into a list of MathQuestionToken values for display. Each
 * placeholder occurrence becomes an input token fed from answers by position, numeric a/b pairs
 * become StaticFraction, and a placeholder joined to a number by a slash becomes a FractionInput
 * where only the placeholder side is editable. parseMathQuestion runs parseStructuredMathQuestion
 * first, which normalizes spaces, walks the text one placeholder at a time and merges adjacent
 * plain text. It then hands every PlainText token to splitMathQuestionPlainText, which cuts it
 * into line-break units, holding opening punctuation for the next unit and gluing closing
 * punctuation to the previous one.
 */
package com.tortetra.zalretia.shareui.math.views

/**
 * CJK 开括号/引号；不得单独作为换行起点或终点。
 */
private val OpeningPunctuationChars =
    setOf(
        // 西文引号
        '\u2018', '\u201C',
        // 中文/日文书名号、方括号
        '\u3008', '\u300A', '\u300C', '\u300E', '\u3010', '\u3014',
        // 全角开圆括号
        '\uFF08',
    )

/**
 * CJK 闭括号/引号及句点；不得单独作为换行起点或终点。
 */
private val ClosingPunctuationChars =
    setOf(
        // 西文引号、半角句点与逗号
        '\u2019',
        '\u201D',
        '.',
        ',',
        ';',
        '?',
        '!',
        // CJK 句点与逗号
        '\u3001',
        '\u3002',
        // 中文/日文书名号、方括号
        '\u3009',
        '\u300B',
        '\u300D',
        '\u300F',
        '\u3011',
        '\u3015',
        // 全角闭括号与全角逗号句点
        '\uFF09',
        '\uFF0C',
        '\uFF0E',
        // 全角冒号、分号与问号/感叹号
        '\uFF1A',
        '\uFF1B',
        '\uFF1F',
        '\uFF01',
    )

/**
 * Matches numbers such as "3/4" or "1.5 / 2"; the lookarounds refuse a match touching another
 * digit, dot or slash, so "1/2/3" yields no fraction and stays plain text.
 */
private val StaticFractionRegex = Regex("""(?<![\d./])(\d+(?:\.\d+)?)\s*/\s*(\d+(?:\.\d+)?)(?![\d./])""")
/**
 * Used with matches, so the whole string must be digits with at most one inner decimal part; "",
 * "1." and ".5" fail.
 */
private val NumericFractionComponentRegex = Regex("""\d+(?:\.\d+)?""")

/**
 * The isNotEmpty check keeps an empty string from passing through the vacuous all.
 */
fun String.isClosingPunctuationOnly(): Boolean =
    isNotEmpty() && all { it in ClosingPunctuationChars }

fun String.isOpeningPunctuationOnly(): Boolean =
    isNotEmpty() && all { it in OpeningPunctuationChars }

/**
 * 片段非空且全为 CJK 文字或开/闭标点时返回 true。
 */
fun String.isCjkBreakableTextUnit(): Boolean {
    // Empty input is rejected here because all would return true for it.
    if (isEmpty()) return false
    return all {
        // Any ASCII letter or digit makes the result false, so "中文。" is true but "中a" is false.
        it.isCjkLineBreakCharacter() ||
            it in OpeningPunctuationChars ||
            it in ClosingPunctuationChars
    }
}

/**
 * Tests single UTF-16 chars, so ideographs stored as surrogate pairs fall outside every range.
 */
private fun Char.isCjkLineBreakCharacter(): Boolean =
    // CJK 部首、假名、片假名扩展、CJK 扩展 A、CJK 统一表意文字、韩文音节、兼容表意文字
    this in '\u2E80'..'\u2FFF' ||
        this in '\u3040'..'\u30FF' ||
        this in '\u31F0'..'\u31FF' ||
        this in '\u3400'..'\u4DBF' ||
        this in '\u4E00'..'\u9FFF' ||
        this in '\uAC00'..'\uD7AF' ||
        this in '\uF900'..'\uFAFF'

/**
 * A digit or '.' at the boundary means the placeholder is glued to a number, which blocks fraction
 * pairing.
 */
private fun hasNumericComponentImmediatelyAfter(text: String, boundary: Int): Boolean =
    boundary < text.length && (text[boundary].isDigit() || text[boundary] == '.')

private fun hasNumericComponentImmediatelyBefore(text: String, boundary: Int): Boolean =
    boundary > 0 && (text[boundary - 1].isDigit() || text[boundary - 1] == '.')

/**
 * Splits on every slash and needs exactly one: "3/4" gives ("3","4"), "/4" gives ("","4"), while
 * "5", "1/2/3" and "/" give null.
 */
fun parseFractionAnswerParts(answer: String): Pair<String, String>? {
    val parts = answer.split("/")
    if (parts.size != 2) return null

    val numerator = parts[0].trim()
    val denominator = parts[1].trim()
    if (numerator.isEmpty() && denominator.isEmpty()) return null

    return numerator to denominator
}

/**
 * Used when the placeholder has no adjacent numeric fraction part; an answer that parses as a
 * fraction still yields a fully editable FractionInput with the placeholder as both hints.
 */
private fun createWholePlaceholderToken(
    placeholder: String,
    answer: String,
    answerIndex: Int,
): MathQuestionToken {
    val fractionParts = parseFractionAnswerParts(answer)
    if (fractionParts != null) {
        return MathQuestionToken.FractionInput(
            numeratorHint = placeholder,
            denominatorHint = placeholder,
            answerNumerator = fractionParts.first,
            answerDenominator = fractionParts.second,
            answerIndex = answerIndex,
            editableNumerator = true,
            editableDenominator = true,
        )
    }
    return MathQuestionToken.InlineInput(
        answer = answer,
        answerIndex = answerIndex,
    )
}

/**
 * A slash answer fills both sides even when one side is fixed; otherwise the whole answer goes to
 * each editable side and a fixed side gets "". For example, "?/4" with answer "3" gives numerator
 * "3" and denominator "".
 */
private fun createFractionInputToken(
    numeratorHint: String,
    denominatorHint: String,
    answer: String,
    answerIndex: Int,
    editableNumerator: Boolean,
    editableDenominator: Boolean,
): MathQuestionToken.FractionInput {
    val fractionParts = parseFractionAnswerParts(answer)
    val initialNumerator =
        when {
            fractionParts != null -> fractionParts.first
            editableNumerator -> answer
            else -> ""
        }
    val initialDenominator =
        when {
            fractionParts != null -> fractionParts.second
            editableDenominator -> answer
            else -> ""
        }
    return MathQuestionToken.FractionInput(
        numeratorHint = numeratorHint,
        denominatorHint = denominatorHint,
        answerNumerator = initialNumerator,
        answerDenominator = initialDenominator,
        answerIndex = answerIndex,
        editableNumerator = editableNumerator,
        editableDenominator = editableDenominator,
    )
}

private fun isValidNumericFractionComponent(value: String): Boolean =
    value.matches(NumericFractionComponentRegex)

/**
 * Two passes: structure first, then line-break splitting of plain text only, so input tokens are
 * never split.
 */
fun parseMathQuestion(
    question: String,
    placeholder: String = "?",
    answers: List<String> = emptyList(),
): List<MathQuestionToken> {
    val structuredTokens = parseStructuredMathQuestion(question, placeholder, answers)
    return buildList {
        structuredTokens.forEach { token ->
            when (token) {
                is MathQuestionToken.PlainText -> addAll(splitMathQuestionPlainText(token.text))
                else -> add(token)
            }
        }
    }
}

/**
 * cursor marks the end of the last match; text between matches is kept as PlainText.
 */
private fun parseStaticMathSegment(segment: String): List<MathQuestionToken> {
    if (segment.isEmpty()) return emptyList()

    val tokens = mutableListOf<MathQuestionToken>()
    var cursor = 0

    StaticFractionRegex.findAll(segment).forEach { match ->
        if (match.range.first > cursor) {
            tokens.add(MathQuestionToken.PlainText(segment.substring(cursor, match.range.first)))
        }
        tokens.add(
            MathQuestionToken.StaticFraction(
                numerator = match.groupValues[1],
                denominator = match.groupValues[2],
            ),
        )
        // range.last is inclusive, hence the +1.
        cursor = match.range.last + 1
    }

    if (cursor < segment.length) {
        tokens.add(MathQuestionToken.PlainText(segment.substring(cursor)))
    }
    return tokens
}

fun parseStructuredMathQuestion(
    question: String,
    placeholder: String,
    answers: List<String>,
): List<MathQuestionToken> {
    if (question.isEmpty()) return emptyList()
    val normalizedQuestion = normalizeMathQuestionWhitespace(question)
    // An empty placeholder would be found at the cursor on every pass without moving it, so it and
    // an absent placeholder take the static-only path.
    if (placeholder.isEmpty() || !normalizedQuestion.contains(placeholder)) {
        return parseStaticMathSegment(normalizedQuestion)
    }

    val tokens = mutableListOf<MathQuestionToken>()
    var cursor = 0
    var placeholderIndex = 0

    while (cursor < normalizedQuestion.length) {
        val placeholderStart = normalizedQuestion.indexOf(placeholder, cursor)
        if (placeholderStart < 0) {
            tokens.addAll(parseStaticMathSegment(normalizedQuestion.substring(cursor)))
            break
        }

        // The n-th placeholder takes answers[n]; missing answers become "" and extra answers are
        // ignored.
        val answer = answers.getOrNull(placeholderIndex).orEmpty()
        val fractionToken =
            parseFractionPlaceholder(
                text = normalizedQuestion,
                placeholder = placeholder,
                placeholderStart = placeholderStart,
                answer = answer,
                answerIndex = placeholderIndex,
            )

        // leadingTextEnd < cursor means the number before the slash was already consumed. In
        // "?/2/?" the first fraction ends at index 3, and the second "?" finds numerator "2" at
        // index 2, so it becomes a whole placeholder and "/" stays as text.
        if (fractionToken == null || fractionToken.leadingTextEnd < cursor) {
            if (placeholderStart > cursor) {
                tokens.addAll(parseStaticMathSegment(normalizedQuestion.substring(cursor, placeholderStart)))
            }
            tokens.add(
                createWholePlaceholderToken(
                    placeholder = placeholder,
                    answer = answer,
                    answerIndex = placeholderIndex,
                ),
            )
            cursor = placeholderStart + placeholder.length
        } else {
            // Text before the fraction still goes through the static scan, so "1/2+?/3" keeps 1/2
            // as a StaticFraction.
            if (fractionToken.leadingTextEnd > cursor) {
                tokens.addAll(
                    parseStaticMathSegment(
                        normalizedQuestion.substring(cursor, fractionToken.leadingTextEnd),
                    ),
                )
            }
            tokens.add(fractionToken.token)
            cursor = fractionToken.nextCursor
        }

        // Counts placeholders in both branches, so answer indices stay aligned with occurrence
        // order.
        placeholderIndex += 1
    }

    return mergeAdjacentPlainTextTokens(tokens)
}

/**
 * Tries the placeholder as numerator first ("?/4"), then as denominator ("3/?"). It returns where
 * the fraction text starts and where scanning resumes, or null.
 */
private fun parseFractionPlaceholder(
    text: String,
    placeholder: String,
    placeholderStart: Int,
    answer: String,
    answerIndex: Int,
): FractionPlaceholderParseResult? {
    val placeholderEnd = placeholderStart + placeholder.length

    // Whitespace is allowed on both sides of the slash, so "? / 4" also pairs.
    val denominatorStart = skipWhitespaceForward(text, placeholderEnd)
    if (denominatorStart < text.length && text[denominatorStart] == '/') {
        val denominatorNumberStart = skipWhitespaceForward(text, denominatorStart + 1)
        val denominatorEnd = readNumericComponentEnd(text, denominatorNumberStart)
        val denominator = text.substring(denominatorNumberStart, denominatorEnd)
        // Rejects an empty or malformed denominator, and a placeholder preceded by a digit, as in
        // "2?/4".
        if (
            isValidNumericFractionComponent(denominator) &&
            !hasNumericComponentImmediatelyBefore(text, placeholderStart)
        ) {
            return FractionPlaceholderParseResult(
                leadingTextEnd = placeholderStart,
                nextCursor = denominatorEnd,
                token =
                    createFractionInputToken(
                        numeratorHint = placeholder,
                        denominatorHint = denominator,
                        answer = answer,
                        answerIndex = answerIndex,
                        editableNumerator = true,
                        editableDenominator = false,
                    ),
            )
        }
    }

    // Index of the last non-whitespace char before the placeholder, or -1.
    val slashBeforePlaceholder = skipWhitespaceBackward(text, placeholderStart)
    if (slashBeforePlaceholder >= 0 && text[slashBeforePlaceholder] == '/') {
        // Exclusive end of the numerator, located by skipping whitespace back from the slash.
        val numeratorEnd = skipWhitespaceBackward(text, slashBeforePlaceholder) + 1
        val numeratorStart = readNumericComponentStart(text, numeratorEnd)
        val numerator = text.substring(numeratorStart, numeratorEnd)
        // "3/?5" is rejected because a digit follows the placeholder.
        if (
            isValidNumericFractionComponent(numerator) &&
            !hasNumericComponentImmediatelyAfter(text, placeholderEnd)
        ) {
            return FractionPlaceholderParseResult(
                leadingTextEnd = numeratorStart,
                nextCursor = placeholderEnd,
                token =
                    createFractionInputToken(
                        numeratorHint = numerator,
                        denominatorHint = placeholder,
                        answer = answer,
                        answerIndex = answerIndex,
                        editableNumerator = false,
                        editableDenominator = true,
                    ),
            )
        }
    }

    return null
}

/**
 * Returns startIndex when no digit or dot follows, which yields an empty component that validation
 * rejects.
 */
private fun readNumericComponentEnd(
    text: String,
    startIndex: Int,
): Int {
    var index = startIndex
    while (index < text.length && (text[index].isDigit() || text[index] == '.')) {
        index += 1
    }
    return index
}

/**
 * Returns endExclusive when the preceding char is not numeric.
 */
private fun readNumericComponentStart(
    text: String,
    endExclusive: Int,
): Int {
    var index = endExclusive - 1
    while (index >= 0 && (text[index].isDigit() || text[index] == '.')) {
        index -= 1
    }
    return index + 1
}

/**
 * Returns the index of the char itself, not an exclusive bound, and -1 when only whitespace
 * precedes.
 */
private fun skipWhitespaceBackward(
    text: String,
    endExclusive: Int,
): Int {
    var index = endExclusive - 1
    while (index >= 0 && text[index].isWhitespace()) {
        index -= 1
    }
    return index
}

/**
 * Returns text.length when only whitespace remains.
 */
private fun skipWhitespaceForward(
    text: String,
    startIndex: Int,
): Int {
    var index = startIndex
    while (index < text.length && text[index].isWhitespace()) {
        index += 1
    }
    return index
}

/**
 * Joins each run of consecutive PlainText into one token so later splitting sees continuous text.
 */
private fun mergeAdjacentPlainTextTokens(tokens: List<MathQuestionToken>): List<MathQuestionToken> {
    val merged = mutableListOf<MathQuestionToken>()
    tokens.forEach { token ->
        val last = merged.lastOrNull()
        if (token is MathQuestionToken.PlainText && last is MathQuestionToken.PlainText) {
            merged[merged.lastIndex] = MathQuestionToken.PlainText(last.text + token.text)
        } else {
            merged.add(token)
        }
    }
    return merged
}

/**
 * Maps no-break, en and ideographic spaces to ' ' one-for-one, keeping indices and letting the
 * ASCII \s+ split in splitMathQuestionPlainText break on them.
 */
private fun normalizeMathQuestionWhitespace(question: String): String =
    buildString(capacity = question.length) {
        question.forEach { character ->
            append(
                when (character) {
                    '\u00A0', '\u2002', '\u3000' -> ' '
                    else -> character
                },
            )
        }
    }

/**
 * Operators and CJK characters each become their own part, while other characters build one run in
 * current. For example, "（1）" gives ["（1）"] and "中文。" gives ["中", "文。"].
 */
private fun splitBreakableText(token: String): List<String> {
    val parts = mutableListOf<String>()
    var current = StringBuilder()
    // Holds opening punctuation until a following character decides where it attaches.
    var pendingOpening = StringBuilder()

    fun flushCurrent() {
        if (current.isNotEmpty()) {
            parts.add(current.toString())
            current = StringBuilder()
        }
    }

    token.forEachIndexed { index, character ->
        if (character in MathOperatorChars) {
            flushCurrent()
            if (pendingOpening.isNotEmpty()) {
                parts.add(pendingOpening.toString())
                pendingOpening = StringBuilder()
            }
            parts.add(character.toString())
        } else if (character in OpeningPunctuationChars) {
            flushCurrent()
            pendingOpening.append(character)
        } else if (character in ClosingPunctuationChars && !isDecimalPointAt(token, index)) {
            flushCurrent()
            if (pendingOpening.isNotEmpty()) {
                parts.add(pendingOpening.toString() + character)
                pendingOpening = StringBuilder()
            } else {
                // Closing punctuation with no earlier part has nothing to attach to and stands
                // alone.
                if (parts.isEmpty()) {
                    parts.add(character.toString())
                } else {
                    // Attaches to whatever part came last, operators included, so "=," becomes one
                    // part.
                    parts[parts.lastIndex] = parts.last() + character
                }
            }
        } else if (character.isCjkLineBreakCharacter()) {
            flushCurrent()
            // The pending opening punctuation is prefixed to this CJK char, e.g. "「中".
            parts.add(pendingOpening.toString() + character)
            pendingOpening = StringBuilder()
        } else {
            if (pendingOpening.isNotEmpty()) {
                current.append(pendingOpening)
                pendingOpening = StringBuilder()
            }
            current.append(character)
        }
    }

    flushCurrent()
    // Trailing opening punctuation has nothing to follow it, so it is emitted alone.
    if (pendingOpening.isNotEmpty()) {
        parts.add(pendingOpening.toString())
    }
    return parts
}

/**
 * Only a dot with a digit on each side counts as a decimal point.
 */
private fun isDecimalPointAt(text: String, index: Int): Boolean =
    text[index] == '.' &&
        index > 0 && text[index - 1].isDigit() &&
        index + 1 < text.length && text[index + 1].isDigit()

private val MathOperatorChars =
    setOf('+', '-', '*', '×', '÷', '=', '<', '>', '≤', '≥', '≠', '≈', '…', '(', ')', '%', ':', 'x', 'X')

/**
 * Splits on runs of ASCII whitespace, drops the empty pieces from leading or trailing spaces, and
 * does not keep the spaces themselves.
 */
fun splitMathQuestionPlainText(text: String): List<MathQuestionToken> =
    text
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .flatMap { splitBreakableText(it) }
        .map { MathQuestionToken.PlainText(it) }
