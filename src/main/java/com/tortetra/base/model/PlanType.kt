package com.tortetra.base.model

/**
 * The plan type ("planType") a plan is created and listed with. KET and PET are exam vocabulary
 * plans, whose "planSubtype" is an ExamVocabPlanSubtype; LEGACY_PET is an old PET plan that is
 * no longer offered.
 */
enum class PlanType(val type: Int) {
    DAILY(0), REVIEW(1), WEAK(2), MISTAKE_REVIEW(3), KET(4), PET(5), LEGACY_PET(6);

    companion object {
        fun isValid(type: Int?): Boolean = entries.any { it.type == type }

        fun isExamVocabType(type: Int?): Boolean = type == KET.type || type == PET.type

        fun isExamVocab(type: Int?): Boolean = isExamVocabType(type)

        fun isExamVocabPlan(type: Int?): Boolean = isExamVocabType(type)

        fun isExamVocabPlan(type: Int?, subtype: Int?): Boolean =
            isExamVocabType(type) && ExamVocabPlanSubtype.entries.any { it.type == subtype }

        fun isVocabLearnPlan(type: Int?, subtype: Int?): Boolean =
            isExamVocabType(type) && subtype == ExamVocabPlanSubtype.LEARNING.type

        /** A daily plan is listed as DAILY; no sub type makes another type daily. */
        fun isDailyType(type: Int?, subtype: Int?): Boolean = type == DAILY.type

        /** The name of the type ("KET", "PET"), or an empty string for an unknown type. */
        fun from(type: Int?): String = when (type) {
            LEGACY_PET.type -> PET.name
            else -> entries.firstOrNull { it.type == type }?.name.orEmpty()
        }

        fun nameOf(type: Int?): String = from(type)

        fun typeNameOf(type: Int?): String = from(type)

        /** The exam a vocabulary plan prepares for, as the learning overview page reads it. */
        fun toExamType(type: Int?): String = from(type)
    }
}
