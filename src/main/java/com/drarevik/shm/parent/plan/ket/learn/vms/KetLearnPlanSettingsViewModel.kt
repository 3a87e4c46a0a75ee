/*
 * Holds the editable state of a KET learning plan settings screen as Compose snapshot state,
 * seeded from a KetLearnPlanSettingsData. Day, question count, question type and flashcard mode
 * choices change through the toggle and set methods, and each of them ends with updateCanSave so
 * canSave follows the current selections. applySettings replaces every selection at once and may
 * add a new seek bar point. buildSettings copies the current state back into a
 * KetLearnPlanSettingsData.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import Res.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.drarevik.shm.parent.plan.ket.ExamVocabQuestionType
import com.drarevik.shm.parent.plan.ket.KetLearnPlanSettingsData
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.drarevik.shm.parent.plan.view.PlanPracticeDay
import com.drarevik.shm.parent.plan.view.PlanSingleChoiceItem
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.getString2

open class KetLearnPlanSettingsViewModel(
    initialSettings: KetLearnPlanSettingsData = defaultSettings(),
) : ViewModel() {

    /**
     * Seven days with ids 1 to 7; selectedDayIds stores these ids, not the day objects.
     */
    val practiceDays = mutableStateListOf<PlanPracticeDay>().apply {
        addAll(
            listOf(
                PlanPracticeDay(1, getString2(R.string.l3)),
                PlanPracticeDay(2, getString2(R.string.Le)),
                PlanPracticeDay(3, getString2(R.string.ah)),
                PlanPracticeDay(4, getString2(R.string.oe)),
                PlanPracticeDay(5, getString2(R.string.s1)),
                PlanPracticeDay(6, getString2(R.string.rb)),
                PlanPracticeDay(7, getString2(R.string.ge)),
            )
        )
    }

    val selectedDayIds = mutableStateListOf<Int>().apply {
        addAll(initialSettings.practiceDayIds)
    }

    /**
     * Five points spread evenly from 0 to 1: index / 4 gives 0, 0.25, 0.5, 0.75 and 1 for the
     * counts 10 to 50.
     */
    val questionCountPoints = mutableStateListOf<CustomSeekBarPoint>().apply {
        addAll(
            listOf(10, 20, 30, 40, 50).mapIndexed { index, value ->
                CustomSeekBarPoint(
                    position = index / 4f,
                    value = value,
                    pointName = getString2(R.string.r7, value),
                )
            }
        )
    }

    /**
     * A count outside the five defaults falls back to index 2; for example 25 gives indexOf -1, so
     * the slider starts on 30.
     */
    val questionCountIndex = mutableIntStateOf(
        listOf(10, 20, 30, 40, 50).indexOf(initialSettings.dailyQuestionCount).takeIf { it >= 0 } ?: 2
    )

    /**
     * Gives 0 when the index is outside the point list, and 0 then fails the 10 to 50 check in
     * updateCanSave.
     */
    val selectedQuestionCount: Int
        get() = questionCountPoints.getOrNull(questionCountIndex.intValue)?.value ?: 0

    val questionTypeItems = createQuestionTypeItems()

    /**
     * Holds the string keys of questionTypeItems, such as "MEANING", not the items themselves.
     */
    val selectedQuestionTypes = mutableStateListOf<String>().apply {
        addAll(initialSettings.questionTypes)
    }

    val flashcardModeItems = mutableStateListOf<PlanSingleChoiceItem<Int>>().apply {
        addAll(
            listOf(
                PlanSingleChoiceItem(1, getString2(R.string.K5)),
                PlanSingleChoiceItem(2, getString2(R.string.L5)),
            )
        )
    }

    val flashcardMode = mutableIntStateOf(initialSettings.flashcardMode)

    /**
     * The first value checks only days and question types; count and flashcard mode are checked
     * only once updateCanSave runs.
     */
    val canSave = mutableStateOf(
        initialSettings.practiceDayIds.isNotEmpty() &&
                ExamVocabQuestionType.isValidSelection(initialSettings.questionTypes)
    )

    /**
     * Removing the last selected day is refused with a short message, so toggling alone never
     * empties the day list.
     */
    fun toggleDay(day: PlanPracticeDay) {
        if (day.id in selectedDayIds) {
            if (selectedDayIds.size == 1) {
                showShortAppText(getString2(R.string.N6))
                return
            }
            selectedDayIds.remove(day.id)
        } else {
            selectedDayIds.add(day.id)
        }
        updateCanSave()
    }

    fun setFlashcardMode(mode: Int) {
        flashcardMode.intValue = mode
        updateCanSave()
    }

    fun setQuestionCountIndex(index: Int) {
        questionCountIndex.intValue = index
        updateCanSave()
    }

    fun toggleQuestionType(questionType: String) {
        // Keys that are not offered in questionTypeItems are ignored, so toggling only adds listed
        // types.
        if (questionTypeItems.none { it.value == questionType }) {
            return
        }

        if (questionType in selectedQuestionTypes) {
            selectedQuestionTypes.remove(questionType)
        } else {
            selectedQuestionTypes.add(questionType)
        }
        updateCanSave()
    }

    /**
     * Replaces every selection without the per-item checks the toggles make, so canSave is what
     * reports invalid incoming values.
     */
    fun applySettings(settings: KetLearnPlanSettingsData) {
        selectedDayIds.clear()
        selectedDayIds.addAll(settings.practiceDayIds)
        val dailyQuestionCount = settings.dailyQuestionCount
        // 数量值在合法范围内且没有在点位中出现过时，加入并重新生成所有点位
        if (dailyQuestionCount in 10 until 51 &&
            questionCountPoints.none { it.value == settings.dailyQuestionCount }
        ) {
            // For example, 25 gives [10, 20, 25, 30, 40, 50], and index / 5 then places the points
            // at 0, 0.2, 0.4, 0.6, 0.8 and 1.
            val values = questionCountPoints
                .map { it.value }
                .plus(settings.dailyQuestionCount)
                .distinct()
                .sorted()
            questionCountPoints.clear()
            questionCountPoints.addAll(
                values.mapIndexed { index, value ->
                    CustomSeekBarPoint(
                        position = index.toFloat() / (values.size - 1),
                        value = value,
                        pointName = getString2(R.string.r7, value),
                    )
                }
            )
        }
        // A count outside 10 to 50 never gets a point, so the index falls back to 0 and the slider
        // shows the first point.
        val selectedQuestionCountIndex = questionCountPoints
            .indexOfFirst { it.value == settings.dailyQuestionCount }
            .takeIf { it >= 0 } ?: 0
        questionCountIndex.intValue = selectedQuestionCountIndex
        selectedQuestionTypes.clear()
        selectedQuestionTypes.addAll(settings.questionTypes)
        flashcardMode.intValue = settings.flashcardMode
        updateCanSave()
    }

    /**
     * toList copies the state lists, so later edits on the screen do not change the returned data.
     */
    fun buildSettings(): KetLearnPlanSettingsData {
        return KetLearnPlanSettingsData(
            practiceDayIds = selectedDayIds.toList(),
            dailyQuestionCount = selectedQuestionCount,
            questionTypes = selectedQuestionTypes.toList(),
            flashcardMode = flashcardMode.intValue,
        )
    }

    /**
     * Day ids must lie in 1 to 7 (below DAY_ID_LIMIT), the flashcard mode must be 1 or 2, the
     * count must be 10 to 50, and the question types must pass isValidSelection.
     */
    fun updateCanSave() {
        val hasDays = selectedDayIds.isNotEmpty()
        val validDayRange = selectedDayIds.all { it in 1 until DAY_ID_LIMIT }
        val validFlashcardMode = flashcardMode.intValue in 1 until 3
        val validDailyQuestionCount = selectedQuestionCount in 10 until 51
        canSave.value = hasDays
                && validDayRange
                && validDailyQuestionCount
                && validFlashcardMode
                && ExamVocabQuestionType.isValidSelection(selectedQuestionTypes)
    }

    companion object {

        private const val DAY_ID_LIMIT = 8
    }
}
