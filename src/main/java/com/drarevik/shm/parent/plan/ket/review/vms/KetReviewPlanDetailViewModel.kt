/*
 * Backs the detail and modify pages of an exam vocabulary review plan. It loads the plan for one
 * kid and copies the response into Compose state. From that state it builds the status bar, the
 * overview and progress cards, and the stress preview. loadPlanDetail feeds applyPlanData. Opening
 * the modify page resets the end date and intensity to the saved values and fetches intensity
 * options, which findPreview turns into a preview that gates submission. Updates, status changes
 * and deletion go through mutate, which shares the requesting flag with loadPlanDetail, so neither
 * starts while the other is marked in flight.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import Res.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.ExamVocabReviewPlanDetailBean
import com.drarevik.shm.parent.plan.ket.createPlanRequest
import com.drarevik.shm.parent.plan.ket.buildStatusUpdateParams
import com.drarevik.shm.parent.plan.ket.createExistingPlanRequest
import com.drarevik.shm.parent.plan.ket.isStatusChangeAllowed
import com.drarevik.shm.parent.plan.ket.learn.vms.createQuestionTypeItems
import com.drarevik.shm.parent.plan.view.PlanFocusGroup
import com.drarevik.shm.parent.plan.view.PlanMultiChoiceItem
import com.drarevik.shm.parent.plan.view.PlanOverviewCardData
import com.drarevik.shm.parent.plan.view.PlanPracticeStatusChartData
import com.drarevik.shm.parent.plan.view.PlanProgressSummaryCardData
import com.drarevik.shm.parent.plan.view.PlanStatusAction
import com.drarevik.shm.parent.plan.view.PlanStressAdjustResult
import com.drarevik.shm.parent.plan.view.PlanStressMetric
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.PlanType
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.ServerDateStore
import com.tortetra.common.util.rString
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.TEXT_LINK
import com.tortetra.ui.theme.TEXT_PRIMARY
import com.tortetra.ui.theme.roundedFontFamily
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

class KetReviewPlanDetailViewModel(
    val planId: String,
    kidId: String = "",
) : ViewModel() {
    /**
     * Stays null until applyPlanData runs. Most actions below return early while it is null, and
     * currentDate falls back past its today field.
     */
    private var planDetail: ExamVocabReviewPlanDetailBean? = null
    /**
     * A blank constructor argument falls back to the current kid from the user provider.
     * loadPlanDetail still reports an error if that value is blank too.
     */
    val kidId: String = kidId.ifBlank { Interfaces.getUserProvider().getCurrentKidId().value }

    /** The kid whose VIP gates the modify page (checkPro). */
    val proStatus: String get() = kidId
    /**
     * Mixes in this instance's identity hash code, so separate instances normally register their
     * calls under different keys in the shared call map. The mutation and options tags extend this
     * prefix.
     */
    private val detailTag = "exam_vocab_review_detail_${System.identityHashCode(this)}"
    private val mutationTag = "${detailTag}_mutation"
    private val optionsTag = "${detailTag}_options"
    /**
     * Each detail load or mutation increments this counter and hands the new value to its
     * callback. onCleared bumps it without sending a request, which changes the value that
     * requestSeq reports.
     */
    private var planRequestSeq = 0
    /**
     * Counts option loads the same way. applyPlanData, cancelIntensityLoad and onCleared bump it
     * as well, alongside cancelling the options tag.
     */
    private var intensitySeq = 0
    internal val requestSeq: Int get() = planRequestSeq
    internal val intensityRequestSeq: Int get() = intensitySeq
    /**
     * Option data read by findPreview. This class only clears these three fields, when the plan is
     * applied or a new options load starts. findPreview returns null until intensities,
     * previewDate and previewIntensity are all populated.
     */
    internal val intensities = ArrayList<PlanIntensityBean>()
    internal var previewDate: String? = null
    internal var previewIntensity: Int? = null
    internal val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    val planLoaded = mutableStateOf(false)
    val loadError = mutableStateOf(false)
    val showConfirmDialog = mutableStateOf(false)
    val requesting = mutableStateOf(false)
    val previewPending = mutableStateOf(false)
    val submitEnabled = mutableStateOf(false)

    val planName = mutableStateOf("")
    /**
     * Starts as Delete, so before any load isStatusEditable and isPlanInProgress are false, and
     * the status bar and modify actions stay hidden.
     */
    val planStatus = mutableIntStateOf(PlanStatus.Delete.value)
    val startDate = mutableStateOf("")
    val endDate = mutableStateOf("")
    val selectedDate = mutableStateOf("")
    val planType = mutableStateOf("")
    val currentProcess = mutableIntStateOf(0)
    val expectedProcess = mutableIntStateOf(0)
    val progressLagLevel = mutableIntStateOf(0)
    val completedSessions = mutableIntStateOf(0)
    val practiceStatusChart = mutableStateOf(PlanPracticeStatusChartData(0, 0, 0, 0))
    val settingChoices: SnapshotStateList<PlanMultiChoiceItem<String>> = createQuestionTypeItems()
    val questionTypes = mutableStateListOf<String>()
    val focusGroups = mutableStateListOf<PlanFocusGroup>()
    val selectedGroupCodes = mutableStateListOf<String>()
    val seekBarPoints = mutableStateListOf<CustomSeekBarPoint>()
    /**
     * Zero-based: the server's intensity N is stored as N - 1. Every request adds 1 back, and
     * findPreview looks up intensity level + 1.
     */
    val intensityLevel = mutableIntStateOf(1)
    val remainingDays = mutableIntStateOf(0)
    val showPreview = mutableStateOf(false)
    val stressAdjustResult = mutableStateOf<PlanStressAdjustResult?>(null)

    val showDeleteDialog = mutableStateOf(false)
    val showDoingWarning = mutableStateOf(false)
    val showWaitingWarning = mutableStateOf(false)

    // The names the detail and modify pages read, over the state above.
    val practiceStatusChartData get() = practiceStatusChart
    val planTitle get() = planName
    val isLoading get() = requesting
    val showLoading get() = requesting
    val isNetError get() = loadError
    val hasPlanData get() = planLoaded
    /**
     * showModifyPage and needRefreshPreview both alias showConfirmDialog, so opening the modify
     * page and the refresh flag are the same state.
     */
    val showModifyPage get() = showConfirmDialog
    val needRefreshPreview get() = showConfirmDialog
    val modifyEnabled get() = submitEnabled
    val showPauseDialog get() = showDoingWarning
    val showResumeDialog get() = showWaitingWarning
    val showStopDialog get() = showDeleteDialog
    val showNoticeDialog get() = showPreview
    val stressPoints get() = seekBarPoints
    val selectedStressIndex get() = intensityLevel
    /**
     * Aliases the end date the user is choosing, not the saved endDate. cancelIntensityLoad and
     * requestPlanModify copy the saved value back into it.
     */
    val planEndDate get() = selectedDate
    val planStartDate: String get() = startDate.value
    val expandedGroupIds get() = selectedGroupCodes
    val statusBarColor: Color get() = statusColor()
    val statusText: AnnotatedString get() = buildStatusText()
    val showStatusBar: Boolean get() = planLoaded.value && isStatusEditable()
    val overviewCardData: PlanOverviewCardData get() = buildOverviewCard()
    val progressSummaryData: PlanProgressSummaryCardData get() = buildProgressSummaryCard()
    val endDateTip: AnnotatedString get() = remainingDaysText()
    /** Changes made since the modify page opened; the modify button shows after the first. */
    val changeCount = mutableIntStateOf(0)
    fun confirmPlan() { ZNavigator.pop() }
    fun isStatusLinkClicked(offset: Int) = hasModifyPlanAt(offset)
    /** Opens the modify page on the saved values and loads the intensity options for its end date. */
    fun openModifyPage() {
        // The count is reset before the page opens, so edits from an earlier visit do not enable
        // the modify button.
        changeCount.intValue = 0
        requestPlanModify()
        // The options load only starts when requestPlanModify actually opened the page, which
        // requires the plan to be Doing or Paused.
        if (showConfirmDialog.value) reloadIntensityOptions()
    }
    fun hideModifyPage() = cancelIntensityLoad()
    fun toggleFocusGroup(groupCode: String) = toggleGroupCode(groupCode)
    fun requestStatusAction() = showStatusWarning()
    fun onEndDateSelected(date: String) { changeCount.intValue++; selectDate(date) }
    fun onStressSelected(point: CustomSeekBarPoint) { changeCount.intValue++; selectSeekBarPoint(point) }
    fun modifyPlan() = submitPlanUpdate()
    fun requestStopPlan() = requestDelete()
    fun updatePlanStatus(status: PlanStatus) = changePlanStatus(status)
    fun stopPlan() = deletePlan()

    fun loadPlanDetail() {
        // Skipped while any detail or mutation request is in flight, or while the modify page is
        // open, so a reload cannot overwrite the date and intensity being edited.
        if (requesting.value || showConfirmDialog.value) return
        // Missing ids set the error flag without sending a request.
        if (planId.isBlank() || kidId.isBlank()) {
            loadError.value = true
            return
        }
        val seq = ++planRequestSeq
        requesting.value = true
        loadError.value = false
        val tag = detailTag
        val params = mapOf(
            "kidId" to kidId,
            "planId" to planId,
        )
        // The call is stored under detailTag before it is enqueued, which is the same tag
        // onCleared passes to cancelRequest.
        val call = RetrofitUtil.getService().post("api/app/v2/plan/detail", params)
        RetrofitUtil.getCallMap()[tag] = call
        call.enqueue(
            PlanDetailCallback(
                tag = tag,
                hideLoading = true,
                rawData = false,
                requestSeq = seq,
                model = this,
            ),
        )
    }

    /**
     * Rebuilds the status text on every call and checks for a modify_plan annotation covering the
     * tapped offset. Only status categories 3 and 4 carry that annotation.
     */
    fun hasModifyPlanAt(offset: Int): Boolean =
        buildStatusText().getStringAnnotations("modify_plan", offset, offset).isNotEmpty()

    fun selectDate(date: String) {
        // An unparseable date is ignored, and nothing is reloaded.
        val value = parseDate(date) ?: return
        val today = parseDate(formatCurrentDate()) ?: currentDate
        // Earlier dates are clamped to today. Picking a past date therefore selects today, and the
        // reload fetches options for today.
        selectedDate.value = maxOf(value, today).format(dateFormatter)
        reloadIntensityOptions()
    }

    fun selectSeekBarPoint(point: CustomSeekBarPoint) {
        // Only an enabled point that exists in the current list is accepted. Other taps leave the
        // level and preview unchanged.
        if (seekBarPoints.isEmpty()) return
        if (!seekBarPoints.any { it.value == point.value && it.enabled }) return
        intensityLevel.intValue = point.value
        refreshPreview()
    }

    /**
     * Recomputes everything derived from the selected date and intensity. With showFewDialog
     * false, which is what every caller in this class passes, the few-words notice is always
     * hidden. Otherwise it shows only when the current preview reports isTooFew.
     */
    internal fun refreshPreview(showFewDialog: Boolean = true) {
        remainingDays.intValue = daysFromToday(selectedDate.value)
        val preview = findPreview()
        stressAdjustResult.value = buildStressAdjustResult()
        submitEnabled.value = isSubmittable()
        showPreview.value = showFewDialog && preview?.isTooFew == true
    }

    fun cancelIntensityLoad() {
        // Does nothing while a detail or mutation request is in flight, so the page stays open
        // during a submit.
        if (requesting.value) return
        // Bumping the counter and cancelling by tag abandons any options load that is still
        // running. The date and intensity are then restored to the saved plan.
        intensitySeq++
        RetrofitUtil.cancelRequest(optionsTag)
        previewPending.value = false
        previewDate = null
        selectedDate.value = endDate.value
        // With no detail loaded, the fallback intensity 2 gives level 1.
        intensityLevel.intValue = (planDetail?.intensity ?: 2) - 1
        refreshPreview(false)
        showConfirmDialog.value = false
    }

    fun submitPlanUpdate() {
        // Submits only for an in-progress plan whose current preview allows it. The zero-based
        // level is converted back with + 1, so level 2 is sent as intensity 3.
        if (!isPlanInProgress() || !isSubmittable() || requesting.value) return
        val detail = planDetail ?: return
        mutate(
            endpoint = "api/app/v2/plan/update",
            params = createExistingPlanRequest(kidId, planId, selectedDate.value, intensityLevel.intValue + 1, detail.planType, detail.planSubtype),
        )
    }

    fun toggleGroupCode(groupCode: String) {
        // Toggles membership: a code that is present is removed, and an absent one is added, so a
        // code is never listed twice.
        if (groupCode in selectedGroupCodes) selectedGroupCodes.remove(groupCode) else selectedGroupCodes.add(groupCode)
    }

    fun requestDelete() {
        if (!canDeletePlan()) return
        showDeleteDialog.value = true
    }

    fun deletePlan() {
        if (!canDeletePlan()) return
        // Uses mutate's default success handler, which closes the modify page and reloads the
        // detail.
        val detail = planDetail ?: return
        mutate(
            endpoint = "api/app/v2/plan/status",
            params = detail.buildStatusUpdateParams(kidId, PlanStatus.Delete),
        )
    }

    fun requestPlanModify() {
        // Only Doing and Paused plans can be modified. showConfirmDialog is set before
        // refreshPreview runs, and passing false keeps the few-words notice hidden while opening.
        if (!isPlanInProgress()) return
        selectedDate.value = endDate.value
        val lastValidLevel = (planDetail?.intensity ?: 2) - 1
        intensityLevel.intValue = lastValidLevel
        showConfirmDialog.value = true
        refreshPreview(false)
    }

    fun openPracticeRecords() {
        ZNavigator.navigateWithArguments(
            "practice_record_list_page",
            mapOf(
                "planId" to planId,
                "kidId" to kidId,
                "subject" to CategoryType.ENGLISH.value,
            ),
        )
    }

    fun showStatusWarning() {
        if (!isPlanInProgress() || requesting.value) return
        // A Doing plan gets the pause warning. Every other in-progress status, which here means
        // Paused, gets the resume warning.
        if (planStatus.intValue == PlanStatus.Doing.value) {
            showDoingWarning.value = true
        } else {
            showWaitingWarning.value = true
        }
    }

    fun changePlanStatus(targetStatus: PlanStatus) {
        if (!isPlanInProgress() || requesting.value) return
        // Only pausing and resuming go through here. Deletion has its own path in deletePlan.
        if (targetStatus !in listOf(PlanStatus.Pause, PlanStatus.Doing)) return
        val detail = planDetail ?: return
        if (!detail.isStatusChangeAllowed(targetStatus)) return
        // On success the local copy and planStatus are updated in place instead of reloading the
        // detail.
        mutate(
            endpoint = "api/app/v2/plan/status",
            params = detail.buildStatusUpdateParams(kidId, targetStatus),
            onSuccess = { applyStatusChange(detail, targetStatus) },
        )
    }

    fun formatCurrentDate(): String = currentDate.format(dateFormatter)

    fun daysFromToday(date: String): Int {
        val value = parseDate(date) ?: return 0
        // Counts today as a day. For example, a date three days ahead gives 3 + 1 = 4, today gives
        // 1, and yesterday gives 0. Earlier dates clamp to 0, and an unparseable date also gives
        // 0.
        return (currentDate.until(value, ChronoUnit.DAYS) + 1L).coerceAtLeast(0L).toInt()
    }

    /**
     * Requires a loaded plan whose detail allows the Delete transition.
     */
    fun canDeletePlan(): Boolean =
        planLoaded.value && planDetail?.let { it.isStatusChangeAllowed(PlanStatus.Delete) } == true

    fun isPlanInProgress(): Boolean =
        planLoaded.value && planStatus.intValue in listOf(PlanStatus.Doing.value, PlanStatus.Pause.value)

    fun isStatusEditable(): Boolean =
        planStatus.intValue != PlanStatus.Done.value && planStatus.intValue != PlanStatus.Delete.value

    fun isSubmittable(): Boolean {
        // Submission needs several things at once: a date that is not in the past, at least one
        // remaining day, no options load in flight, and a preview whose canSubmit flag is true.
        val date = parseDate(selectedDate.value) ?: return false
        val today = parseDate(formatCurrentDate()) ?: return false
        return !date.isBefore(today) &&
            remainingDays.intValue > 0 &&
            !previewPending.value &&
            findPreview()?.canSubmit == true
    }

    fun reloadIntensityOptions() {
        loadIntensityOptions(showFewDialog = false)
    }

    /**
     * The selected date must parse, or nothing happens. Before the request, all option-derived
     * state is cleared and previewPending is set. Until the callback fills the data, findPreview
     * returns null and submitEnabled stays false.
     */
    private fun loadIntensityOptions(showFewDialog: Boolean) {
        val detail = planDetail ?: return
        val date = selectedDate.value
        parseDate(date) ?: return
        val seq = ++intensitySeq
        // Any earlier options request is cancelled by tag, and the counter has already moved on.
        // The callback receives the new sequence value and the date this request was made for.
        RetrofitUtil.cancelRequest(optionsTag)
        previewPending.value = true
        intensities.clear()
        seekBarPoints.clear()
        previewDate = null
        previewIntensity = null
        stressAdjustResult.value = null
        submitEnabled.value = false
        showPreview.value = false
        remainingDays.intValue = daysFromToday(date)
        val tag = optionsTag
        val params = createPlanRequest(kidId, detail.planType, date, planId = planId)
        val call = RetrofitUtil.getService().post("api/app/v2/plan/intensity/options", params)
        RetrofitUtil.getCallMap()[tag] = call
        call.enqueue(
            LoadIntensityOptionsCallback(
                tag = tag,
                resetUser = true,
                parseData = false,
                requestSeq = seq,
                viewModel = this,
                selectedDate = date,
                refreshPreview = showFewDialog,
            ),
        )
    }

    private fun buildStressAdjustResult(): PlanStressAdjustResult? {
        val preview = findPreview() ?: return null
        val valueColor = Color(if (preview.suggestAdjustment) 0xFFE93131 else 0xFF9991F2)
        // A negative estimate falls outside both ranges and uses the long-time text. For example,
        // 4 minutes gives the short text, 8 gives suitable, and 11 gives long.
        val summary = when (preview.estimatedMinutes) {
            in 0..5 -> rString(R.string.ket_plan_time_short)
            in 6..10 -> rString(R.string.ket_plan_time_suitable)
            else -> rString(R.string.ket_plan_time_long)
        }
        return PlanStressAdjustResult(
            title = rString(R.string.ket_plan_estimate_summary, summary),
            titleColor = valueColor,
            showAlarm = preview.suggestAdjustment,
            alarmText = rString(R.string.ket_plan_few_reminder),
            description = buildAnnotatedString {
                // Level 0 uses the wording for reviewing only earlier wrong answers, and every
                // other level uses the all-vocabulary wording. The counts in between are styled as
                // emphasised values.
                append(if (intensityLevel.intValue == 0) "仅针对历史错题进行" else "针对所有词汇进行")
                withStyle(SpanStyle(color = TEXT_PRIMARY, fontWeight = FontWeight.Medium, fontFamily = roundedFontFamily)) { append("${preview.rounds}次") }
                append("复习。总复习范围为")
                withStyle(SpanStyle(color = TEXT_PRIMARY, fontWeight = FontWeight.Medium, fontFamily = roundedFontFamily)) { append("${preview.reviewWordCount}个词") }
                append("，每天平均复习")
                withStyle(SpanStyle(color = TEXT_PRIMARY, fontWeight = FontWeight.Medium, fontFamily = roundedFontFamily)) { append("${preview.dailyWordCount}个词") }
                append("，预计每日用时")
                withStyle(SpanStyle(color = TEXT_PRIMARY, fontWeight = FontWeight.Medium, fontFamily = roundedFontFamily)) { append("${preview.estimatedMinutes}分钟") }
                append("。")
            },
            metrics = listOf(
                PlanStressMetric(buildHighlightedText(rString(R.string.ket_plan_period_days, preview.periodDays), 1, valueColor), rString(R.string.ket_plan_metric_period)),
                PlanStressMetric(buildHighlightedText(rString(R.string.ket_plan_daily_word_count, preview.dailyWordCount), 1, valueColor), rString(R.string.ket_plan_metric_daily_word_count)),
                PlanStressMetric(buildHighlightedText(rString(R.string.ket_plan_daily_duration, preview.estimatedMinutes), 2, valueColor), rString(R.string.ket_plan_metric_duration)),
            ),
            false,
            refreshingText = rString(R.string.ket_plan_practice_advice),
        )
    }

    fun remainingDaysText(): AnnotatedString {
        val text = rString(R.string.ui_plan_remaining_days, maxOf(remainingDays.intValue, 0))
        // The value is taken to begin after the full-width colon, or at index 0 when there is
        // none. The last character is left unstyled. For example, a 10-character text with the
        // colon at index 4 styles indices 5 through 8.
        val colonIndex = text.indexOf("：")
        val start = if (colonIndex >= 0) colonIndex + 1 else 0
        val end = (text.length - 1).coerceAtLeast(start)
        return buildAnnotatedString {
            append(text)
            // The style is skipped when no character lies between start and end, for example when
            // the colon is the final character.
            if (start < end) {
                addStyle(
                    SpanStyle(
                        color = if (remainingDays.intValue > 0) Color(0xFF9991F2) else Color(0xFFFD5D5E),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = roundedFontFamily,
                    ),
                    start,
                    end,
                )
            }
        }
    }

    /**
     * Categories 4 and 5 share the else colour.
     */
    fun statusColor(): Color =
        when (statusCategory()) {
            1 -> Color(0xCC8683A3)
            2 -> Color(0xCCA4D10F)
            3 -> Color(0xCCFF3636)
            else -> Color(0xCCFF9E36)
        }

    fun buildStatusText(): AnnotatedString {
        val text = when (statusCategory()) {
            1 -> {
                // The countdown counts whole days until the start date and is never negative. An
                // unparseable start date counts as today, giving 0.
                val start = parseDate(startDate.value) ?: currentDate
                rString(
                    R.string.ket_plan_start_countdown,
                    (start.toEpochDay() - currentDate.toEpochDay()).coerceAtLeast(0L).toInt(),
                )
            }
            2 -> rString(R.string.ket_plan_started_status)
            3 -> rString(R.string.ket_plan_status_abnormal)
            5 -> rString(R.string.ui_plan_pause)
            else -> rString(R.string.ket_plan_status_default)
        }
        return buildAnnotatedString {
            append(text)
            // Only categories 3 and 4 get the modify link. If the rendered status string does not
            // contain the modify text, no annotation or style is added.
            if (statusCategory() == 3 || statusCategory() == 4) {
                val modifyText = rString(R.string.ui_plan_modify)
                val start = text.indexOf(modifyText)
                if (start >= 0) {
                    // Tagged so that taps on the link text can be detected via hasModifyPlanAt.
                    addStringAnnotation("modify_plan", modifyText, start, start + modifyText.length)
                    addStyle(
                        SpanStyle(
                            color = TEXT_LINK,
                            fontWeight = FontWeight.Medium,
                            fontFamily = roundedFontFamily,
                            textDecoration = TextDecoration.Underline,
                        ),
                        start,
                        start + modifyText.length,
                    )
                }
            }
        }
    }

    internal fun applyPlanData(data: ExamVocabReviewPlanDetailBean) {
        // Any options load that is still running is abandoned before new data is applied, so its
        // result is not mixed with this plan.
        intensitySeq++
        RetrofitUtil.cancelRequest(optionsTag)
        previewPending.value = false
        planDetail = data
        planName.value = data.planName.orEmpty()
        planStatus.intValue = data.planStatus
        startDate.value = data.startDate.orEmpty()
        endDate.value = data.endDate.orEmpty()
        // The selected date restarts at the saved end date, so opening the modify page starts from
        // the stored values.
        selectedDate.value = data.endDate.orEmpty()
        planType.value = PlanType.from(data.planType)
        intensityLevel.intValue = data.intensity - 1
        currentProcess.intValue = data.currentProcess
        expectedProcess.intValue = data.expectedProcess
        progressLagLevel.intValue = data.progressLagLevel
        completedSessions.intValue = data.completedSessions
        practiceStatusChart.value = PlanPracticeStatusChartData(
            totalCount = data.totalCount,
            pendingCount = data.unpracticedCount,
            practicingCount = data.practicingCount,
            completedCount = data.completedCount,
        )
        questionTypes.clear()
        // Duplicate question types from the response are dropped.
        questionTypes.addAll(data.questionTypes.orEmpty().distinct())
        focusGroups.clear()
        focusGroups.addAll(data.focusItems.orEmpty())
        selectedGroupCodes.clear()
        // Every focus group starts expanded, because all of their codes are selected.
        selectedGroupCodes.addAll(focusGroups.map { it.groupCode })
        seekBarPoints.clear()
        // Points are sorted by server intensity and placed on a 0..1 track at (intensity - 1) / 3.
        // Intensities 1 to 4 land at 0, 1/3, 2/3 and 1, with zero-based values 0 to 3.
        seekBarPoints.addAll(
            data.intensities.orEmpty().sortedBy { it.intensity }.map { item ->
                CustomSeekBarPoint(
                    position = (item.intensity - 1) / 3f,
                    value = item.intensity - 1,
                    pointName = item.name.orEmpty(),
                )
            },
        )
        // The intensity options and preview are cleared, so no preview shows until
        // reloadIntensityOptions runs again. remainingDays is taken from the server instead of
        // daysFromToday.
        intensities.clear()
        previewDate = null
        previewIntensity = null
        submitEnabled.value = false
        stressAdjustResult.value = null
        remainingDays.intValue = data.remainingDays
    }

    private fun applyStatusChange(detail: ExamVocabReviewPlanDetailBean, targetStatus: PlanStatus) {
        // The cached detail is copied with the new status, so later isStatusChangeAllowed checks
        // see the changed state without a reload.
        planDetail = detail.copy(planStatus = targetStatus.value)
        planStatus.intValue = targetStatus.value
    }

    fun buildOverviewCard(): PlanOverviewCardData =
        PlanOverviewCardData(
            title = planName.value,
            startDateText = rString(R.string.ui_plan_period, startDate.value.ifBlank { "—" }),
            endDateText = rString(
                R.string.ui_plan_end_date_hint,
                endDate.value.ifBlank { "—" },
            ),
            practiceProgressText = rString(
                R.string.ui_plan_days_progress,
                completedSessions.intValue,
                planDetail?.totalSessions ?: 0,
            ),
            statusIconResId = when (planStatus.intValue) {
                PlanStatus.Pause.value -> com.drarevik.shm.parent.R.mipmap.practice_plan_icon_pause
                PlanStatus.Done.value -> com.drarevik.shm.parent.R.mipmap.practice_plan_icon_completed
                PlanStatus.Delete.value -> com.drarevik.shm.parent.R.mipmap.practice_plan_icon_nonexistent
                PlanStatus.Doing.value -> com.drarevik.shm.parent.R.mipmap.practice_plan_icon_executing
                else -> null
            },
            actionText = if (isPlanInProgress()) rString(R.string.ui_plan_modify) else null,
        )

    fun buildProgressSummaryCard(): PlanProgressSummaryCardData {
        val level = progressLagLevel.intValue
        val isDoing = planStatus.intValue == PlanStatus.Doing.value
        return PlanProgressSummaryCardData(
            title = planName.value,
            progressStatusText = rString(
                when (level) {
                    0 -> R.string.ui_plan_status_normal
                    2 -> R.string.ui_plan_status_abnormal
                    else -> R.string.ui_plan_status_not_exist
                },
            ),
            progressStatusTextColor = when (level) {
                0 -> Color(0xFF85D64E)
                2 -> Color(0xFFFF5656)
                else -> Color(0xFFFF9552)
            },
            progressStatusBackgroundColor = when (level) {
                0 -> Color(0x3385D64E)
                2 -> Color(0x33FF5656)
                else -> Color(0x33FF9552)
            },
            progressLabel = rString(R.string.ui_plan_current_status_hint),
            currentProgress = currentProcess.intValue,
            expectedProgress = expectedProcess.intValue,
            expectedEndDateText = rString(R.string.ui_progress_expect_all, endDate.value),
            practiceProgressText = rString(R.string.ui_plan_days_progress, completedSessions.intValue, planDetail?.totalSessions ?: 0),
            progressLagLevel = level,
            statusAction = if (isPlanInProgress()) {
                val boldText = rString(if (isDoing) R.string.ui_plan_executing else R.string.ui_plan_pause)
                PlanStatusAction(
                    label = rString(R.string.ui_plan_action_intro, boldText).substringBefore(boldText),
                    value = boldText,
                    valueColor = Color(if (isDoing) 0xFF6FBE0F else 0xFFE86E2C),
                    actionText = rString(if (isDoing) R.string.ui_plan_pause else R.string.ui_plan_resume),
                    actionForegroundColor = Color(if (isDoing) 0xFFFDBE88 else 0xFFB4D83E),
                    actionBackgroundColor = Color(if (isDoing) 0xFFF2AD74 else 0xFF93B525),
                )
            } else {
                null
            },
        )
    }

    fun mutate(
        endpoint: String,
        params: Map<String, Any>,
        onSuccess: () -> Unit = {
            showConfirmDialog.value = false
            loadPlanDetail()
        },
    ) {
        // Shares the requesting flag with loadPlanDetail, so a mutation does not start while a
        // detail load or another mutation is in flight.
        if (requesting.value) return
        val seq = ++planRequestSeq
        requesting.value = true
        val tag = mutationTag
        val call = RetrofitUtil.getService().post(endpoint, params)
        // All mutation endpoints share mutationTag, which is the tag onCleared cancels.
        RetrofitUtil.getCallMap()[tag] = call
        call.enqueue(
            mutateCallback(
                tag = tag,
                refreshUser = true,
                extractRawData = false,
                requestSeq = seq,
                onSuccess = onSuccess,
            ),
        )
    }

    override fun onCleared() {
        // Both counters are bumped and all three tags are cancelled before the ViewModel goes
        // away.
        planRequestSeq++
        intensitySeq++
        RetrofitUtil.cancelRequest(detailTag)
        RetrofitUtil.cancelRequest(mutationTag)
        RetrofitUtil.cancelRequest(optionsTag)
        super.onCleared()
    }

    private fun buildHighlightedText(
        text: String,
        highlightedLength: Int,
        highlightColor: Color,
    ): AnnotatedString =
        buildAnnotatedString {
            append(text)
            // Styles from index 0 up to the last highlightedLength characters, which stay plain.
            // For example, a 5-character text with length 1 styles indices 0 to 3. If the text is
            // no longer than highlightedLength, start is 0 and nothing is styled.
            val start = (text.length - highlightedLength).coerceAtLeast(0)
            if (start > 0) {
                addStyle(
                    SpanStyle(
                        color = highlightColor,
                        fontWeight = FontWeight.Medium,
                        fontSize = 20.sp,
                        fontFamily = roundedFontFamily,
                    ),
                    0,
                    start,
                )
            }
        }

    // 1: waiting, 5: paused, otherwise derived from the progress lag level (0 -> 2, 2 -> 3, else 4).
    fun statusCategory(): Int =
        when {
            // Wait and Pause are checked before the lag level, so a waiting or paused plan never
            // reports categories 2 to 4.
            planStatus.intValue == PlanStatus.Wait.value -> 1
            planStatus.intValue == PlanStatus.Pause.value -> 5
            progressLagLevel.intValue == 0 -> 2
            progressLagLevel.intValue == 2 -> 3
            else -> 4
        }

    fun findPreview(): KetReviewPlanPreview? {
        // A preview exists only for the date the options were loaded for, and only once no load is
        // pending.
        if (selectedDate.value != previewDate || previewPending.value) return null
        val endValue = previewIntensity ?: return null
        // The options are matched by one-based intensity. For example, level 1 looks up intensity
        // 2, and a level with no matching option gives no preview.
        val item = intensities.firstOrNull { it.intensity == intensityLevel.intValue + 1 } ?: return null
        return item.buildPlanPreview(endValue)
    }

    internal val currentDate: LocalDate
        get() = parseDate(ServerDateStore.serverDate) ?: parseDate(planDetail?.today.orEmpty()) ?: LocalDate.now()

    /**
     * Accepts only ISO yyyy-MM-dd text. Blank or malformed input yields null instead of throwing.
     */
    private fun parseDate(date: String): LocalDate? = runCatching { LocalDate.parse(date, dateFormatter) }.getOrNull()

    val currentDateString: String
        get() = currentDate.toString()
}
