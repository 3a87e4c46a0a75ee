/*
 * Drives a plan detail screen. It asks the host for detail data through onRequest, takes the
 * host's JSON reply in submitRequestResult, and exposes the parsed detail and a failure flag as
 * Compose state. Each detail request gets a rising id, and only the reply matching the latest
 * pending id is applied. Button handlers check the derived status before emitting events through
 * onEvent. Adjust and practice set a flag so the next onPageResume reloads the data. Loading
 * starts from init, so onRequest is already invoked while the controller is being constructed.
 */
package com.tortetra.zalretia.plandetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.serialization.json.Json

class ShareUiErrOrWeaksPlanDetailController(
    val category: ShareUiErrNotebookCategory,
    val planId: String,
    private val onRequest: ((ShareUiErrOrWeaksPlanDetailRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiErrOrWeaksPlanDetailEvent) -> Unit)? = null,
) {
    var fontFamily: ShareUiFontFamily? = null
        private set

    var hanZiFontFamily: ShareUiFontFamily? = null
        private set

    /**
     * Resolved once in the secondary constructor and stays null when only the primary constructor
     * is used.
     */
    internal var resolvedFontFamily: FontFamily? = null
        private set

    internal var resolvedHanZiFontFamily: FontFamily? = null
        private set

    constructor(
        category: ShareUiErrNotebookCategory,
        planId: String,
        fontFamily: ShareUiFontFamily?,
        hanZiFontFamily: ShareUiFontFamily? = null,
        onRequest: ((ShareUiErrOrWeaksPlanDetailRequest) -> Unit)? = null,
        onEvent: ((ShareUiErrOrWeaksPlanDetailEvent) -> Unit)? = null,
    ) : this(
        category = category,
        planId = planId,
        onRequest = onRequest,
        onEvent = onEvent,
    ) {
        // This body runs after the primary constructor's init block, so the first detail request
        // has already gone out before the fonts are assigned.
        this.fontFamily = fontFamily
        this.hanZiFontFamily = hanZiFontFamily
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
        resolvedHanZiFontFamily = resolveShareUiFontFamily(hanZiFontFamily)
    }

    var detail: ShareUiErrOrWeaksPlanDetailResponse? by mutableStateOf(null)
        private set

    var isLoadingFailed: Boolean by mutableStateOf(false)
        private set

    /**
     * Unknown keys are ignored, so extra fields in a reply do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }
    /**
     * Source of request ids, starting at 1 and growing by one per request, so ids never repeat
     * within one controller.
     */
    private var requestSeed by mutableLongStateOf(1L)
    /**
     * Id of the detail request still awaiting a reply, or null when none is outstanding;
     * hasAvailableDetail requires null here.
     */
    private var pendingDetailRequestId by mutableStateOf<Long?>(null)
    private var shouldRefreshOnNextResume by mutableStateOf(false)

    init {
        requestInitialData()
    }

    internal fun status(): ShareUiErrOrWeaksPlanDetailStatus =
        resolvePlanDetailStatus(
            planStatus = detail?.planStatus,
            fallbackStatus = detail?.status,
            completedDate = detail?.completedDate,
        )

    /**
     * Returns true only when a detail is loaded with a recognized status, the last load did not
     * fail and no request is pending; for example planStatus 3, or a missing planStatus with
     * legacy status 6, gives false.
     */
    private fun hasAvailableDetail(): Boolean {
        val currentDetail = detail ?: return false
        // The plan status takes precedence; the legacy status is only used when it is missing.
        val planStatus = currentDetail.planStatus
        val hasKnownStatus = if (planStatus != null) {
            planStatus in setOf(-2, -1, 0, 1, 2)
        } else {
            val legacyStatus = currentDetail.status
            // The range 1 until 6 accepts the legacy values 1 through 5.
            legacyStatus != null && legacyStatus in 1 until 6
        }
        return hasKnownStatus && !isLoadingFailed && pendingDetailRequestId == null
    }

    /**
     * The post-increment hands out the current seed and then advances it, so the first request id
     * is 1 and the next is 2.
     */
    private fun nextRequest(type: ShareUiErrOrWeaksPlanDetailRequestType): ShareUiErrOrWeaksPlanDetailRequest =
        ShareUiErrOrWeaksPlanDetailRequest(
            type = type,
            requestId = requestSeed++,
            category = category,
            planId = planId,
        )

    internal fun canAdjustPlan(): Boolean =
        hasAvailableDetail() && status() in setOf(
            ShareUiErrOrWeaksPlanDetailStatus.Running,
            ShareUiErrOrWeaksPlanDetailStatus.Paused,
        )

    internal fun canPractice(): Boolean =
        hasAvailableDetail() && status() == ShareUiErrOrWeaksPlanDetailStatus.Running

    fun onAdjustPlanClick() {
        if (!canAdjustPlan()) return
        // Set before the event is emitted, so coming back from the adjust flow triggers a reload
        // in onPageResume.
        shouldRefreshOnNextResume = true
        onEvent?.invoke(
            ShareUiErrOrWeaksPlanDetailEvent(
                type = ShareUiErrOrWeaksPlanDetailEventType.AdjustPlan,
                planId = resolvedPlanId(),
            ),
        )
    }

    fun onPageResume() {
        // The flag acts once: it is cleared before reloading, so later resumes do nothing until
        // another action sets it again.
        if (!shouldRefreshOnNextResume) return
        shouldRefreshOnNextResume = false
        requestInitialData()
    }

    fun onBackClick() {
        onEvent?.invoke(
            ShareUiErrOrWeaksPlanDetailEvent(
                type = ShareUiErrOrWeaksPlanDetailEventType.Back,
                planId = resolvedPlanId(),
            ),
        )
    }

    fun onPracticeClick() {
        if (!canPractice()) return
        shouldRefreshOnNextResume = true
        onEvent?.invoke(
            ShareUiErrOrWeaksPlanDetailEvent(
                type = ShareUiErrOrWeaksPlanDetailEventType.Practice,
                planId = resolvedPlanId(),
            ),
        )
    }

    fun onViewFullStudyRecordClick() {
        onEvent?.invoke(
            ShareUiErrOrWeaksPlanDetailEvent(
                type = ShareUiErrOrWeaksPlanDetailEventType.ViewFullStudyRecord,
                planId = resolvedPlanId(),
            ),
        )
    }

    fun submitRequestResult(
        type: ShareUiErrOrWeaksPlanDetailRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        if (type != ShareUiErrOrWeaksPlanDetailRequestType.Detail) return
        // Drops replies to superseded requests, because each reload replaces the pending id and an
        // older reply no longer matches.
        if (pendingDetailRequestId != requestId) return
        // Cleared before parsing, so even a reply that cannot be decoded ends the pending state.
        pendingDetailRequestId = null
        if (!success) {
            isLoadingFailed = true
            return
        }

        val apiResponse = runCatching {
            json.decodeFromString<ShareUiErrOrWeaksPlanDetailApiResponse>(jsonString)
        }.getOrNull()

        // An envelope without any content means the payload is the bare detail object.
        val nextDetail = if (
            apiResponse != null && (
                apiResponse.data != null ||
                    apiResponse.success != null ||
                    apiResponse.code != null ||
                    !apiResponse.msg.isNullOrBlank()
                )
        ) {
            // Success is assumed unless it is explicitly false, and a missing code counts as 200;
            // for example, success null with code 500 yields null and then a failure.
            if (apiResponse.success != false && (apiResponse.code == null || apiResponse.code == 200)) {
                apiResponse.data
            } else {
                null
            }
        } else {
            // Fallback path that decodes the whole string as the detail itself; any decode error
            // yields null.
            runCatching {
                json.decodeFromString<ShareUiErrOrWeaksPlanDetailResponse>(jsonString)
            }.getOrNull()
        }

        // Only plans of type 2 (or without a type) are accepted.
        if (nextDetail?.planId.isNullOrBlank() || nextDetail?.planType != null && nextDetail.planType != 2) {
            // Also reached when nextDetail is null, since its planId then reads as null and counts
            // as blank; the previously loaded detail is kept.
            isLoadingFailed = true
            return
        }

        detail = nextDetail
        isLoadingFailed = false
    }

    fun requestInitialData() {
        // Clears the failure flag first, so the error state is dropped while the new request is
        // pending.
        isLoadingFailed = false
        val request = nextRequest(ShareUiErrOrWeaksPlanDetailRequestType.Detail)
        // Recorded before onRequest runs, so a reply the host delivers synchronously still matches
        // the pending id.
        pendingDetailRequestId = request.requestId
        onRequest?.invoke(request)
    }

    /**
     * Prefers the planId from the loaded detail and falls back to the constructor argument until a
     * detail arrives.
     */
    private fun resolvedPlanId(): String = detail?.planId ?: planId
}
