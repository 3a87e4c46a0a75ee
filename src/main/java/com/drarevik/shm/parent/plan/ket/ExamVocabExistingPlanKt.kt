/*
 * Builds the query parameters for checking whether a kid already has an exam-vocabulary plan, with
 * the subject fixed to English.
 */
package com.drarevik.shm.parent.plan.ket

import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType

internal fun buildExistingPlanParams(
    kidId: String,
    planType: Int,
    planSubtype: Int,
): Map<String, Any> {
    require(PlanType.isExamVocabType(planType))
    // A subtype matching no ExamVocabPlanSubtype entry fails require with
    // IllegalArgumentException.
    require(ExamVocabPlanSubtype.entries.any { it.type == planSubtype })
    return mapOf(
        "kidId" to kidId,
        "subject" to CategoryType.ENGLISH.value,
        "planType" to planType,
        "planSubtype" to planSubtype,
    )
}
