/*
 * Chooses the questions for a practice session from a list of questions. Questions of the category
 * come first. For English, a continuation list is appended, and then duplicates are dropped by
 * qid, or by object identity when the qid is blank. The two type sets decide which English ptypes
 * count as the category and which are left out of the preview continuation.
 */
@file:JvmName("PracticeAudioPolicyKt")

package com.drarevik.pratices

import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.projectbase.model.QuestionType
import java.util.Collections
import java.util.IdentityHashMap

 val englishSpellTypes: Set<Int> = setOf(
    QuestionType.ENG_READ_CARD_301.value,
    QuestionType.ENG_ENG2CN_303.value,
    QuestionType.ENG_LISTEN_ENG_PICK_CN_304.value,
    QuestionType.ENG_CHOOSE_RIGHT_SPELL_306.value,
    QuestionType.ENG_CHOOSE_SPLIT_307.value,
    QuestionType.ENG_SPELL_WITH_OPTIONS_308.value,
    QuestionType.ENG_SPELL_KEYBOARD_WITH_COUNT_LIMIT_309.value,
    QuestionType.ENG_SPELL_KEYBOARD_FREE_310.value
)

 val clozeTypes: Set<Int> = setOf(
    QuestionType.ENG_CLOZE_WITH_OPTIONS_311.value,
    QuestionType.ENG_CLOZE_312.value,
    QuestionType.ENG_CLOZE_STUDY_313.value
)

internal fun List<QuestionBean>.selectPracticeQuestions(
    categoryId: Int,
    questionPreview: PreviewResData?
): List<QuestionBean> {
    val current = filter { it.isQuestionOfCategory(categoryId) }
    // Only English gets a continuation; any other category returns the filtered list as it is,
    // possibly empty.
    if (categoryId != CategoryType.ENGLISH.value) return current

    // Without a preview, the continuation is every non-301 question in list order, one per pid;
    // distinctBy keeps the first question seen for each pid.
    val continuation = if (questionPreview == null) {
        filterNot { it.ptype == QuestionType.ENG_READ_CARD_301.value }
            .distinctBy { it.pid }
    } else {
        // Order matters here: all pids from the sections of first, then the other two preview
        // lists, so earlier pids land earlier in the result.
        val prioritizedPids = buildList {
            questionPreview.first.orEmpty().forEach { section -> addAll(section.pidList.orEmpty()) }
            addAll(questionPreview.weakness.orEmpty())
            addAll(questionPreview.review.orEmpty())
        }

        // Each preview pid maps to the first question with that pid that is neither 301 nor a
        // cloze type, and pids with no match are dropped; for example, pids [5, 5, 9] with no
        // match for 9 give the pid-5 question twice, and the dedup below keeps one copy.
        prioritizedPids.mapNotNull { previewPid ->
            firstOrNull { question ->
                question.pid == previewPid &&
                    question.ptype != QuestionType.ENG_READ_CARD_301.value &&
                    question.ptype !in clozeTypes
            }
        }
    }

    val seenQids = LinkedHashSet<String>()
    val seenObjects = Collections.newSetFromMap(IdentityHashMap<QuestionBean, Boolean>())
    return buildList {
        (current + continuation).forEach { question ->
            // The same question can appear in both lists; keep only its first occurrence.
            // Questions without a qid fall back to identity.
            val firstOccurrence = if (question.qid.isNotBlank()) {
                seenQids.add(question.qid)
            } else {
                seenObjects.add(question)
            }
            if (firstOccurrence) add(question)
        }
    }
}

/**
 * Chinese accepts only ptype 131 and English only the spell set; any other category matches
 * nothing.
 */
internal fun QuestionBean.isQuestionOfCategory(categoryId: Int): Boolean {
    return when {
        categoryId == CategoryType.CHINESE.value -> {
            ptype == QuestionType.CN_LISTEN_WRITE_131.value
        }

        categoryId == CategoryType.ENGLISH.value -> {
            ptype in englishSpellTypes
        }

        else -> false
    }
}
