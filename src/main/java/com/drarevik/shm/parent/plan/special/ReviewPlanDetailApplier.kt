/*
 * Copies one network response's plan detail into a ReviewPlanDetailViewModel's observable state in
 * one pass. applyResponse first fills plain fields and lists, with null values falling back to an
 * empty string, zero, an empty list, today's date or the CHINESE category value. It then reads
 * fields through force-unwraps and builds the intensity seek-bar points. Next it calls the view
 * model's refresh methods, and after that it sets the values derived from the intensity options.
 */
package com.drarevik.shm.parent.plan.special

import com.drarevik.shm.parent.plan.estimatedTimeMinutes
import com.tortetra.base.model.CategoryType
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.network.model.NetWorkResponse
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

internal class ReviewPlanDetailApplier(
    private val viewModel: ReviewPlanDetailViewModel,
    private val response: NetWorkResponse<ReviewPlanDetailBean>
) {
    /** Copies the loaded plan detail into the view model's state. */
    fun applyResponse() {
        viewModel.planDetail.value = response.data
        viewModel.planName.value = response.data?.endDate ?: ""
        viewModel.planEndDate.value = response.data?.endDate ?: ""
        viewModel.note.value = response.data?.knowledgeScope ?: ""
        viewModel.selectedCount.intValue = response.data?.currentProcess ?: 0
        viewModel.unitCount.intValue = response.data?.expectedProcess ?: 0
        viewModel.reviewStage.intValue = response.data?.progressLagLevel ?: 0
        viewModel.planStatusState.intValue = response.data?.planStatus ?: 0
        viewModel.selectedIndex.intValue = response.data?.dailyProblemCount ?: 0
        // Each list is cleared before addAll, so applying a response replaces earlier contents
        // rather than appending.
        viewModel.wrongQuestions.clear()
        viewModel.wrongQuestions.addAll(response.data?.wrongQuestions ?: emptyList())
        viewModel.scopeQuestions.clear()
        viewModel.scopeQuestions.addAll(response.data?.reviewQuestions ?: emptyList())
        // The format call binds only to the fallback, so a null today becomes the device's current
        // date in yyyy-MM-dd form.
        viewModel.today.value = response.data?.today ?: LocalDate.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        viewModel.setSubject(response.data?.subject ?: CategoryType.CHINESE.value)
        viewModel.settingTypeState.intValue = response.data?.settingType ?: 0
        viewModel.scopeLevelState.intValue = response.data?.scopeLevel ?: 0
        viewModel.excludeOptions.clear()
        viewModel.excludeOptions.addAll(response.data?.excludeOptions.parseIntList())
        viewModel.textbookId.value = response.data?.textbookId ?: ""

        viewModel.bookId.intValue = response.data?.textbookGrade ?: 0
        viewModel.unitIdList.clear()
        viewModel.unitIdList.addAll(response.data?.unitIdList ?: emptyList())

        // From here response.data is force-unwrapped, so null data throws NullPointerException
        // after the earlier fields have already been assigned.
        viewModel.answeredCount.intValue = response.data!!.remainingDays
        viewModel.intensity.intValue = response.data!!.intensity
        viewModel.scopeType.intValue = estimatedTimeMinutes(
            response.data!!.dailyProblemCount,
            response.data!!.estimatedTimePerQuestion
        )
        // The estimate feeds this flag: 20 gives true, 19 gives false.
        viewModel.isLongPlan.value = viewModel.scopeType.intValue >= 20
        // When intensities is null, intensityPoints is not cleared and keeps its previous points.
        response.data?.intensities?.let {
            viewModel.intensityPoints.clear()
            // Intensities start at 1 and are spread over the seek bar in thirds
            for (item in it.sortedBy { it.intensity }) {
                // Positions follow (intensity - 1) / 3, so intensity 1 gives 0, 2 gives about 0.33
                // and 4 gives 1.
                viewModel.intensityPoints.add(
                    CustomSeekBarPoint(
                        (item.intensity - 1) / 3f,
                        item.intensity,
                        item.name ?: ""
                    )
                )
            }
        }
        // Options keep the response's order, unlike the sorted points.
        viewModel.intensityOptions.clear()
        viewModel.intensityOptions.addAll(response.data!!.intensities ?: emptyList())
        viewModel.updateStatusText()
        viewModel.callFillListBlank()
        viewModel.callInitDetailItemList()
        // This needs intensityOptions filled first; with no matching intensity or null rounds, it
        // defaults to 2.
        viewModel.roundCount.intValue = viewModel.intensityOptions
            .find { it.intensity == viewModel.intensity.intValue }?.rounds ?: 2
        viewModel.dailyWordCount.intValue = response.data!!.dailyProblemCount
        viewModel.reviewWordCount.intValue = response.data!!.totalQuestion
        // For example, 5 remaining days plus 3 completed sessions gives 8.
        viewModel.periodDays.intValue =
            response.data!!.remainingDays + response.data!!.completedSessions
        viewModel.estimatedMinutes.intValue = viewModel.scopeType.intValue
    }
}
