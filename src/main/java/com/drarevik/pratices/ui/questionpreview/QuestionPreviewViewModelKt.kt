/*
 * Narrows question and chapter lists for the question preview. filterChaptersByQuestions keeps a
 * chapter when hasMatchingQuestion finds that any of its pids resolves through findQuestionForPid.
 * That lookup applies a type rule for each category and, for English, can fall back to a reading
 * card question.
 */
package com.drarevik.pratices.ui.questionpreview

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.model.PreviewChapterBean
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType

/**
 * 根据 SpeechStatusBean 过滤题目列表
 */
fun filterQuestionsBySpeech(
    questions: List<QuestionBean>,
    speechInfo: SpeechStatusBean
): List<QuestionBean> {
    // A non-blank qid keeps only questions with that qid; otherwise every question sharing the
    // entry's pid is kept.
    return if (!speechInfo.qid.isNullOrBlank()) {
        questions.filter { it.qid == speechInfo.qid }
    } else {
        questions.filter { it.pid == speechInfo.pid }
    }
}
internal fun filterChaptersByQuestions(
    chapters: List<PreviewChapterBean>?,
    questions: List<QuestionBean>,
    categoryId: Int,
    englishGrammarIds: Collection<Int>,
    allowCardFallback: Boolean = false
): List<PreviewChapterBean> {
    // A null chapter list yields an empty result.
    return (chapters ?: emptyList()).filter { chapter ->
        hasMatchingQuestion(
            questions = questions,
            categoryId = categoryId,
            pidList = chapter.pidList,
            englishGrammarIds = englishGrammarIds,
            allowCardFallback = allowCardFallback
        )
    }
}

internal fun hasMatchingQuestion(
    questions: List<QuestionBean>,
    categoryId: Int,
    pidList: List<String>?,
    englishGrammarIds: Collection<Int>,
    allowCardFallback: Boolean = false
): Boolean {
    val chapterPidList = pidList ?: emptyList()
    return chapterPidList.any { pid ->
        findQuestionForPid(questions, categoryId, pid, englishGrammarIds, allowCardFallback) != null
    }
}

internal fun findQuestionForPid(
    questions: List<QuestionBean>,
    categoryId: Int,
    pid: String,
    englishGrammarIds: Collection<Int>,
    allowCardFallback: Boolean = false
): QuestionBean? {
    // Chinese accepts only CN_LISTEN_WRITE_131 questions; English rejects reading cards and any
    // type in englishGrammarIds; other categories accept any type with the pid.
    questions.firstOrNull { question ->
        question.pid == pid && when (categoryId) {
            CategoryType.CHINESE.value -> question.ptype == QuestionType.CN_LISTEN_WRITE_131.value
            CategoryType.ENGLISH.value -> question.ptype != QuestionType.ENG_READ_CARD_301.value && question.ptype !in englishGrammarIds
            else -> true
        }
    }?.let { return it }

    // Reading cards are tried only after no other English question matched, so a non-card question
    // for the same pid is always preferred.
    if (allowCardFallback && categoryId == CategoryType.ENGLISH.value) {
        questions.firstOrNull { question ->
            question.pid == pid && question.ptype == QuestionType.ENG_READ_CARD_301.value
        }?.let { return it }
    }

    return null
}
