package com.tortetra.base.model

/**
 * The sub type ("planSubtype") of an exam vocabulary (KET/PET) plan.
 */
enum class ExamVocabPlanSubtype(val type: Int) {
    LEARNING(1), PRE_EXAM_REVIEW(2)
}
