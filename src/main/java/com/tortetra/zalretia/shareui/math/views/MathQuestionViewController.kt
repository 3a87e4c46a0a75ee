/*
 * Holds Compose-observable editing state for a math question whose parsed tokens contain inline
 * and fraction answer slots, each keyed by an answer index. Keypad actions go through appendKey,
 * deleteLast or replaceActiveInputValue into inputValuesState, and each stored change reports the
 * formatted value to the callback set by bind, so bind should run before editing starts.
 * showWrongAnswers compares entries with the expected answers, publishes the wrong slots and
 * disables input until clearAnswerFeedback or updateInputEnabled(true) turns it back on.
 */
package com.tortetra.zalretia.shareui.math.views

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Stable state holder for the Math question view.
 */
@Stable
class MathQuestionViewController(
    private val question: String,
    private val placeholder: String,
    private val answers: List<String>,
) {
    /**
     * The question is parsed once at construction, and the answer-index lookup and default active
     * input are derived from those same tokens.
     */
    private val tokens = parseMathQuestion(question, placeholder, answers)
    private val inputTokensByIndex = buildInputTokenMap(tokens)
    private val defaultActiveInput = findInitialActiveQuestionInput(tokens)
    /**
     * Raw values keyed by answer index; a fraction is stored as one string
     * "numerator/denominator", and a slot with an empty value has no entry.
     */
    private val inputValuesState = mutableStateMapOf<Int, String>()

    private var onInputChange: (Int, String) -> Unit = { _, _ -> }
    private var maxInputLength = 20

    var activeInput by mutableStateOf(defaultActiveInput)
        private set

    var isInputEnabled by mutableStateOf(true)
        private set

    var wrongAnswerIndexes by mutableStateOf(emptySet<Int>())
        private set

    var wrongInlineIndexes by mutableStateOf(emptySet<Int>())
        private set

    var wrongFractionFields by mutableStateOf(emptyMap<Int, Set<FractionField>>())
        private set

    /**
     * Applies the change callback and input length limit from the view config.
     */
    fun bind(config: MathQuestionViewConfig) {
        onInputChange = config.onInputChange
        // The config can only raise the limit: 10 becomes 20, while 30 stays 30.
        maxInputLength = config.maxInputLength.coerceAtLeast(20)
    }

    fun activateInput(requested: ActiveQuestionInput?) {
        if (!isInputEnabled) return
        // A null request falls back to the initial input rather than clearing it; clearActiveInput
        // is the way to deselect.
        activeInput = requested ?: defaultActiveInput
    }

    fun clearActiveInput() {
        if (!isInputEnabled) return
        activeInput = null
    }

    fun appendKey(key: String) {
        if (!isInputEnabled) return

        val activeInput = activeInput ?: return
        // Edits are ignored while feedback has disabled input or while no input is active.
        val index = activeInput.answerIndex()
        val currentValue = inputValuesState[index].orEmpty()

        when (activeInput) {
            is ActiveQuestionInput.Inline -> {
                // For inline inputs the limit counts the whole raw string.
                if (currentValue.length >= maxInputLength) return
                updateInputValue(index, currentValue + key)
            }

            is ActiveQuestionInput.Fraction -> {
                // The field edit only proceeds if the indexed token is a fraction input whose
                // requested field canEdit allows.
                val fractionToken = inputTokensByIndex[index] as? MathQuestionToken.FractionInput ?: return
                if (!fractionToken.canEdit(activeInput.field)) return

                // Splitting on the first slash only: "3/4" gives "3" and "4", while an empty value
                // gives [""], so the denominator defaults to "".
                val parts = currentValue.split("/", limit = 2)
                val numerator = parts.getOrElse(0) { "" }
                val denominator = parts.getOrElse(1) { "" }
                val currentFieldLength = when (activeInput.field) {
                    FractionField.NUMERATOR -> numerator.length
                    FractionField.DENOMINATOR -> denominator.length
                }
                // The limit applies to each fraction field separately, not to the combined string.
                if (currentFieldLength >= maxInputLength) return

                val nextValue = when (activeInput.field) {
                    // The slash is always written, so after the first fraction edit the stored
                    // value contains "/"; for example key "1" on the numerator of "3/4" gives
                    // "31/4", and key "5" on the denominator of "3/" gives "3/5".
                    FractionField.NUMERATOR -> numerator + key + '/' + denominator
                    FractionField.DENOMINATOR -> numerator + '/' + denominator + key
                }
                updateInputValue(index, nextValue)
            }
        }
    }

    fun deleteLast() {
        if (!isInputEnabled) return

        val activeInput = activeInput ?: return
        val index = activeInput.answerIndex()
        val currentValue = inputValuesState[index].orEmpty()
        // An empty slot has nothing to delete, so the method returns without invoking the
        // callback.
        if (currentValue.isEmpty()) return

        when (activeInput) {
            is ActiveQuestionInput.Inline -> updateInputValue(index, currentValue.dropLast(1))

            is ActiveQuestionInput.Fraction -> {
                val fractionToken = inputTokensByIndex[index] as? MathQuestionToken.FractionInput ?: return
                if (!fractionToken.canEdit(activeInput.field)) return

                val parts = currentValue.split("/", limit = 2)
                val numerator = parts.getOrElse(0) { "" }
                val denominator = parts.getOrElse(1) { "" }
                val nextValue = when (activeInput.field) {
                    FractionField.NUMERATOR -> numerator.dropLast(1) + '/' + denominator
                    // Only the chosen field shrinks: deleting from the denominator of "3/4" stores
                    // "3/".
                    FractionField.DENOMINATOR -> numerator + '/' + denominator.dropLast(1)
                }
                updateInputValue(index, nextValue)
            }
        }
    }

    fun correctAnswerForActiveInput(): String? {
        val activeInput = activeInput ?: return null
        // Returns null when nothing is active or the answers list has no entry at that index.
        return answers.getOrNull(activeInput.answerIndex())
    }

    fun selectedValue(): String? {
        val activeInput = activeInput ?: return null
        return inputValuesState[activeInput.answerIndex()]
    }

    fun formattedValue(answerIndex: Int): String {
        return formatCallbackValue(
            token = inputTokensByIndex[answerIndex],
            rawValue = inputValuesState[answerIndex].orEmpty(),
        )
    }

    fun submittedAnswers(): Map<Int, String> {
        return buildSubmittedAnswers(tokens, inputValuesState)
    }

    fun getInputValues(): Map<Int, String> {
        // This is the live state map, not a copy, so readers see later edits.
        return inputValuesState
    }

    fun getTokens(): List<MathQuestionToken> {
        return tokens
    }

    fun hasAnyInput(): Boolean {
        // True when any value from buildSubmittedAnswers is non-empty.
        return submittedAnswers().values.any { it.isNotEmpty() }
    }

    fun findWrongAnswerIndexes(): Set<Int> {
        val submittedAnswers = submittedAnswers()
        // Checks input tokens only, comparing against the answer after normalizeExpectedAnswer and
        // treating a missing answer as ""; unlike showWrongAnswers it changes no state.
        return inputTokensByIndex.mapNotNull { (index, token) ->
            val expectedValue = normalizeExpectedAnswer(token, answers.getOrElse(index) { "" })
            val actualValue = submittedAnswers[index].orEmpty()
            if (actualValue == expectedValue) null else index
        }.toSet()
    }

    fun showWrongAnswers() {
        val indexes = mutableSetOf<Int>()
        val inlineIndexes = mutableSetOf<Int>()
        val fractionFields = mutableMapOf<Int, Set<FractionField>>()
        val submittedAnswers = submittedAnswers()

        tokens.forEach { token ->
            when (token) {
                is MathQuestionToken.InlineInput -> {
                    // Inline slots compare the submitted value with the raw answer, without
                    // normalizing it.
                    val actualValue = submittedAnswers[token.answerIndex].orEmpty()
                    val expectedValue = answers.getOrNull(token.answerIndex).orEmpty()
                    if (actualValue != expectedValue) {
                        indexes.add(token.answerIndex)
                        inlineIndexes.add(token.answerIndex)
                    }
                }

                is MathQuestionToken.FractionInput -> {
                    // Fractions are judged per field from the raw stored value, so feedback can
                    // mark just the numerator or the denominator.
                    val actualValue = inputValuesState[token.answerIndex].orEmpty()
                    val expectedValue = answers.getOrNull(token.answerIndex).orEmpty()
                    val wrongFields = findWrongFractionFields(
                        token = token,
                        rawValue = actualValue,
                        answer = expectedValue,
                    )
                    if (wrongFields.isNotEmpty()) {
                        indexes.add(token.answerIndex)
                        fractionFields[token.answerIndex] = wrongFields
                    }
                }
                else -> Unit
            }
        }

        // The sets are assigned only after the loop, so observers never see a partial result;
        // input is then locked so the feedback cannot be edited away.
        wrongAnswerIndexes = indexes
        wrongInlineIndexes = inlineIndexes
        wrongFractionFields = fractionFields
        isInputEnabled = false
    }

    fun clearAnswerFeedback() {
        wrongAnswerIndexes = emptySet()
        wrongInlineIndexes = emptySet()
        wrongFractionFields = emptyMap()
        isInputEnabled = true
    }

    /**
     * Replaces the whole raw value, bypassing the length limit and the fraction-field checks; an
     * empty value removes the entry.
     */
    fun replaceActiveInputValue(value: String) {
        if (!isInputEnabled) return
        val activeInput = activeInput ?: return
        updateInputValue(activeInput.answerIndex(), value)
    }

    fun updateInputEnabled(enabled: Boolean) {
        isInputEnabled = enabled
    }

    fun hasWrongAnswers(): Boolean {
        return wrongAnswerIndexes.isNotEmpty()
    }

    private fun updateInputValue(answerIndex: Int, value: String) {
        // Removing the entry rather than storing "" makes selectedValue return null for a cleared
        // slot.
        if (value.isEmpty()) {
            inputValuesState.remove(answerIndex)
        } else {
            inputValuesState[answerIndex] = value
        }
        // The callback receives the formatted value from formatCallbackValue, not the raw stored
        // string.
        onInputChange(answerIndex, formattedValue(answerIndex))
    }
}
