/*
 * Shared values for the report screen: sessionTypeCode is the sessionType that lets the completion
 * gate defer, and engQuestionTypes lists the English question type values.
 */
@file:JvmName("PracticeReportViewModelKt")

package com.drarevik.pratices.ui.report

import com.tortetra.common.projectbase.model.QuestionType

const val sessionTypeCode = 2
const val maxValue = 255

val engQuestionTypes = listOf(
    QuestionType.ENG_CN2ENG_302.value,
    QuestionType.ENG_ENG2CN_303.value,
    QuestionType.ENG_LISTEN_ENG_PICK_CN_304.value,
    QuestionType.ENG_CN_PICK_ENG_VOICE_305.value,
    QuestionType.ENG_CHOOSE_RIGHT_SPELL_306.value,
    QuestionType.ENG_CHOOSE_SPLIT_307.value,
    QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value,
)
