package com.tortetra.base.util

import com.google.gson.JsonParser
import com.tortetra.base.model.CategoryType
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionFeedback
import com.tortetra.common.projectbase.model.QuestionResData
import com.tortetra.common.projectbase.model.QuestionShowType
import com.tortetra.common.projectbase.model.StatisticsBean

/**
 * Null when there is neither a server preview nor a non-empty knowledge group list.
 */
fun QuestionResData.toPreview(): PreviewResData? = buildPreview()

/**
 * A blank kpCode is ignored, so the check falls back to grammarPointId or subType. Null and blank
 * values never match.
 */
fun QuestionBean.isWeakPoint(weakPoints: Collection<String>): Boolean {
    // A knowledge point code, when present, decides alone
    kpCode?.takeIf { it.isNotBlank() }?.let { return weakPoints.contains(it) }
    return listOfNotNull(grammarPointId, subType).any { it.isNotBlank() && weakPoints.contains(it) }
}

/**
 * Null when there is no payload JSON or it does not parse as an object. kidId, subject and
 * startPractice overwrite any values already present.
 */
fun PracticeParams.toErrPracticePayload(): String? = runCatching {
    val payload = errPracticePayloadJson?.let { JsonParser.parseString(it).asJsonObject } ?: return null
    payload.addProperty("kidId", childId)
    payload.addProperty("subject", categoryId)
    payload.addProperty("startPractice", true)
    // Only English gets lessonId 0.
    if (categoryId == CategoryType.ENGLISH.value) {
        payload.addProperty("lessonId", 0)
    }
    payload.toString()
}.getOrNull()

/**
 * Mutates each problem in place and resets its statistics on every call. An unknown category
 * changes only the statistics.
 */
fun QuestionResData.toFeedback(categoryId: Int): QuestionFeedback {
    problems?.forEach { problem ->
        problem.statistics = StatisticsBean(problem.pid, problem.qid)
        when (categoryId) {
            CategoryType.CHINESE.value -> {
                problem.question = problem.pinyin ?: ""
                problem.questionShowType = QuestionShowType.CHINESE_LISTEN_WRITE.value
                problem.userAnswerWords = arrayListOf()
            }
            CategoryType.ENGLISH.value -> {
                problem.question = problem.answer ?: ""
                problem.questionDesc = problem.translation
                problem.questionShowType = QuestionShowType.ENG_LISTEN_WRITE.value
                // A null weak list or a blank grammarPointId leaves the flag false.
                problem.englishGrammarWeakPoint =
                    !problem.grammarPointId.isNullOrBlankText() &&
                        (weakGrammarPoints?.contains(problem.grammarPointId) == true)
            }
            CategoryType.MATH.value -> {
                problem.question = problem.content ?: ""
                problem.questionShowType = QuestionShowType.MATH_INPUT.value
            }
        }
    }
    return QuestionFeedback(
        sessionId,
        problems,
        buildPreview(),
        true,
        "",
        flashcardMode
    )
}

/**
 * Re-marks English problems after toFeedback, letting kpCode decide before grammarPointId and
 * subType.
 */
fun QuestionResData.toFeedbackMarkingWeak(categoryId: Int): QuestionFeedback {
    val feedback = toFeedback(categoryId)
    if (categoryId == CategoryType.ENGLISH.value) {
        val weakPoints = weakGrammarPoints ?: emptyList()
        problems.orEmpty().forEach { problem ->
            problem.englishGrammarWeakPoint = problem.isWeakPoint(weakPoints)
        }
    }
    return feedback
}

/**
 * A server-sent preview wins. Otherwise one is built from non-empty knowledge groups. Chapter and
 * groups are then always copied from this data.
 */
private fun QuestionResData.buildPreview(): PreviewResData? {
    val preview = problemPreview
        ?: knowledgeGroups?.takeIf { it.isNotEmpty() }
            ?.let { PreviewResData(null, null, null, chapter, it) }
    if (preview == null) {
        return null
    }
    preview.chapter = chapter
    preview.knowledgeGroups = knowledgeGroups
    // A null unreviewed value counts as false.
    preview.unreviewed = unreviewed == true
    return preview
}
