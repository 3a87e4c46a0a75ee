/*
 * Builds the parameter maps for creating or updating KET plans, with the fields each kind of plan
 * needs. Each builder first checks its inputs with require, so bad input throws
 * IllegalArgumentException before any map is built. The generic createPlanRequest handles a new
 * plan (startDate) or an existing plan (planId). The other builders set a fixed subject and
 * subtype: pre-exam review, updates to an existing review plan, and learning plans built from
 * KetLearnPlanSettingsData. Question types are converted by ExamVocabQuestionType.toRequestValues
 * before they go into the map.
 */
package com.drarevik.shm.parent.plan.ket

import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType

fun createPlanRequest(
    kidId: String,
    planType: Int,
    endDate: String,
    startDate: String? = null,
    planId: String? = null
): Map<String, Any> {
    require(PlanType.isValid(planType))

    require(kidId.isNotBlank() && endDate.isNotBlank())
    // Exactly one of startDate and planId must be given
    require((startDate != null) xor (planId != null))
    // A given start date or plan id must also be non-blank; an absent one is skipped.
    startDate?.let { require(it.isNotBlank()) }
    planId?.let { require(it.isNotBlank()) }

    val mutableMap: MutableMap<String, Any> = mutableMapOf()
    mutableMap["kidId"] = kidId
    mutableMap["planType"] = planType
    mutableMap["planEndDate"] = endDate
    // Only the given one of these keys is added, so the map holds either planStartDate or planId,
    // never both. For example, startDate "2024-x" with planId null adds planStartDate only.
    startDate?.let { mutableMap["planStartDate"] = it }
    planId?.let { mutableMap["planId"] = it }

    // toMap returns a read-only copy, so callers can't change the builder's map.
    return mutableMap.toMap()
}

fun createPreExamReviewRequest(
    kidId: String,
    startDate: String,
    endDate: String,
    intensity: Int,
    planType: Int,
    questionTypes: List<String>
): Map<String, Any> {
    require(PlanType.isValid(planType))

    val questionTypes1 = ExamVocabQuestionType.toRequestValues(questionTypes)

    return mapOf(
        "kidId" to kidId,
        "subject" to CategoryType.ENGLISH.value,
        "planType" to planType,
        "planSubtype" to ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type,
        "planStartDate" to startDate,
        "planEndDate" to endDate,
        "intensity" to intensity,
        "questionTypes" to questionTypes1
    )
}

fun createExistingPlanRequest(
    kidId: String,
    planId: String,
    endDate: String,
    intensity: Int,
    planType: Int,
    planSubtype: Int
): Map<String, Any> {
    require(PlanType.isValid(planType))
    // Only the pre-exam review subtype is accepted, and kidId, planId and endDate are not checked
    // for blank here.
    require(planSubtype == ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type)


    return mapOf(
        "kidId" to kidId,
        "planId" to planId,
        "planType" to planType,
        "planSubtype" to planSubtype,
        "planEndDate" to endDate,
        "intensity" to intensity
    )
}

fun KetLearnPlanSettingsData.createLearnPlanRequest(
    kidId: String,
    planType: Int
): Map<String, Any> {
    require(PlanType.isValid(planType))

    val questionTypes1 = ExamVocabQuestionType.toRequestValues(questionTypes)

    return mapOf(
        "kidId" to kidId,
        "subject" to CategoryType.ENGLISH.value,
        "planType" to planType,
        "planSubtype" to ExamVocabPlanSubtype.LEARNING.type,
        "practiceDays" to practiceDayIds.sorted().toList(),
        "dailyProblemCount" to dailyQuestionCount,
        "flashcardMode" to flashcardMode,
        "questionTypes" to questionTypes1
    )
}
