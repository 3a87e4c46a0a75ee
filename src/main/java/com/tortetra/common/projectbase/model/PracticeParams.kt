/*
 * Holds the settings for one practice in a single data class: callers must give categoryId,
 * childId, practiceType and title, and every other field falls back to its default.
 */
package com.tortetra.common.projectbase.model

/**
 * sessionId is the only var, so it alone can be set after construction, and equals(), hashCode()
 * and copy() still take its current value into account.
 */
data class PracticeParams(
    val categoryId: Int,
    val childId: String,
    val practiceType: PracticeType,
    val title: String,
    val planId: String? = null,
    val planSubType: Int = 0,
    val needBackUp: Boolean = false,
    val textbookId: String? = null,
    val grade: Int = -1,
    val semester: Int = -1,
    val unitIdList: List<String>? = null,
    val errBookRange: Int = 0,
    val errBookUnit: Int = 0,
    val errBookQuestionCount: Int = 0,
    val errBookErrCountOption: Int = 0,
    val weakGroups: List<Int>? = null,
    val weakRangeId: Int = 0,
    val isReplacePage: Boolean = false,
    val wordSettingType: Int = 1,
    var sessionId: String? = null,
    val isViewErrorWords: Boolean = false,
    val initPid: String? = null,
    val flashcardMode: Int = 1,
    val useEnglishMockQuestions: Boolean = false,
    val errPracticePayloadJson: String? = null,
)
