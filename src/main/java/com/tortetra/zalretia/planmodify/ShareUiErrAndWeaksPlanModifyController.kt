/*
 * Drives a Compose screen that edits an existing ErrAndWeaks practice plan. It loads plan detail
 * either by parsing the supplied detailJson or by sending an Init request. It lets the user change
 * practice weekdays, asks for a preview after each change, and sends Update or StopPlan actions.
 * Every outgoing request carries an id from a shared counter, and the host answers through
 * submitRequestResult or submitRequestFailed with the same type and id; answers whose id is not
 * the one currently pending are ignored. Screen state is held in Compose snapshot state so it
 * recomposes, and navigation and toast messages leave through onEvent.
 */
package com.tortetra.zalretia.planmodify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.base.resolveActionOnlyResult
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateBrief
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroupOption
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailApiResponse
import com.tortetra.zalretia.plandetail.ShareUiErrOrWeaksPlanDetailResponse
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlin.time.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

/**
 * When onRequest is null, requestPreview returns without touching any state. An Init request still
 * records its id as pending, so later calls to requestInitialData return early instead of
 * re-sending.
 */
class ShareUiErrAndWeaksPlanModifyController(
    val category: ShareUiErrNotebookCategory,
    val planId: String,
    val detailJson: String = "",
    private val onRequest: ((ShareUiErrAndWeaksPlanModifyRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiErrAndWeaksPlanModifyEvent) -> Unit)? = null,
) {
    constructor(
        categoryType: ShareUiErrNotebookCategory,
        planId: String,
        initialDetailJson: String = "",
        fontFamily: ShareUiFontFamily?,
        requestSink: ((ShareUiErrAndWeaksPlanModifyRequest) -> Unit)? = null,
        eventSink: ((ShareUiErrAndWeaksPlanModifyEvent) -> Unit)? = null,
    ) : this(categoryType, planId, initialDetailJson, requestSink, eventSink) {
        // This body runs after the primary constructor's init block, so any request emitted during
        // construction goes out before the font fields are set.
        this.fontFamily = fontFamily
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
    }

    var fontFamily: ShareUiFontFamily? = null
        private set
    /**
     * Stays null when the primary constructor is used; only the secondary constructor resolves it.
     */
    internal var resolvedFontFamily: FontFamily? = null
        private set

    /**
     * Stays null until a detail parse succeeds. While it is null, the resolved* helpers fall back
     * to the constructor planId and the current type fields.
     */
    var detail by mutableStateOf<ShareUiErrOrWeaksPlanDetailResponse?>(null)
        private set
    var isLoadingFailed by mutableStateOf(false)
        private set

    var isPreviewPending by mutableStateOf(false)
        private set
    var isPreviewFailed by mutableStateOf(false)
        private set
    /**
     * Covers both Update and StopPlan, because only one action can be outstanding at a time.
     */
    var isActionPending by mutableStateOf(false)
        private set
    var isActionFailed by mutableStateOf(false)
        private set
    
    /**
     * applyFixedDailyCount replaces its options, so it holds at most one option: the fixed daily
     * count, or none when that count is missing or not positive.
     */
    internal var dailyPracticeGroup by mutableStateOf(
        defaultDailyPracticeGroup(),
    )
        private set
    internal val practiceDateGroup = defaultPracticeDateGroup()
    /**
     * Holds option ids from practiceDateGroup. togglePracticeDateOption never removes the last
     * one, and applyPracticeDays refills it with defaults when the detail maps to no ids.
     */
    internal val selectedPracticeDateIds = mutableStateListOf<String>()
    internal var selectedDailyPracticeId by mutableStateOf("")
        private set
    internal var planBrief by mutableStateOf(defaultPlanBrief())
        private set

    /**
     * Starts at 0 and is overwritten from detail only when the detail carries a non-null value.
     * The Init request sends whatever value is current.
     */
    internal var currentPlanType by mutableStateOf(0)
        private set
    internal var currentSourceType by mutableStateOf(0)
        private set
    /**
     * The first onPageResume only checks for a date change; every later resume re-requests the
     * preview.
     */
    private var hasResumed = false

    /**
     * ignoreUnknownKeys is what lets the envelope and bare-body parses below tolerate each other's
     * fields without throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * One counter serves Init, Preview, Update and StopPlan, so ids are unique across request
     * types. It is read and then incremented, so the first id is 1.
     */
    private var requestSeed by mutableLongStateOf(1L)
    private var selectionVersionSeed by mutableLongStateOf(1L)
    private var pendingInitRequestId: Long? = null
    private var pendingPreview: ErrAndWeaksPlanModifyPendingPreview? = null
    private var pendingActionRequestId: Long? = null
    private var pendingActionType: ShareUiErrAndWeaksPlanModifyRequestType? = null
    private var activeSelectionVersion by mutableLongStateOf(0L)
    /**
     * Cleared by every preview request and set only by applyPreview, so submit stays disabled
     * until the newest preview has been accepted.
     */
    private var hasValidPreview by mutableStateOf(false)
    /**
     * Null until the first preview request. Until then refreshPreviewIfDateChanged does nothing.
     */
    private var lastPreviewDate: String? = null

    /**
     * Runs during construction, so the host's onRequest may receive the Init request before the
     * constructor has returned the controller.
     */
    init {
        requestInitialData()
    }

    /**
     * Requires loaded detail and a Running or Paused status; every preview request and date toggle
     * depends on this check.
     */
    internal fun canAdjustPlan(): Boolean {
        return detail != null && status() in setOf(
            ShareUiErrAndWeaksPlanModifyStatus.Running,
            ShareUiErrAndWeaksPlanModifyStatus.Paused,
        )
    }

    /**
     * Does not check whether detail is loaded. onStopPlanClick checks detail separately before
     * using this.
     */
    internal fun canStopPlan(): Boolean {
        return when (status()) {
            ShareUiErrAndWeaksPlanModifyStatus.Stopped,
            ShareUiErrAndWeaksPlanModifyStatus.Completed,
            -> false

            else -> true
        }
    }

    /**
     * dailyQuestionCountText must parse to a positive integer. For example, the empty text that a
     * preview with a null daily count produces keeps submit disabled.
     */
    fun isSubmitEnabled(): Boolean {
        val dailyQuestionCount = planBrief.dailyQuestionCountText.toIntOrNull()
        return canAdjustPlan() &&
            !isLoadingFailed &&
            hasValidPreview &&
            !isPreviewPending &&
            !isPreviewFailed &&
            !isActionPending &&
            planBrief.practiceDays > 0 &&
            dailyQuestionCount != null &&
            dailyQuestionCount > 0 &&
            selectedPracticeDateIds.isNotEmpty() &&
            selectedDailyPracticeId.isNotBlank()
    }

    fun onBackClick() {
        onEvent?.invoke(
            ShareUiErrAndWeaksPlanModifyEvent(
                type = ShareUiErrAndWeaksPlanModifyEventType.Back,
                planId = resolvedPlanId(),
                planType = resolvedPlanType(),
            ),
        )
    }

    /**
     * Skips the re-request while an action is pending, so a preview cannot clear state in the
     * middle of an Update or StopPlan.
     */
    fun onPageResume() {
        if (hasResumed && !isActionPending) {
            requestPreview()
        } else {
            refreshPreviewIfDateChanged()
        }
        hasResumed = true
    }

    fun onStopPlanClick() {
        // Unlike submit, stopping does not need a valid preview or any selections.
        if (detail == null || isActionPending || !canStopPlan()) return

        isActionPending = true
        isActionFailed = false
        // The id is kept with the action type; a result is applied only if both match.
        val requestId = requestSeed++
        pendingActionRequestId = requestId
        pendingActionType = ShareUiErrAndWeaksPlanModifyRequestType.StopPlan
        onRequest?.invoke(
            ShareUiErrAndWeaksPlanModifyRequest(
                type = ShareUiErrAndWeaksPlanModifyRequestType.StopPlan,
                requestId = requestId,
                category = category,
                planId = resolvedPlanId(),
                planType = resolvedPlanType(),
                sourceType = resolvedSourceType(),
                payloadJson = stopPayloadJson(),
            ),
        )
    }

    fun onSubmitModifyClick() {
        // If the local date has changed since the last preview, this sends a new preview, which
        // clears hasValidPreview. The check below then drops this click until the new preview
        // arrives.
        refreshPreviewIfDateChanged()
        if (!isSubmitEnabled()) return

        isActionPending = true
        isActionFailed = false
        val requestId = requestSeed++
        pendingActionRequestId = requestId
        pendingActionType = ShareUiErrAndWeaksPlanModifyRequestType.Update
        onRequest?.invoke(
            ShareUiErrAndWeaksPlanModifyRequest(
                type = ShareUiErrAndWeaksPlanModifyRequestType.Update,
                requestId = requestId,
                category = category,
                planId = resolvedPlanId(),
                planType = resolvedPlanType(),
                sourceType = resolvedSourceType(),
                payloadJson = actionPayloadJson(),
            ),
        )
    }

    internal fun refreshPreviewIfDateChanged() {
        // Compares ISO date strings, so a new preview is requested once per local calendar-day
        // change, and only while no action is pending.
        val previewDate = lastPreviewDate ?: return
        if (previewDate != currentDate() && !isActionPending) {
            requestPreview()
        }
    }

    fun requestInitialData() {
        // When JSON was supplied, no Init request is ever sent. Retrying re-parses the same
        // string, so a string that fails to parse keeps failing.
        if (detailJson.isNotBlank()) {
            if (detail == null || isLoadingFailed) {
                applyInitialDetailJson(detailJson)
                if (detail == null) {
                    isLoadingFailed = true
                    return
                }
            } else {
                return
            }
        } else {
            // Prevents a duplicate Init while one is still outstanding. submitRequestFailed and
            // submitRequestResult clear the pending id.
            if (pendingInitRequestId != null) return

            val requestId = requestSeed++
            pendingInitRequestId = requestId
            onRequest?.invoke(
                ShareUiErrAndWeaksPlanModifyRequest(
                    type = ShareUiErrAndWeaksPlanModifyRequestType.Init,
                    requestId = requestId,
                    category = category,
                    planId = planId,
                    planType = currentPlanType,
                    sourceType = currentSourceType,
                ),
            )
        }
    }

    fun retryCurrentRequest() {
        // Checked in order, so loading failures take priority over preview failures. An action
        // failure only clears its flag and does not resend the action.
        when {
            detail == null || isLoadingFailed -> requestInitialData()
            isPreviewFailed -> requestPreview()
            isActionFailed -> isActionFailed = false
        }
    }

    internal fun selectDailyPracticeOption(optionId: String) {
        // Unknown ids are ignored. Choosing the already-selected id is a no-op and sends no
        // preview.
        val option = dailyPracticeGroup.options
            .orEmpty()
            .firstOrNull { it.id == optionId }
            ?: return
        if (selectedDailyPracticeId == option.id) return

        selectedDailyPracticeId = option.id
        requestPreview()
    }

    internal fun status(): ShareUiErrAndWeaksPlanModifyStatus {
        return resolvePlanModifyStatus(
            planStatus = detail?.planStatus,
            fallbackStatus = detail?.status,
            completedDate = detail?.completedDate,
        )
    }

    fun submitRequestFailed(
        type: ShareUiErrAndWeaksPlanModifyRequestType,
        requestId: Long,
    ) {
        // Init and Detail share pendingInitRequestId, so a failure of either type clears the same
        // pending Init.
        when (type) {
            ShareUiErrAndWeaksPlanModifyRequestType.Init,
            ShareUiErrAndWeaksPlanModifyRequestType.Detail,
            -> {
                if (pendingInitRequestId == requestId) {
                    pendingInitRequestId = null
                    isLoadingFailed = true
                }
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Preview -> {
                val pending = pendingPreview ?: return
                // A failure for a preview that a newer request has already replaced is dropped,
                // leaving the newer one pending.
                if (pending.requestId != requestId || pending.selectionVersion != activeSelectionVersion) return
                pendingPreview = null
                isPreviewPending = false
                isPreviewFailed = true
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Update,
            ShareUiErrAndWeaksPlanModifyRequestType.StopPlan,
            -> if (pendingActionRequestId == requestId && pendingActionType == type) {
                pendingActionRequestId = null
                pendingActionType = null
                isActionPending = false
                isActionFailed = true
                onEvent?.invoke(
                    ShareUiErrAndWeaksPlanModifyEvent(
                        type = ShareUiErrAndWeaksPlanModifyEventType.ShowToast,
                        planId = resolvedPlanId(),
                        planType = resolvedPlanType(),
                        sourceType = resolvedSourceType(),
                        payloadJson = "操作失败",
                    ),
                )
            }
        }
    }

    fun submitRequestResult(
        type: ShareUiErrAndWeaksPlanModifyRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        // A non-success answer is handled exactly like a reported failure, including the stale-id
        // checks.
        if (!success) {
            submitRequestFailed(type, requestId)
            return
        }

        when (type) {
            ShareUiErrAndWeaksPlanModifyRequestType.Init,
            ShareUiErrAndWeaksPlanModifyRequestType.Detail,
            -> {
                // A stale or unexpected Init answer is ignored. A parse failure marks loading
                // failed, and a parsed detail is applied, which starts a preview.
                if (pendingInitRequestId != requestId) return
                pendingInitRequestId = null
                val response = parseDetailResponse(jsonString)
                if (response == null) {
                    isLoadingFailed = true
                } else {
                    applyDetail(response)
                }
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Preview -> {
                val pending = pendingPreview ?: return
                if (pending.requestId != requestId || pending.selectionVersion != activeSelectionVersion) return
                pendingPreview = null
                val response = parsePreviewResponse(jsonString)
                val brief = response?.brief
                // All three counts must be present and non-negative. For example, with 5 days, 10
                // problems, 3 minutes and a blank finish date, the preview is rejected; with 0
                // days and a blank date, it is accepted.
                val practiceDayCount = brief?.practiceDayCount
                val dailyProblemCount = brief?.dailyProblemCount
                val estimatedDailyMinutes = brief?.estimatedDailyMinutes
                val hasValidValues = practiceDayCount != null && practiceDayCount >= 0 &&
                    dailyProblemCount != null && dailyProblemCount >= 0 &&
                    estimatedDailyMinutes != null && estimatedDailyMinutes >= 0
                // A zero count needs no finish date; any other preview must carry one.
                if (response != null && hasValidValues &&
                    (practiceDayCount == 0 || dailyProblemCount == 0 || !brief?.estimatedFinishDate.isNullOrBlank())
                ) {
                    applyPreview(response)
                } else {
                    isPreviewPending = false
                    isPreviewFailed = true
                }
            }

            ShareUiErrAndWeaksPlanModifyRequestType.Update,
            ShareUiErrAndWeaksPlanModifyRequestType.StopPlan,
            -> if (pendingActionRequestId == requestId && pendingActionType == type) {
                pendingActionRequestId = null
                pendingActionType = null
                // The pending action is cleared before parsing, so both outcomes below also clear
                // the pending flag.
                val result = resolveActionOnlyResult(json, jsonString)
                isActionPending = false
                isActionFailed = !result.isSuccess
                if (result.isSuccess) {
                    onEvent?.invoke(
                        ShareUiErrAndWeaksPlanModifyEvent(
                            type = if (type == ShareUiErrAndWeaksPlanModifyRequestType.StopPlan) {
                                ShareUiErrAndWeaksPlanModifyEventType.StopPlanSuccess
                            } else {
                                ShareUiErrAndWeaksPlanModifyEventType.SubmitModifySuccess
                            },
                            planId = resolvedPlanId(),
                            planType = resolvedPlanType(),
                            sourceType = resolvedSourceType(),
                        ),
                    )
                } else {
                    onEvent?.invoke(
                        ShareUiErrAndWeaksPlanModifyEvent(
                            type = ShareUiErrAndWeaksPlanModifyEventType.ShowToast,
                            planId = resolvedPlanId(),
                            planType = resolvedPlanType(),
                            sourceType = resolvedSourceType(),
                            payloadJson = result.errorMessage.orEmpty().ifBlank { "操作失败" },
                        ),
                    )
                }
            }
        }
    }

    internal fun togglePracticeDateOption(optionId: String) {
        // Toggling is blocked during an action, because the resulting preview would clear
        // hasValidPreview for the action in flight.
        if (!canAdjustPlan() || isActionPending) return
        if (practiceDateGroup.options.orEmpty().none { it.id == optionId }) return

        // For example, with {1,3} selected, toggling 3 leaves {1}; toggling 1 again changes
        // nothing, because the last day is kept.
        if (optionId in selectedPracticeDateIds) {
            if (selectedPracticeDateIds.size == 1) return
            selectedPracticeDateIds.remove(optionId)
        } else {
            selectedPracticeDateIds.add(optionId)
        }
        requestPreview()
    }

    private fun requestPreview() {
        if (onRequest == null || !canAdjustPlan()) return

        // A new version and a new id replace pendingPreview, so answers to every earlier preview
        // are ignored from now on.
        val selectionVersion = selectionVersionSeed++
        activeSelectionVersion = selectionVersion
        val requestId = requestSeed++
        pendingPreview = ErrAndWeaksPlanModifyPendingPreview(requestId, selectionVersion)
        isPreviewPending = true
        isPreviewFailed = false
        hasValidPreview = false
        // Records the date the preview was asked on, which is what refreshPreviewIfDateChanged
        // compares against later.
        lastPreviewDate = currentDate()
        onRequest.invoke(
            ShareUiErrAndWeaksPlanModifyRequest(
                type = ShareUiErrAndWeaksPlanModifyRequestType.Preview,
                requestId = requestId,
                selectionVersion = selectionVersion,
                category = category,
                planId = resolvedPlanId(),
                planType = resolvedPlanType(),
                sourceType = resolvedSourceType(),
                payloadJson = previewPayloadJson(),
            ),
        )
    }

    private fun applyInitialDetailJson(detailJson: String) {
        if (detailJson.isBlank()) return
        // Leaves detail null when parsing fails; requestInitialData then marks loading as failed.
        parseDetailResponse(detailJson)?.let { response ->
            applyDetail(response)
        }
    }

    private fun applyDetail(response: ShareUiErrOrWeaksPlanDetailResponse) {
        detail = response
        // A null type in the response keeps the previous value instead of resetting it.
        currentPlanType = response.planType ?: currentPlanType
        currentSourceType = response.sourceType ?: currentSourceType

        // dailyProblemCount wins over selectedDailyProblemCount when both are present.
        val fixedDailyQuestionCount = response.dailyProblemCount ?: response.selectedDailyProblemCount
        applyFixedDailyCount(fixedDailyQuestionCount)
        val practiceDays = response.selectedPracticeDays ?: response.practiceDays.orEmpty()
        applyPracticeDays(practiceDays)
        // Must run after applyFixedDailyCount, because buildBriefFromDetail reads
        // selectedDailyPracticeId.
        planBrief = buildBriefFromDetail(response)
        isLoadingFailed = false
        // Every applied detail triggers a preview, which is what first enables submit.
        requestPreview()
    }

    private fun applyFixedDailyCount(count: Int?) {
        // For example, a count of 8 yields an option with id and label "8" and selects "8". A
        // count of 0 or null yields no options and an empty selection.
        val fixedCount = count?.takeIf { it > 0 }
        selectedDailyPracticeId = fixedCount?.toString().orEmpty()
        dailyPracticeGroup = dailyPracticeGroup.copy(
            options = listOfNotNull(fixedCount?.let { ShareUiPlanCreateGroupOption(it.toString(), it.toString(), null) }),
        )
    }

    private fun applyPracticeDays(practiceDays: List<Int>) {
        // Values that practiceDayIdFromValue cannot map are dropped, and an empty result falls
        // back to defaultPracticeDayIds.
        val activeDayIds = practiceDays.mapNotNull { practiceDayIdFromValue(it) }
        selectedPracticeDateIds.clear()
        selectedPracticeDateIds.addAll(if (activeDayIds.isEmpty()) defaultPracticeDayIds else activeDayIds)
    }

    private fun applyPreview(response: ShareUiErrAndWeaksPlanModifyResponse) {
        // The top-level selected count wins over the brief's count.
        val previewDailyQuestionCount = response.selectedDailyProblemCount ?: response.brief?.dailyProblemCount
        applyFixedDailyCount(previewDailyQuestionCount)
        // With a null brief, the previous planBrief is kept, yet the preview is still marked valid
        // below.
        response.brief?.let { brief ->
            planBrief = ShareUiPlanCreateBrief(
                expectedFinishDate = brief.estimatedFinishDate.orEmpty(),
                practiceDays = brief.practiceDayCount ?: 0,
                dailyQuestionCountText = brief.dailyProblemCount?.toString().orEmpty(),
                estimatedDailyMinutes = brief.estimatedDailyMinutes ?: 0,
            )
        }
        isPreviewPending = false
        isPreviewFailed = false
        hasValidPreview = true
    }

    /**
     * For example, 10 questions with no per-question time and no daily minutes use 20 s each:
     * 10*20/60 = 3 minutes. With no per-question time but daily minutes of 7, the result is 7. Two
     * questions at 20 s give 40/60 = 0, which is raised to 1.
     */
    private fun buildBriefFromDetail(response: ShareUiErrOrWeaksPlanDetailResponse): ShareUiPlanCreateBrief {
        val questionCount = selectedDailyPracticeId.toIntOrNull() ?: 0
        val secondsPerQuestion = response.estimatedTimePerQuestion?.takeIf { it > 0 } ?: 20
        val estimatedDailyMinutes = (response.estimatedDailyMinutes ?: response.brief?.estimatedDailyMinutes)
            ?.takeIf { it > 0 }
        val estimatedMinutes = when {
            questionCount <= 0 -> 0
            response.estimatedTimePerQuestion == null && estimatedDailyMinutes != null -> estimatedDailyMinutes
            else -> (questionCount.toLong() * secondsPerQuestion / 60).coerceAtLeast(1).toInt()
        }
        return ShareUiPlanCreateBrief(
            expectedFinishDate = response.estimatedEndDate
                ?: response.expectedFinishDate
                ?: response.brief?.expectedFinishDate
                ?: "",
            practiceDays = ((response.totalSessions ?: 0) - (response.completedSessions ?: 0)).coerceAtLeast(0),
            dailyQuestionCountText = selectedDailyPracticeId,
            estimatedDailyMinutes = estimatedMinutes,
        )
    }

    /**
     * First tries the envelope type. If any envelope field is set, the data is returned only when
     * success is not false and code is null or 200, so a failed envelope yields null. Otherwise
     * the same text is decoded as a bare detail, and any decode error yields null.
     */
    private fun parseDetailResponse(jsonString: String): ShareUiErrOrWeaksPlanDetailResponse? {
        val apiResponse = runCatching {
            json.decodeFromString<ShareUiErrOrWeaksPlanDetailApiResponse>(jsonString)
        }.getOrNull()
        // A wrapped response is recognised by any envelope field; otherwise the body is the detail itself.
        if (apiResponse != null &&
            (apiResponse.data != null || apiResponse.success != null || apiResponse.code != null || apiResponse.msg.isNullOrBlank().not())
        ) {
            return if (apiResponse.success != false &&
                (apiResponse.code == null || apiResponse.code == 200)
            ) {
                apiResponse.data
            } else {
                null
            }
        }
        return runCatching {
            json.decodeFromString<ShareUiErrOrWeaksPlanDetailResponse>(jsonString)
        }.getOrNull()
    }

    /**
     * Uses the same envelope-then-bare rule as parseDetailResponse, applied to preview responses.
     */
    private fun parsePreviewResponse(jsonString: String): ShareUiErrAndWeaksPlanModifyResponse? {
        val apiResponse = runCatching {
            json.decodeFromString<ShareUiErrAndWeaksPlanModifyApiResponse>(jsonString)
        }.getOrNull()
        // A wrapped response is recognised by any envelope field; otherwise the body is the preview itself.
        if (apiResponse != null &&
            (apiResponse.data != null || apiResponse.success != null || apiResponse.code != null || apiResponse.msg.isNullOrBlank().not())
        ) {
            return if (apiResponse.success != false &&
                (apiResponse.code == null || apiResponse.code == 200)
            ) {
                apiResponse.data
            } else {
                null
            }
        }
        return runCatching {
            json.decodeFromString<ShareUiErrAndWeaksPlanModifyResponse>(jsonString)
        }.getOrNull()
    }

    private fun previewPayloadJson(): String {
        return buildPayloadJson()
    }

    private fun actionPayloadJson(): String = buildPayloadJson()

    /**
     * Produces a string of the form {"kidId":"…","planId":"…","planType":n,"practiceDays":[…]}.
     * Ids that practiceDayValueFromId cannot map are left out of the array.
     */
    private fun buildPayloadJson(): String {
        val practiceDays = selectedPracticeDateIds.mapNotNull { practiceDayValueFromId(it) }
        val builder = StringBuilder()
        builder.append("{")
        builder.append("\"kidId\":\"").append(resolvedKidId()).append("\",")
        builder.append("\"planId\":\"").append(resolvedPlanId()).append("\",")
        builder.append("\"planType\":").append(resolvedPlanType()).append(",")
        builder.append("\"practiceDays\":")
        builder.appendIntArray(practiceDays)
        builder.append("}")
        return builder.toString()
    }

    /**
     * Sends the same identifiers as buildPayloadJson plus a fixed planStatus value, with no
     * practice days.
     */
    private fun stopPayloadJson(): String =
        "{\"kidId\":\"${resolvedKidId()}\",\"planId\":\"${resolvedPlanId()}\",\"planType\":${resolvedPlanType()},\"planStatus\":-2}"

    /**
     * Falls back to a fixed placeholder id when the detail has no kidId or a blank one.
     */
    private fun resolvedKidId(): String = detail?.kidId.orEmpty().ifBlank { "kid" }

    /**
     * These helpers prefer values from the loaded detail and fall back to the constructor planId
     * or the current type fields.
     */
    private fun resolvedPlanId(): String = detail?.planId ?: planId

    private fun resolvedPlanType(): Int = detail?.planType ?: currentPlanType

    private fun resolvedSourceType(): Int = detail?.sourceType ?: currentSourceType

    /**
     * Returns the ISO local date in the system time zone, such as yyyy-MM-dd, so string equality
     * detects a day change.
     */
    private fun currentDate(): String {
        return Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date.toString()
    }

}
