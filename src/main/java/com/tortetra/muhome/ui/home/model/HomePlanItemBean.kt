/*
 * Holds one home-screen plan entry as parsed data, plus Compose state holders for done-today,
 * has-progress and progress text. The holders start from the constructor values, and each getter
 * rebuilds its holder when it is null, so read them through the getters. Exam-vocabulary plans are
 * mapped to a practice type by subtype.
 */
package com.tortetra.muhome.ui.home.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.gson.annotations.SerializedName
import com.tortetra.base.model.BaseBean
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.common.projectbase.model.PracticeType

data class HomePlanItemBean(
    val planId: String?,
    val planName: String?,
    val planType: Int?,
    @SerializedName(value = "planSubtype", alternate = ["planSubType"])
    val planSubType: Int?,
    val subject: Int?,
    val practiced: Boolean = false,
    val progress: String?,
    val sessionId: String?,
    val progressLagLevel: Int? = 0,
    private var isDoneToday:MutableState<Boolean>? = mutableStateOf(false),
    private var hasProgress:MutableState<Boolean>? = mutableStateOf(progress.isNullOrEmpty().not()),
    private var progressText:MutableState<String>? = mutableStateOf(progress?:""),
) : BaseBean(){

    /**
     * Gives null for other plan types and for subtypes other than learning and pre-exam review.
     */
    fun getExamVocabularyPracticeType(): PracticeType? {
        return if (PlanType.isExamVocabPlan(planType)) {
            when (planSubType) {
                ExamVocabPlanSubtype.LEARNING.type -> PracticeType.EXAM_VOCABULARY_LEARN_PLAN
                ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type -> PracticeType.EXAM_VOCABULARY_REVIEW_PLAN
                else -> null
            }
        } else {
            null
        }
    }

    // The state holders may be missing (e.g. when not set through the constructor), so create them on demand
    fun isDoneToday(): MutableState<Boolean> {
        if(isDoneToday == null) {
            isDoneToday =mutableStateOf(false)
        }
        // The null check above has just filled the field, so the !! cannot throw here.
        return isDoneToday!!
    }

    fun hasProgress():MutableState<Boolean> {
        if(hasProgress == null ){
            // A null or empty progress, such as "", gives false.
            hasProgress = mutableStateOf(progress.isNullOrEmpty().not())
        }
        return hasProgress!!
    }

    fun progressText():MutableState<String> {
        if(progressText == null ){
            progressText =mutableStateOf(progress?:"")
        }
        return progressText!!
    }

}
