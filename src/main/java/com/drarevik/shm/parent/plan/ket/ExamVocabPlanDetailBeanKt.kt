/*
 * Checks which status changes an exam-vocabulary plan allows, and builds request maps for status
 * updates, deletion and settings updates; each builder throws IllegalArgumentException when its
 * preconditions fail.
 */
package com.drarevik.shm.parent.plan.ket

import com.drarevik.shm.parent.plan.home.PlanStatus
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType

internal fun ExamVocabReviewPlanDetailBean.isStatusChangeAllowed(
    targetStatus: PlanStatus,
): Boolean {
    // Only pre-exam review plans accept status changes; any other type or subtype returns false.
    if (
        !PlanType.isExamVocabType(planType) ||
        planSubtype != ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type
    ) {
        return false
    }
    // Unknown current status values also give false; for example, a paused plan may go to Doing or
    // Delete, but not to Done.
    val isAllowed = when (planStatus) {
        PlanStatus.Wait.value,
        PlanStatus.Pause.value,
        -> targetStatus == PlanStatus.Doing || targetStatus == PlanStatus.Delete

        PlanStatus.Doing.value -> targetStatus == PlanStatus.Pause || targetStatus == PlanStatus.Delete
        PlanStatus.Done.value -> targetStatus == PlanStatus.Delete
        else -> false
    }
    return isAllowed
}

internal fun ExamVocabReviewPlanDetailBean.buildStatusUpdateParams(
    kidId: String,
    targetStatus: PlanStatus,
): Map<String, Any> {
    require(kidId.isNotBlank())
    require(planId.isNotBlank())
    require(isStatusChangeAllowed(targetStatus))
    return mapOf(
        "kidId" to kidId,
        "planId" to planId,
        "planStatus" to targetStatus.value,
    )
}

internal fun ExamVocabLearnPlanDetailBean.buildDeletePlanParams(
    kidId: String,
): Map<String, Any> {
    require(PlanType.isExamVocabPlan(planType, planSubtype))
    // Only running or paused plans can be deleted here; waiting or done plans fail the check.
    require(
        planStatus in listOf(
            PlanStatus.Doing.value,
            PlanStatus.Pause.value,
        )
    )
    return mapOf(
        "kidId" to kidId,
        "planId" to planId,
        "planStatus" to PlanStatus.Delete.value,
    )
}

internal fun ExamVocabLearnPlanDetailBean.buildSettingsUpdateParams(
    kidId: String,
    settings: KetLearnPlanSettingsData,
): Map<String, Any> {
    require(planSubtype == ExamVocabPlanSubtype.LEARNING.type)

    // Starts from the create-request map, then drops any subject key and adds planId and
    // planSubtype so the map targets this existing plan.
    return settings.createLearnPlanRequest(
        kidId = kidId,
        planType = planType,
    ).toMutableMap().also { params ->
        params.remove("subject")
        params["planId"] = planId
        params["planSubtype"] = planSubtype
    }
}
