/*
 * Groups question type values: the two keyboard spelling types and cloze form the typing group,
 * and the full list adds spelling with options.
 */
package com.drarevik.pratices.ui.practice.english

import com.tortetra.common.projectbase.model.QuestionType

// === Question type groups ===
val typingQuestionTypes = listOf(
    QuestionType.ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309.value,
    QuestionType.ENG_SPELL_KEYBOARD_FREE_310.value,
    QuestionType.ENG_CLOZE_312.value
)
val allQuestionTypes = listOf(
    QuestionType.ENG_SPELL_WITH_OPTIONS_308.value
) + typingQuestionTypes

const val byteMask = 0xFF
