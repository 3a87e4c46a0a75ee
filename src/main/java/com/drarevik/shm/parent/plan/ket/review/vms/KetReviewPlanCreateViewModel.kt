/*
 * Backs the page that sets up a KET or PET pre-exam review plan, holding its dates, chosen
 * question types, intensity level and dialogs as Compose state. Every date change reloads the
 * intensity options from the server. The response callback receives this view model, the request
 * id, and the kid and dates the request was sent with. A preview exists only while
 * previewStartDate and previewEndDate still equal the current dates and no load is running. From
 * that preview and the seek bar level the class builds the stress summary and decides
 * canStartPlan. createPlan and onStartPlanClick then post under one shared tag and counter, with
 * flags that refuse a second call while one is in flight.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import Res.R
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.drarevik.shm.parent.plan.ket.ExamVocabQuestionType
import com.drarevik.shm.parent.plan.ket.buildExistingPlanParams
import com.drarevik.shm.parent.plan.ket.createPlanRequest
import com.drarevik.shm.parent.plan.ket.createPreExamReviewRequest
import com.drarevik.shm.parent.plan.ket.learn.vms.createQuestionTypeItems
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.drarevik.shm.parent.plan.view.PlanStressAdjustResult
import com.drarevik.shm.parent.plan.view.PlanStressMetric
import com.tortetra.base.model.ExamVocabPlanSubtype
import com.tortetra.base.model.PlanType
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.ColorBase2
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

class KetReviewPlanCreateViewModel(
    val planType: Int = PlanType.KET.type,
    kidId: String = "",
) : ViewModel() {
    /**
     * Values for createStepState; createPlan resets it to STEP_ONE before each create call.
     */
    companion object {
        const val STEP_ONE = 1
        const val STEP_TWO = 2
        const val STEP_THREE = 3
    }

    val planTypeName: String = PlanType.nameOf(planType)
    /**
     * A blank kidId falls back to the current kid from the user provider, read once at
     * construction and never refreshed.
     */
    val childId: String = if (kidId.isBlank()) {
        Interfaces.userProvider.currentKidId().value
    } else {
        kidId
    }
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINESE)
    /**
     * identityHashCode makes the tag unique per instance, so cancelling it leaves other instances'
     * calls alone.
     */
    private val intensityRequestTag = "ket_review_intensity_${System.identityHashCode(this)}"
    /**
     * Options from the last intensity response. findSelectedIntensity searches this list, so an
     * empty list means no preview and canStartPlan stays false.
     */
    internal val intensityBeans = mutableListOf<PlanIntensityBean>()
    private val createRequestTag = "ket_review_create_${System.identityHashCode(this)}"
    /**
     * Each load takes the next value and passes it to its callback; onCleared bumps it too, so
     * afterwards no issued id equals the current count.
     */
    internal var requestCounter = 0
    /**
     * Cleared to null at the start of every load. updateCanStart requires it to equal childId, and
     * onStartPlanClick reloads instead of starting when it differs.
     */
    internal var lastKidId: String? = null
    /**
     * The dates the loaded options belong to; preview compares them with the current date states.
     */
    internal var previewStartDate: String? = null
    internal var previewEndDate: String? = null
    internal var previewLevel: Int? = null
    /**
     * Shared by the start and create calls, which also share createRequestTag, and bumped again in
     * onCleared.
     */
    internal var planRequestCount = 0
    internal var isCreatingPlan = false
    internal var isStartingPlan = false

    val todayText: String
        get() = today.format(dateFormatter)
    /**
     * Recomputed on every read: the server date when it parses, otherwise the device date.
     */
    private val today: LocalDate
        get() = parseLocalDate(ServerDateStore.getServerDate()) ?: LocalDate.now()

    val startDateState: MutableState<String> = mutableStateOf(todayText)
    /**
     * The first end date is derived from today's date, not from a user choice.
     */
    val endDateState: MutableState<String> =
        mutableStateOf(KetReviewPlanDates.getMidDate(today).format(dateFormatter))
    val questionTypeOptions: SnapshotStateList<PlanMultiChoiceItem<String>> = createQuestionTypeItems()
    val selectedQuestionTypes: SnapshotStateList<String> = mutableStateListOf("MEANING", "LISTENING")
    val seekBarPoints: SnapshotStateList<CustomSeekBarPoint> = mutableStateListOf()
    /**
     * Zero-based against the bean intensity: the initial value 1 selects the bean whose intensity
     * is 2.
     */
    val intensityLevel: MutableIntState = mutableIntStateOf(1)
    val showTooFewDialog: MutableState<Boolean> = mutableStateOf(false)
    val stressResultState: MutableState<PlanStressAdjustResult?> = mutableStateOf(null)
    val loadingIntensity: MutableState<Boolean> = mutableStateOf(false)
    val showInvalidDialog: MutableState<Boolean> = mutableStateOf(false)
    val canStartPlan: MutableState<Boolean> = mutableStateOf(false)
    val creatingPlanState: MutableState<Boolean> = mutableStateOf(false)
    val planCreatingState: MutableState<Boolean> = mutableStateOf(false)
    val createStepState: MutableIntState = mutableIntStateOf(STEP_ONE)
    val remarkState: MutableState<String> = mutableStateOf("")

    // The names the page and the callbacks use for the members here.
    val canStartState get() = canStartPlan
    /** The latest end date the end-date picker offers (startDateText holds that bound). */
    val endDateHint: String get() = startDateText
    val kidId get() = childId
    /**
     * loadingIntensityState and loadingState expose the same state object.
     */
    val loadingIntensityState get() = loadingIntensity
    val loadingState get() = loadingIntensity
    val showFewDialogState get() = showTooFewDialog
    val invalidDialogState get() = showInvalidDialog
    /**
     * createPlan refuses to run while this state is non-blank.
     */
    val createdPlanId get() = remarkState
    val isCreateLoading get() = creatingPlanState
    val todayDate get() = today
    val previewFor get() = preview
    fun parseDateOf(date: String) = parseLocalDate(date)
    fun refreshWithDialog(showDialog: Boolean) = updateStressResult(showDialog)
    fun onQuestionTypeToggle(questionType: String) = toggleQuestionType(questionType)
    fun onStressSelected(point: CustomSeekBarPoint) = onSeekBarPointClick(point)

    // Only valid while the loaded options still match the current dates and kid
    private val preview: KetReviewPlanPreview?
        get() = if (previewStartDate == startDateState.value && previewEndDate == endDateState.value && !loadingIntensity.value) {
            // Needs both a bean for the selected level and the day count of the last response;
            // either missing gives no preview.
            findSelectedIntensity()?.let { bean ->
                previewLevel?.let { bean.buildPlanPreview(it) }
            }
        } else {
            // Reached while a load is running or after a date was edited since the last response,
            // so stale options never yield a preview.
            null
        }
    /**
     * Despite its name this is the latest end date allowed for the current start, with a past
     * start lifted to today.
     */
    val startDateText: String
        get() {
            // An unparsable or past start counts as today, so both date bounds never come from a
            // day before today.
            val start = maxOf(parseLocalDate(startDateState.value) ?: today, today)
            return KetReviewPlanDates.getLatestEndDate(start).format(dateFormatter)
        }
    /**
     * The earliest end date allowed for the same clamped start.
     */
    val endDateText: String
        get() {
            val start = maxOf(parseLocalDate(startDateState.value) ?: today, today)
            return KetReviewPlanDates.getEarliestEndDate(start).format(dateFormatter)
        }

    /**
     * A string that does not match yyyy-MM-dd gives null instead of throwing.
     */
    private fun parseLocalDate(date: String): LocalDate? {
        return runCatching { LocalDate.parse(date, dateFormatter) }.getOrNull()
    }

    /**
     * Example: seek bar value 0 matches the bean with intensity 1; no match gives null.
     */
    fun findSelectedIntensity(): PlanIntensityBean? {
        return intensityBeans.firstOrNull { it.intensity == intensityLevel.intValue + 1 }
    }

    /**
     * Every condition must hold. Runs before each stress refresh and question toggle, and again
     * inside both submit methods, so the flag reflects current state at the moment of a tap.
     */
    private fun updateCanStart() {
        val start = parseLocalDate(startDateState.value)
        val end = parseLocalDate(endDateState.value)
        canStartPlan.value =
            ExamVocabQuestionType.hasValidSelection(selectedQuestionTypes) &&
                !loadingIntensity.value &&
                !showInvalidDialog.value &&
                lastKidId == childId &&
                preview?.canSubmit == true &&
                start != null &&
                end != null &&
                KetReviewPlanDates.isWithinPlanWindow(start, end, today)
    }

    /**
     * A value with no enabled point on the bar is ignored, so disabled levels can't be chosen.
     */
    fun onSeekBarPointClick(point: CustomSeekBarPoint) {
        if (seekBarPoints.none { it.value == point.value && it.enabled }) {
            return
        }
        intensityLevel.intValue = point.value
        // During a load only the level is stored; the summary is rebuilt later through the
        // preview.
        if (!loadingIntensity.value) {
            updateStressResult(true)
        }
    }

    /**
     * Values not among the offered options are ignored. Adding or removing toggles membership, and
     * hasValidSelection then decides whether the remaining set allows starting.
     */
    fun toggleQuestionType(questionType: String) {
        if (questionTypeOptions.none { it.value == questionType }) {
            return
        }
        if (selectedQuestionTypes.contains(questionType)) {
            selectedQuestionTypes.remove(questionType)
        } else {
            selectedQuestionTypes.add(questionType)
        }
        updateCanStart()
    }

    fun onStartDateSelected(date: String) {
        // Unparsable dates and days before today are dropped with no state change.
        val selectedDate = parseLocalDate(date)?.takeIf { !it.isBefore(today) } ?: return
        startDateState.value = selectedDate.format(dateFormatter)
        // If the stored end can't be parsed, the middle date for the new start is used before
        // clamping.
        val currentEnd = parseLocalDate(endDateState.value) ?: KetReviewPlanDates.getMidDate(selectedDate)
        endDateState.value = KetReviewPlanDates.clampEndDate(selectedDate, currentEnd).format(dateFormatter)
        onDateChanged()
    }

    fun onEndDateSelected(date: String) {
        // An unparsable stored start aborts. A past start is moved to today and written back along
        // with the clamped end.
        val start = maxOf(parseLocalDate(startDateState.value) ?: return, today)
        val end = parseLocalDate(date) ?: return
        startDateState.value = start.format(dateFormatter)
        endDateState.value = KetReviewPlanDates.clampEndDate(start, end).format(dateFormatter)
        onDateChanged()
    }

    fun reloadIntensityOptions() {
        loadIntensityOptions(showFewDialog = false)
    }

    /**
     * Only KET and PET with a known kid load anything; every other case shows the invalid dialog
     * instead.
     */
    fun loadIntensityOptions(showFewDialog: Boolean) {
        if (listOf("KET", "PET").contains(planTypeName) && !childId.isBlank()) {
            val startDate = parseLocalDate(startDateState.value)
            // A past start is replaced by today through onStartDateSelected. That call comes back
            // here via onDateChanged with showFewDialog false, so a true argument is not carried
            // over.
            if (startDate != null && startDate.isBefore(today)) {
                onStartDateSelected(todayText)
                return
            }
            // The previous request under the same tag is cancelled before the new one is sent.
            val requestId = ++requestCounter
            RetrofitUtil.cancel(intensityRequestTag)
            val kidId = childId
            val startDateValue = startDateState.value
            val endDateValue = endDateState.value
            loadingIntensity.value = true
            showInvalidDialog.value = false
            // Clearing these keys makes preview null, and so blocks starting, until a response for
            // the new dates arrives.
            lastKidId = null
            previewStartDate = null
            previewEndDate = null
            previewLevel = null
            // Keeps the current summary marked as refreshing, or builds a blank placeholder when
            // none exists yet.
            stressResultState.value = stressResultState.value?.copy(isRefreshing = true)
                ?: PlanStressAdjustResult(
                    "",
                    ColorBase2,
                    false,
                    "",
                    AnnotatedString(""),
                    emptyList(),
                    true,
                    getString2(R.string.G7)
                )
            canStartPlan.value = false
            showTooFewDialog.value = false
            val tag = intensityRequestTag
            val params = createPlanRequest(kidId, planType, endDateValue, startDateValue)
            val request = RetrofitUtil.apiService().post("api/app/v2/plan/intensity/options", params)
            // Stored under the tag that this method and onCleared pass to RetrofitUtil.cancel.
            RetrofitUtil.callMap()[tag] = request
            request.enqueue(KetReviewPlanLoadIntensityCallback(tag, true, false, requestId, this, kidId, startDateValue, endDateValue, showFewDialog))
            return
        }
        showInvalidDialog.value = true
    }

    fun onStartPlanClick() {
        // A kid that changed since the last load triggers a reload instead of a start.
        if (lastKidId != childId) {
            reloadIntensityOptions()
            return
        }
        updateCanStart()
        if (!canStartPlan.value || isStartingPlan || isCreatingPlan) {
            return
        }
        // isStartingPlan and isCreatingPlan together block double taps while either call is in flight.
        val requestId = ++planRequestCount
        isStartingPlan = true
        val tag = createRequestTag
        val params = buildExistingPlanParams(
            childId,
            planType,
            ExamVocabPlanSubtype.PRE_EXAM_REVIEW.type
        )
        val request = RetrofitUtil.apiService().post("api/app/v2/plan/existing", params)
        RetrofitUtil.callMap()[tag] = request
        request.enqueue(StartPlanCallback(tag, true, false, requestId, this))
    }

    fun createPlan() {
        updateCanStart()
        // Refuses a second create while one is flagged or shown as running, or once remarkState
        // holds text.
        if (!canStartPlan.value || isCreatingPlan || planCreatingState.value || remarkState.value.isNotBlank()) {
            return
        }
        // Without a matching bean nothing is sent and the counter stays unchanged.
        val selectedIntensity = findSelectedIntensity() ?: return
        val requestId = ++planRequestCount
        val params = createPreExamReviewRequest(
            childId,
            startDateState.value,
            endDateState.value,
            selectedIntensity.intensity,
            planType,
            selectedQuestionTypes.toList()
        )
        isCreatingPlan = true
        // Moves the UI to the first creating step before the call is enqueued.
        creatingPlanState.value = false
        createStepState.intValue = STEP_ONE
        planCreatingState.value = true
        val tag = createRequestTag
        val request = RetrofitUtil.apiService().post("api/app/v2/plan/create", params)
        RetrofitUtil.callMap()[tag] = request
        request.enqueue(CreatePlanCallback(tag, true, false, requestId, this))
    }

    fun onDateChanged() {
        reloadIntensityOptions()
    }

    /**
     * The too-few dialog opens only when requested and the preview flags too few words.
     */
    private fun updateStressResult(showTooFewDialogOnEvaluate: Boolean = true) {
        updateCanStart()
        stressResultState.value = buildStressResult()
        showTooFewDialog.value = showTooFewDialogOnEvaluate && (preview?.isTooFew == true)
    }

    fun buildStressResult(): PlanStressAdjustResult? {
        val preview = preview
        // No summary without a preview or with zero review words.
        if (preview == null || preview.reviewWordCount <= 0) {
            return null
        }
        // One of two ring colours, picked by suggestAdjustment; the same colour highlights the
        // three metrics.
        val ringColor = Color(if (preview.suggestAdjustment) 0xFFE93131 else 0xFF9991F2)
        // Bands by minutes: 4 falls in the first band, 7 in the second, 11 or a negative value in
        // the last.
        val stressLevelDesc = when {
            preview.estimatedMinutes in 0..5 -> getString2(R.string.L4)
            preview.estimatedMinutes in 6..10 -> getString2(R.string.Q4)
            else -> getString2(R.string.O4)
        }
        val periodText = getString2(R.string.Y6, preview.periodDays)
        val dailyText = getString2(R.string.s4, preview.dailyWordCount)
        val minutesText = getString2(R.string.q7, preview.estimatedMinutes)
        val headline = getString2(R.string.h5, stressLevelDesc)
        val suggestAdjustment = preview.suggestAdjustment
        val badgeText = getString2(R.string.g5)
        // The opening phrase changes when the seek bar is at level 0. Rounds, total words, daily
        // words and minutes are each styled with ColorBase2.
        val detail = buildAnnotatedString {
            append(
                if (intensityLevel.intValue == 0) {
                    "仅针对整本词书中的历史错题进行"
                } else {
                    "针对整本词书进行"
                }
            )
            withStyle(
                SpanStyle(
                    color = ColorBase2,
                    fontWeight = FontWeight.Medium
                )
            ) {
                append("${preview.rounds}次")
            }
            append("复习。总复习范围为")
            withStyle(
                SpanStyle(
                    color = ColorBase2,
                    fontWeight = FontWeight.Medium
                )
            ) {
                append("${preview.reviewWordCount}个词")
            }
            append("，每天平均复习")
            withStyle(
                SpanStyle(
                    color = ColorBase2,
                    fontWeight = FontWeight.Medium
                )
            ) {
                append("${preview.dailyWordCount}个词")
            }
            append("，预计每日用时")
            withStyle(
                SpanStyle(
                    color = ColorBase2,
                    fontWeight = FontWeight.Medium
                )
            ) {
                append("${preview.estimatedMinutes}分钟")
            }
            append("。")
        }
        // The offsets leave the trailing unit characters of each formatted string unstyled: one
        // for period and daily count, two for minutes.
        val metrics = listOf(
            PlanStressMetric(
                buildHighlightedText(
                    full = periodText,
                    highlightStartOffset = 1,
                    color = ringColor
                ),
                getString2(R.string.d5)
            ),
            PlanStressMetric(
                buildHighlightedText(
                    full = dailyText,
                    highlightStartOffset = 1,
                    color = ringColor
                ),
                getString2(R.string.b5)
            ),
            PlanStressMetric(
                buildHighlightedText(
                    full = minutesText,
                    highlightStartOffset = 2,
                    color = ringColor
                ),
                getString2(R.string.c5)
            )
        )
        return PlanStressAdjustResult(
            headline,
            ringColor,
            suggestAdjustment,
            badgeText,
            detail,
            metrics,
            false,
            getString2(R.string.G7)
        )
    }

    // Highlights everything except the trailing unit characters
    fun buildHighlightedText(
        full: String,
        highlightStartOffset: Int,
        color: Color
    ): AnnotatedString {
        // Example: a five-character string with offset 2 styles characters 0 to 2 and leaves the
        // last two plain. A string no longer than the offset gets no style.
        return buildAnnotatedString {
            append(full)
            val start = (full.length - highlightStartOffset).coerceAtLeast(0)
            if (start > 0) {
                addStyle(
                    SpanStyle(
                        color = color,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium
                    ),
                    0,
                    start
                )
            }
        }
    }

    /**
     * Bumps both counters and cancels both tags, so requests still in flight end when the view
     * model is cleared.
     */
    override fun onCleared() {
        requestCounter += 1
        RetrofitUtil.cancel(intensityRequestTag)
        planRequestCount += 1
        RetrofitUtil.cancel(createRequestTag)
        super.onCleared()
    }
}
