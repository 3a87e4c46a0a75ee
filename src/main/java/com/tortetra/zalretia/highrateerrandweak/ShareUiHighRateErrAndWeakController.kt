/*
 * Holds the Compose-observable state of a subject's mistake and weak-item screen and does no I/O
 * itself. Every load is sent out as a ShareUiHighRateErrAndWeakRequest through onRequest, and the
 * host answers by calling submitRequestResult with the same type and requestId. Each request type
 * keeps its own pending id, so only the newest answer per type is applied and stale or repeated
 * answers are dropped. Construction asks for textbook options and the current weak plan; textbook
 * success chains into the current tab's data, and daily success can chain into lesson
 * distribution. Tab and time-range changes show at once, are committed on a good answer and rolled
 * back on a failed one.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

import com.tortetra.zalretia.errnotebook.ErrNoteBookApiResponse
import com.tortetra.zalretia.errnotebook.ErrNoteBookLessonDistribution
import com.tortetra.zalretia.errnotebook.ErrNoteBookTodayResData
import com.tortetra.zalretia.errnotebook.RefreshTimeoutHandle
import com.tortetra.zalretia.errnotebook.RefreshTimeoutScheduler
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.errnotebook.UnitOptionsResData
import com.tortetra.zalretia.errnotebook.internal.createRefreshTimeoutScope
import com.tortetra.zalretia.errnotebook.todayDate
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import kotlin.math.roundToInt

/**
 * 高频错题和薄弱知识点页面控制器
 */
class ShareUiHighRateErrAndWeakController(
    val category: ShareUiErrNotebookCategory,
    private val textbookId: String = "",
    private val onRequest: ((ShareUiHighRateErrAndWeakRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiHighRateErrAndWeakEvent) -> Unit)? = null,
) {
    companion object {
        /**
         * Upper bound for the refresh indicator: startRefresh schedules finishRefresh after 15_000
         * ms (15 s) unless an answer ends the refresh first.
         */
        const val RefreshTimeoutMillis: Long = 15_000L
        /**
         * Sent as the payloadJson of a ShowToast event when a bottom-action tap was waiting on a
         * weak-plan fetch that failed.
         */
        private const val CheckNetworkToast = "请检查网络"
    }

    /**
     * Delegates to the primary constructor, whose property initializers and init block run first,
     * so the first requests reach requestCallback before the font fields below are assigned.
     */
    constructor(
        category: ShareUiErrNotebookCategory,
        bodyFontFamily: ShareUiFontFamily?,
        headerTitleFontFamily: ShareUiFontFamily? = null,
        textbookId: String = "",
        requestCallback: ((ShareUiHighRateErrAndWeakRequest) -> Unit)? = null,
        eventCallback: ((ShareUiHighRateErrAndWeakEvent) -> Unit)? = null,
    ) : this(
        category = category,
        textbookId = textbookId,
        onRequest = requestCallback,
        onEvent = eventCallback,
    ) {
        // The raw font choices stay public while their resolved FontFamily values stay internal;
        // the primary constructor leaves all four null.
        this.fontFamily = bodyFontFamily
        this.hanZiFontFamily = headerTitleFontFamily
        resolvedFontFamily = resolveShareUiFontFamily(bodyFontFamily)
        resolvedHanZiFontFamily = resolveShareUiFontFamily(headerTitleFontFamily)
    }

    /**
     * Starts as the string form of todayDate(), and nothing in this class reassigns it, so every
     * request and event carries that date.
     */
    var selectedDate: String by mutableStateOf(todayDate().toString())
        private set

    /**
     * Changes as soon as a tab is picked; lastCommittedFilterTab only catches up when the answer
     * for that tab succeeds.
     */
    var selectedFilterTab: ShareUiHighRateErrAndWeakFilterTab by mutableStateOf(ShareUiHighRateErrAndWeakFilterTab.HighRateErr)
        private set

    /**
     * Follows the same show-first, commit-later pattern as selectedFilterTab, starting at Days15.
     */
    var selectedTimeRange: ShareUiHighRateErrAndWeakTimeRange by mutableStateOf(ShareUiHighRateErrAndWeakTimeRange.Days15)
        private set

    /**
     * Decides which lists an answer fills: the math lists for Math, displayGroups for every other
     * category.
     */
    internal fun isMathCategory(): Boolean = category == ShareUiErrNotebookCategory.Math

    /**
     * Entry 0 has a blank textbookId and stands for no textbook filter; a successful
     * TextbookOptions answer replaces the whole list but keeps this entry first.
     */
    internal val textbookOptions = mutableStateListOf(
        ShareUiHighRateErrAndWeakDropdownOption(key = 0, label = "全部教材", textbookId = ""),
    )

    /**
     * Entry 0 has no lessonDistributionMap entry and stands for all lessons; keys 1..n match the
     * map keys built from the LessonDistribution answer.
     */
    internal val lessonOptions = mutableStateListOf(
        ShareUiHighRateErrAndWeakDropdownOption(key = 0, label = "全部", textbookId = ""),
    )

    /**
     * Filled only for non-math categories, from either daily knowledge groups or mastery weak
     * groups, depending on the tab.
     */
    internal val displayGroups = mutableStateListOf<ShareUiHighRateErrAndWeakDisplayGroup>()

    internal val mathTopKnowledgeItems = mutableStateListOf<HighRateMathTopKnowledgeDisplayItem>()

    internal val mathMainSections = mutableStateListOf<HighRateMathMainSectionDisplayItem>()

    internal val mathWeakItems = mutableStateListOf<HighRateMathWeakDisplayItem>()

    /**
     * Used for every decode; ignoring unknown keys lets server fields that the models lack pass
     * without failing the parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * Used only to produce the rawJson strings on display items; with encodeDefaults off,
     * properties still at their default values are left out.
     */
    private val encoderJson = Json {
        encodeDefaults = false
    }

    /**
     * Keys run 1..n in server order; a lookup of key 0 returns null, so requests then fall back to
     * currentTextbookId with lessonId and unitId 0. The linked map keeps that order for
     * lessonScopeItems.
     */
    private val lessonDistributionMap = linkedMapOf<Int, ErrNoteBookLessonDistribution>()

    /**
     * Starts at 1 and grows by one per request, so ids are unique within one controller and a
     * pending id can be matched exactly.
     */
    private var requestSeed by mutableLongStateOf(1L)
    private var selectedTextbook by mutableStateOf(0)
    private var selectedLesson by mutableStateOf(0)
    private var currentTextbookId by mutableStateOf("")
    /**
     * True only after a weak-plan answer parsed without error; currentWeakPlan can still be null
     * then, meaning no existing plan.
     */
    private var hasResolvedCurrentWeakPlan = false
    private var currentWeakPlan: HighRateExistingPlanPayload? = null
    /**
     * Each pending id is null when nothing of its type is outstanding; submitRequestResult ignores
     * any answer whose id does not equal it.
     */
    private var pendingTextbookRequestId: Long? = null
    private var pendingDailyRequestId: Long? = null
    private var pendingWeakListRequestId: Long? = null
    private var pendingLessonRequestId: Long? = null
    private var pendingTopKnowledgePointsRequestId: Long? = null
    private var pendingCurrentWeakPlanRequestId: Long? = null
    /**
     * Set when a bottom-action tap has to wait for the weak-plan fetch; the fetch result then
     * either dispatches the action or shows the network toast.
     */
    private var pendingBottomActionAfterWeakPlanFetch: Boolean = false
    /**
     * Set by requestDailyData and consumed only by a successful DailyMistakes answer, which then
     * asks for lesson distribution.
     */
    private var shouldRequestLessonDistributionAfterDailySuccess = false
    /**
     * The committed values are what a failed request rolls back to; the pending values are what
     * the outstanding tab request was sent with.
     */
    private var lastCommittedFilterTab: ShareUiHighRateErrAndWeakFilterTab = ShareUiHighRateErrAndWeakFilterTab.HighRateErr
    private var pendingDailyFilterTab: ShareUiHighRateErrAndWeakFilterTab? = null
    private var lastCommittedTimeRange: ShareUiHighRateErrAndWeakTimeRange = ShareUiHighRateErrAndWeakTimeRange.Days15
    private var pendingDailyTimeRange: ShareUiHighRateErrAndWeakTimeRange? = null
    private var refreshing by mutableStateOf(false)
    /**
     * Set by startRefresh and cleared by finishRefresh and requestInitialData.
     */
    private var isRefreshingInitialData = false
    private var loadingDataFailed by mutableStateOf(false)
    private var filterRequestFailed by mutableStateOf(false)
    private var lessonDistributionLoading by mutableStateOf(false)
    private var lessonDistributionFailed by mutableStateOf(false)
    private var topKnowledgePointsLoading by mutableStateOf(false)
    private var topKnowledgePointsFailed by mutableStateOf(false)
    /**
     * Sum of mistakes over the math knowledge groups of the last successful daily answer, worked
     * out in the DailyMistakes branch.
     */
    private var typicalMistakeCount by mutableStateOf(0)
    /**
     * totalCount of the last successful weak-list answer, clamped at 0.
     */
    private var weakTotal by mutableStateOf(0)
    private var refreshTimeoutHandle: RefreshTimeoutHandle? = null
    /**
     * The default launches a coroutine in the scope from createRefreshTimeoutScope that waits
     * timeoutMillis and then runs the callback; the returned handle cancels that job. Being an
     * internal var, module code can swap in another scheduler.
     */
    internal var refreshTimeoutScheduler: RefreshTimeoutScheduler = RefreshTimeoutScheduler { timeoutMillis, onTimeout ->
        val job = createRefreshTimeoutScope().launch {
            delay(timeoutMillis)
            onTimeout()
        }
        RefreshTimeoutHandle { job.cancel() }
    }
    var fontFamily: ShareUiFontFamily? = null
        private set
    var hanZiFontFamily: ShareUiFontFamily? = null
        private set
    internal var resolvedFontFamily: FontFamily? = null
        private set
    internal var resolvedHanZiFontFamily: FontFamily? = null
        private set

    /**
     * Requests go out during construction, so the first ones are emitted before the constructor
     * returns.
     */
    init {
        requestInitialData()
    }

    /**
     * filterTab and timeRange default to the current selection. Each call takes the next seed,
     * e.g. the first call gets id 1 and leaves the seed at 2.
     */
    private fun nextRequest(
        type: ShareUiHighRateErrAndWeakRequestType,
        date: String = "",
        filterTab: ShareUiHighRateErrAndWeakFilterTab = selectedFilterTab,
        timeRange: ShareUiHighRateErrAndWeakTimeRange = selectedTimeRange,
        year: Int = 0,
        month: Int = 0,
        textbookId: String = "",
        lessonId: Int = 0,
        unitId: Int = 0,
    ): ShareUiHighRateErrAndWeakRequest = ShareUiHighRateErrAndWeakRequest(
        type = type,
        requestId = requestSeed++,
        category = category,
        date = date,
        filterTab = filterTab,
        timeRange = timeRange,
        year = year,
        month = month,
        textbookId = textbookId,
        lessonId = lessonId,
        unitId = unitId,
    )

    /**
     * Pending values win over the current selection because they are what the successful request
     * was sent with; both pendings are then cleared.
     */
    private fun commitFilterSelectionIfNeeded() {
        lastCommittedFilterTab = pendingDailyFilterTab ?: selectedFilterTab
        lastCommittedTimeRange = pendingDailyTimeRange ?: selectedTimeRange
        pendingDailyFilterTab = null
        pendingDailyTimeRange = null
    }

    /**
     * Rolls a selection back only while the UI still shows the value that failed. Example:
     * committed HighRateErr, pending Weak, selected Weak, and the request fails, so the tab
     * returns to HighRateErr; had the user already picked another tab, it stays. It also drops the
     * outstanding weak-list and top-knowledge ids, so their late answers are ignored.
     */
    private fun restoreFilterSelectionIfNeeded() {
        pendingDailyFilterTab?.let { pendingTab ->
            if (pendingTab == selectedFilterTab) {
                selectedFilterTab = lastCommittedFilterTab
            }
        }
        pendingDailyTimeRange?.let { pendingRange ->
            if (pendingRange == selectedTimeRange) {
                selectedTimeRange = lastCommittedTimeRange
            }
        }
        pendingDailyFilterTab = null
        pendingDailyTimeRange = null
        shouldRequestLessonDistributionAfterDailySuccess = false
        pendingWeakListRequestId = null
        pendingTopKnowledgePointsRequestId = null
        topKnowledgePointsLoading = false
        weakTotal = 0
    }

    /**
     * Public restart: it resets the failure flags, lesson, math and weak-plan state, then asks
     * again for textbook options and the weak plan. displayGroups and textbookOptions are kept
     * until new answers replace them.
     */
    fun requestInitialData() {
        isRefreshingInitialData = false
        loadingDataFailed = false
        filterRequestFailed = false
        resetLessonDistributionState()
        resetMathStates()
        resetCurrentWeakPlanState()
        // The textbook answer drives everything after it: its success handler picks the textbook
        // and requests the current tab's data.
        val request = nextRequest(type = ShareUiHighRateErrAndWeakRequestType.TextbookOptions)
        pendingTextbookRequestId = request.requestId
        onRequest?.invoke(request)
        // resetCurrentWeakPlanState has just cleared the pending id, so the in-flight guard in
        // requestCurrentWeakPlan cannot skip this request.
        requestCurrentWeakPlan(triggerBottomActionAfterSuccess = false)
    }

    /**
     * Records the current tab and range as pending so that submitRequestResult can commit them or
     * roll them back, and sends a DailyMistakes request for the selected scope.
     */
    private fun requestDailyData(
        date: String,
        requestLessonDistributionAfterSuccess: Boolean = false,
    ) {
        // Null for key 0 or an unknown key, which makes the scope fall back to currentTextbookId
        // and zero ids.
        val distribution = lessonDistributionMap[selectedLesson]
        pendingDailyFilterTab = selectedFilterTab
        pendingDailyTimeRange = selectedTimeRange
        shouldRequestLessonDistributionAfterDailySuccess = requestLessonDistributionAfterSuccess
        // Example: if lesson key 2 maps to an entry with unitId 5 and lessonId 7, the request
        // carries that entry's textbookId, lessonId 7 and unitId 5; for English, lessonId is
        // always sent as 0.
        val request = nextRequest(
            type = ShareUiHighRateErrAndWeakRequestType.DailyMistakes,
            date = date,
            filterTab = selectedFilterTab,
            timeRange = selectedTimeRange,
            textbookId = distribution?.textbookId ?: currentTextbookId,
            lessonId = if (category == ShareUiErrNotebookCategory.English) 0 else distribution?.lessonId ?: 0,
            unitId = distribution?.unitId ?: 0,
        )
        pendingDailyRequestId = request.requestId
        onRequest?.invoke(request)
        // On the math high-rate tab the top knowledge points load in parallel, tracked by their
        // own pending id and loading flag.
        if (isMathCategory() && selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr) {
            requestTopKnowledgePoints(date)
        }
    }

    /**
     * The single place that chooses between the weak list and the daily list, so every selection
     * handler and refresh follows the tab.
     */
    private fun requestCurrentTabData(
        date: String,
        requestLessonDistributionAfterSuccess: Boolean = false,
    ) {
        if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
            requestWeakData(date)
        } else {
            requestDailyData(date, requestLessonDistributionAfterSuccess)
        }
    }

    /**
     * Uses the same pending tab and range bookkeeping as requestDailyData, so a failed weak-list
     * answer rolls back the same way.
     */
    private fun requestWeakData(date: String) {
        val distribution = lessonDistributionMap[selectedLesson]
        pendingDailyFilterTab = selectedFilterTab
        pendingDailyTimeRange = selectedTimeRange
        // A weak-list answer never chains into lesson distribution.
        shouldRequestLessonDistributionAfterDailySuccess = false
        val request = nextRequest(
            type = ShareUiHighRateErrAndWeakRequestType.MasteryWeakList,
            date = date,
            filterTab = selectedFilterTab,
            timeRange = selectedTimeRange,
            textbookId = distribution?.textbookId ?: currentTextbookId,
            lessonId = if (category == ShareUiErrNotebookCategory.English) 0 else distribution?.lessonId ?: 0,
            unitId = distribution?.unitId ?: 0,
        )
        pendingWeakListRequestId = request.requestId
        onRequest?.invoke(request)
    }

    /**
     * Clears the old items first so they are not shown beside the loading state. No lessonId is
     * passed, so it keeps the default 0.
     */
    private fun requestTopKnowledgePoints(date: String) {
        val distribution = lessonDistributionMap[selectedLesson]
        topKnowledgePointsLoading = true
        topKnowledgePointsFailed = false
        mathTopKnowledgeItems.clear()
        val request = nextRequest(
            type = ShareUiHighRateErrAndWeakRequestType.TopKnowledgePoints,
            date = date,
            filterTab = selectedFilterTab,
            timeRange = selectedTimeRange,
            textbookId = distribution?.textbookId ?: currentTextbookId,
            unitId = distribution?.unitId ?: 0,
        )
        pendingTopKnowledgePointsRequestId = request.requestId
        onRequest?.invoke(request)
    }

    /**
     * Coalesces taps: the flag is ORed so that a tap during an in-flight fetch is still answered,
     * and the early return keeps at most one weak-plan request outstanding.
     */
    private fun requestCurrentWeakPlan(triggerBottomActionAfterSuccess: Boolean = false) {
        pendingBottomActionAfterWeakPlanFetch =
            pendingBottomActionAfterWeakPlanFetch || triggerBottomActionAfterSuccess
        if (pendingCurrentWeakPlanRequestId != null) return
        val request = nextRequest(type = ShareUiHighRateErrAndWeakRequestType.CurrentWeakPlan)
        pendingCurrentWeakPlanRequestId = request.requestId
        onRequest?.invoke(request)
    }

    /**
     * Scoped by currentTextbookId only, not by the selected lesson, because its answer rebuilds
     * the lesson list itself.
     */
    private fun requestLessonDistribution(date: String) {
        lessonDistributionLoading = true
        lessonDistributionFailed = false
        val request = nextRequest(
            type = ShareUiHighRateErrAndWeakRequestType.LessonDistribution,
            date = date,
            filterTab = selectedFilterTab,
            timeRange = selectedTimeRange,
            textbookId = currentTextbookId,
        )
        pendingLessonRequestId = request.requestId
        onRequest?.invoke(request)
    }

    /**
     * Clearing the pending id makes any in-flight lesson answer stale.
     */
    private fun resetLessonDistributionState() {
        pendingLessonRequestId = null
        shouldRequestLessonDistributionAfterDailySuccess = false
        lessonDistributionLoading = false
        lessonDistributionFailed = false
    }

    /**
     * Clearing the pending id and the resolved flag forces the next bottom-action tap to fetch the
     * plan again.
     */
    private fun resetCurrentWeakPlanState() {
        pendingCurrentWeakPlanRequestId = null
        currentWeakPlan = null
        hasResolvedCurrentWeakPlan = false
        pendingBottomActionAfterWeakPlanFetch = false
    }

    /**
     * Also drops the pending weak-list and top-knowledge ids, so answers already on the way for
     * the old selection are ignored.
     */
    private fun resetMathStates() {
        pendingTopKnowledgePointsRequestId = null
        pendingWeakListRequestId = null
        topKnowledgePointsLoading = false
        topKnowledgePointsFailed = false
        mathTopKnowledgeItems.clear()
        mathMainSections.clear()
        mathWeakItems.clear()
        typicalMistakeCount = 0
        weakTotal = 0
    }

    /**
     * Cancels any earlier timeout so only one is live. The timeout only hides the indicator;
     * pending ids are left as they are, so a late answer is still applied.
     */
    private fun startRefresh(isInitialData: Boolean) {
        refreshing = true
        isRefreshingInitialData = isInitialData
        refreshTimeoutHandle?.cancel()
        refreshTimeoutHandle = refreshTimeoutScheduler.schedule(RefreshTimeoutMillis) {
            finishRefresh()
        }
    }

    /**
     * Called by the timeout and by the TextbookOptions, DailyMistakes and MasteryWeakList
     * handlers; calling it twice is harmless because the handle is nulled.
     */
    private fun finishRefresh() {
        refreshTimeoutHandle?.cancel()
        refreshTimeoutHandle = null
        refreshing = false
        isRefreshingInitialData = false
    }

    /**
     * Returns the root as is when it is not an object or has none of the wrapper keys. Otherwise
     * it throws on success false or on any code other than 200, and returns data, or null when
     * data is missing or JSON null. Examples: a root with code 500 throws; a root with code 200
     * and null data gives null. Malformed text throws from decodeFromString, and the caller's
     * runCatching handles that.
     */
    private fun unwrapCurrentWeakPlanPayload(jsonString: String): JsonElement? {
        val rootElement = json.decodeFromString(JsonElement.serializer(), jsonString)
        val rootObject = rootElement as? JsonObject ?: return rootElement
        val hasWrapper = rootObject.containsKey("success") || rootObject.containsKey("code") || rootObject.containsKey("msg") || rootObject.containsKey("data")
        if (!hasWrapper) return rootElement
        val success = (rootObject["success"] as? JsonPrimitive)?.booleanOrNull
        val code = rootObject["code"]?.jsonPrimitive?.intOrNull
        if (success == false || (code != null && code != 200)) {
            throw IllegalStateException("current weak plan request failed")
        }
        return rootObject["data"]?.takeIf { it !is JsonNull }
    }

    /**
     * With no plan, the event carries an empty planId and planSubType 0.
     */
    private fun dispatchBottomActionEvent() {
        val plan = currentWeakPlan
        onEvent?.invoke(
            ShareUiHighRateErrAndWeakEvent(
                type = ShareUiHighRateErrAndWeakEventType.BottomAction,
                date = selectedDate,
                filterTab = selectedFilterTab,
                planId = plan?.planId.orEmpty(),
                planSubType = plan?.resolvedPlanSubType ?: 0,
            ),
        )
    }

    /**
     * Does nothing unless a tap was waiting, so a failed fetch started by requestInitialData shows
     * no toast.
     */
    private fun completePendingBottomActionWithToast() {
        if (!pendingBottomActionAfterWeakPlanFetch) return
        pendingBottomActionAfterWeakPlanFetch = false
        onEvent?.invoke(
            ShareUiHighRateErrAndWeakEvent(
                type = ShareUiHighRateErrAndWeakEventType.ShowToast,
                payloadJson = CheckNetworkToast,
            ),
        )
    }

    /**
     * exists must be exactly true; false or missing means no plan (null). An existing plan with a
     * blank planId throws, which the CurrentWeakPlan branch treats as a failure.
     */
    private fun parseCurrentWeakPlanResponse(jsonString: String): HighRateExistingPlanPayload? {
        val dataElement = unwrapCurrentWeakPlanPayload(jsonString) ?: return null
        val payload = json.decodeFromJsonElement(HighRateExistingPlanPayload.serializer(), dataElement)
        if (payload.exists != true) return null
        if (payload.planId.isNullOrBlank()) {
            throw IllegalStateException("existing plan response missing planId")
        }
        return payload
    }

    /**
     * Tries the envelope first. Because unknown keys are ignored, a bare data object can decode as
     * an envelope with every field null, and such an all-null envelope is not trusted, so the
     * bare-data decode is tried next. A trusted envelope with success false, a code other than
     * 200, or null data gives null, which the caller treats as a failure.
     */
    private fun parseMasteryWeakResponse(jsonString: String): HighRateMasteryWeakData? {
        val wrappedResponse = runCatching {
            json.decodeFromString(HighRateMasteryWeakResponse.serializer(), jsonString)
        }.getOrNull()
        if (wrappedResponse != null) {
            val injectedResponseValid =
                !(wrappedResponse.data == null &&
                    wrappedResponse.success == null &&
                    wrappedResponse.code == null &&
                    wrappedResponse.msg.isNullOrBlank())
            if (injectedResponseValid) {
                if (wrappedResponse.success == false) return null
                if (wrappedResponse.code != null && wrappedResponse.code != 200) return null
                return wrappedResponse.data
            }
        }
        return runCatching { json.decodeFromString(HighRateMasteryWeakData.serializer(), jsonString) }.getOrNull()
    }

    /**
     * Items with blank content are dropped; each kept item carries its full encoded JSON as
     * rawJson.
     */
    private fun mapMathWeakItems(group: HighRateMasteryWeakGroup): List<HighRateMathWeakDisplayItem> {
        return group.items.orEmpty()
            .mapNotNull { item ->
                val content = item.content.orEmpty()
                if (content.isBlank()) return@mapNotNull null
                HighRateMathWeakDisplayItem(
                    content = content,
                    sampleQuestion = item.sampleQuestion.orEmpty(),
                    rawJson = encoderJson.encodeToString(HighRateMasteryWeakItem.serializer(), item),
                )
            }
    }

    /**
     * A groupCode that mapMasteryWeakGroupType returns null for falls back to GenericWeak. Every
     * group type builds the same chip item, and a chip is kept when its content or its description
     * is non-blank. A group with no kept chips gives null, and count is the number of kept chips,
     * not the server's count.
     */
    private fun mapMasteryWeakGroup(group: HighRateMasteryWeakGroup): ShareUiHighRateErrAndWeakDisplayGroup? {
        val groupType = mapMasteryWeakGroupType(group.groupCode.orEmpty()) ?: ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak
        val items = group.items.orEmpty().mapNotNull { item ->
            val content = item.content.orEmpty()
            val description = item.description.orEmpty()
            when (groupType) {
                ShareUiHighRateErrAndWeakDisplayGroupType.EnglishDictation,
                ShareUiHighRateErrAndWeakDisplayGroupType.EnglishWord,
                ShareUiHighRateErrAndWeakDisplayGroupType.EnglishGrammar,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseDictation,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseBasic,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePoetry,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChinesePinyin,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseRadical,
                ShareUiHighRateErrAndWeakDisplayGroupType.ChineseStroke,
                ShareUiHighRateErrAndWeakDisplayGroupType.GenericWeak,
                -> HighRateWeakChipDisplayItem(content, description, encoderJson.encodeToString(HighRateMasteryWeakItem.serializer(), item))
            }
        }.filter { it.content.isNotBlank() || it.description.isNotBlank() }
        if (items.isEmpty()) return null
        return ShareUiHighRateErrAndWeakDisplayGroup(
            source = ShareUiHighRateErrAndWeakDisplaySource.Weak,
            type = groupType,
            title = group.groupName.orEmpty(),
            count = items.size,
            items = items,
            rawJson = encoderJson.encodeToString(HighRateMasteryWeakGroup.serializer(), group),
        )
    }

    /**
     * Entry point for host answers. success false reports a failed call and skips parsing, while
     * success true still lets a bad body or a failure envelope count as a failure. Each branch
     * first checks its pending id and clears it, so only the newest request of each type is
     * answered once.
     */
    fun submitRequestResult(
        type: ShareUiHighRateErrAndWeakRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        when (type) {
            ShareUiHighRateErrAndWeakRequestType.TextbookOptions -> {
                // A stale or repeated answer returns here without touching any state.
                if (pendingTextbookRequestId != requestId) return
                pendingTextbookRequestId = null
                if (!success) {
                    finishRefresh()
                    loadingDataFailed = true
                    return
                }
                // Accepts either an envelope around the list or a bare list; the envelope is
                // trusted only when at least one of data, success, code or msg is present.
                val wrappedUnitOptions = runCatching {
                    json.decodeFromString(ErrNoteBookApiResponse.serializer(ListSerializer(UnitOptionsResData.serializer())), jsonString)
                }.getOrNull()
                val wrappedUnitOptionsValid =
                    wrappedUnitOptions != null &&
                        !(wrappedUnitOptions.data == null &&
                            wrappedUnitOptions.success == null &&
                            wrappedUnitOptions.code == null &&
                            wrappedUnitOptions.msg.isNullOrBlank())
                val wrappedList = if (wrappedUnitOptionsValid) {
                    if (wrappedUnitOptions.success == false ||
                        (wrappedUnitOptions.code != null && wrappedUnitOptions.code != 200)
                    ) {
                        null
                    } else {
                        wrappedUnitOptions.data
                    }
                } else {
                    null
                }
                // Reached when no usable envelope data came back; if the body also fails as a bare
                // list, the screen gets the load-failed state and no tab data is requested.
                val list = wrappedList ?: runCatching {
                    json.decodeFromString(ListSerializer(UnitOptionsResData.serializer()), jsonString)
                }.getOrElse {
                    finishRefresh()
                    loadingDataFailed = true
                    return
                }
                // Keys come from server positions before filtering, so gaps can appear. Example:
                // with a blank-labelled first item and a second item labelled B, the options are
                // key 0 and key 2 for B. Duplicates are merged by textbookId, or by label when the
                // id is blank, and the first one is kept.
                val newOptions = buildList {
                    add(ShareUiHighRateErrAndWeakDropdownOption(key = 0, label = "全部教材", textbookId = ""))
                    list.forEachIndexed { index, option ->
                        add(
                            ShareUiHighRateErrAndWeakDropdownOption(
                                key = index + 1,
                                label = option.label.orEmpty(),
                                textbookId = option.textbookId.orEmpty(),
                            ),
                        )
                    }
                }.filter { it.label.isNotBlank() }.distinctBy { it.textbookId.takeIf(String::isNotBlank) ?: it.label }
                textbookOptions.clear()
                textbookOptions.addAll(newOptions)
                // Preselects the textbook whose id equals the textbookId given to the constructor;
                // with no match, key 0 and a blank id are used, meaning all textbooks.
                val matchedOption = newOptions.firstOrNull { option ->
                    option.textbookId.isNotBlank() && option.textbookId == textbookId
                }
                selectedTextbook = matchedOption?.key ?: 0
                currentTextbookId = matchedOption?.textbookId ?: ""
                // Only the HighRateErr tab asks for lesson distribution, and only after its daily
                // answer succeeds.
                requestCurrentTabData(selectedDate, requestLessonDistributionAfterSuccess = selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr)
            }

            ShareUiHighRateErrAndWeakRequestType.LessonDistribution -> {
                // Loading ends only for the current request; a stale answer leaves the flags
                // alone.
                if (pendingLessonRequestId != requestId) return
                pendingLessonRequestId = null
                lessonDistributionLoading = false
                if (!success) {
                    lessonDistributionFailed = true
                    return
                }
                // A failure envelope throws so the bare-list decode is tried next; an accepted
                // envelope with null data gives an empty list, which is a success with no lessons.
                val list = runCatching {
                    val wrapped = json.decodeFromString(
                        HighRateLessonDistributionResponse.serializer(),
                        jsonString,
                    )
                    if (wrapped.success == false || (wrapped.code != null && wrapped.code != 200)) {
                        throw IllegalStateException("wrapped lesson distribution response failed")
                    }
                    wrapped.data ?: emptyList()
                }.getOrElse {
                    runCatching { json.decodeFromString(ListSerializer(ErrNoteBookLessonDistribution.serializer()), jsonString) }
                        .getOrElse {
                            lessonDistributionFailed = true
                            return
                        }
                }
                // Rebuilds the map and options together so their keys stay in step, and goes back
                // to all lessons.
                lessonDistributionMap.clear()
                lessonOptions.clear()
                lessonOptions.add(ShareUiHighRateErrAndWeakDropdownOption(key = 0, label = "全部"))
                list.forEachIndexed { index, item ->
                    val key = index + 1
                    lessonDistributionMap[key] = item
                    // The label falls back from course name to textbook name to textbook id, then
                    // to an empty string.
                    lessonOptions.add(
                        ShareUiHighRateErrAndWeakDropdownOption(
                            key = key,
                            label = item.courseName ?: item.textbookName ?: item.textbookId.orEmpty(),
                        ),
                    )
                }
                selectedLesson = 0
                lessonDistributionFailed = false
            }

            ShareUiHighRateErrAndWeakRequestType.TopKnowledgePoints -> {
                if (pendingTopKnowledgePointsRequestId != requestId) return
                pendingTopKnowledgePointsRequestId = null
                topKnowledgePointsLoading = false
                if (!success) {
                    topKnowledgePointsFailed = true
                    return
                }
                val wrapped = runCatching {
                    json.decodeFromString(HighRateTopKnowledgePointsResponse.serializer(), jsonString)
                }.getOrNull()
                // A body that decodes as an envelope but has none of the envelope fields is
                // treated as bare data and decoded again.
                val wrappedInvalid =
                    wrapped != null &&
                        wrapped.data == null &&
                        wrapped.success == null &&
                        wrapped.code == null &&
                        wrapped.msg.isNullOrBlank()
                val data = when {
                    wrapped == null || wrappedInvalid ->
                        runCatching {
                            json.decodeFromString(HighRateTopKnowledgePointsData.serializer(), jsonString)
                        }.getOrNull()
                    wrapped.success == false || (wrapped.code != null && wrapped.code != 200) -> null
                    else -> wrapped.data
                }
                if (data == null) {
                    topKnowledgePointsFailed = true
                    return
                }
                // Example: appearCount 10 and mistakeCount 3 give known 7, so 70%; mistakeCount 12
                // against appearCount 10 clamps known to 0, so 0%; appearCount 0 shows "--".
                // Negative counts are treated as 0.
                mathTopKnowledgeItems.clear()
                mathTopKnowledgeItems.addAll(
                    data.itemList.orEmpty().map { item ->
                        val appear = (item.appearCount ?: 0).coerceAtLeast(0)
                        val mistake = (item.mistakeCount ?: 0).coerceAtLeast(0)
                        val known = (appear - mistake).coerceIn(0, appear)
                        HighRateMathTopKnowledgeDisplayItem(
                            title = item.displayText?.takeIf { it.isNotBlank() } ?: item.feature.orEmpty(),
                            practiceCount = appear.toString(),
                            correctRate = if (appear > 0) {
                                "${(known * 100f / appear).roundToInt()}%"
                            } else {
                                "--"
                            },
                        )
                    },
                )
                topKnowledgePointsFailed = false
            }

            ShareUiHighRateErrAndWeakRequestType.DailyMistakes -> {
                // The refresh indicator ends whether or not the answer is usable.
                if (pendingDailyRequestId != requestId) return
                pendingDailyRequestId = null
                finishRefresh()
                if (!success) {
                    restoreFilterSelectionIfNeeded()
                    filterRequestFailed = true
                    return
                }
                // Same envelope-or-bare pattern as the textbook branch, here around
                // HighRateProblemPageResData.
                val wrappedDaily = runCatching {
                    json.decodeFromString(ErrNoteBookApiResponse.serializer(HighRateProblemPageResData.serializer()), jsonString)
                }.getOrNull()
                val wrappedDailyValid =
                    wrappedDaily != null &&
                        !(wrappedDaily.data == null &&
                            wrappedDaily.success == null &&
                            wrappedDaily.code == null &&
                            wrappedDaily.msg.isNullOrBlank())
                val wrappedDailyData = if (wrappedDailyValid) {
                    if (wrappedDaily.success == false ||
                        (wrappedDaily.code != null && wrappedDaily.code != 200)
                    ) {
                        null
                    } else {
                        wrappedDaily.data
                    }
                } else {
                    null
                }
                // Each later shape is tried only when the one before it threw: bare page data,
                // then an envelope around ErrNoteBookTodayResData, then bare
                // ErrNoteBookTodayResData. The two today shapes carry no page result, so
                // pageResult is null. If every shape fails, the selection rolls back and the
                // filter-failed flag is set.
                val daily = wrappedDailyData
                    ?: runCatching { json.decodeFromString(HighRateProblemPageResData.serializer(), jsonString) }
                        .recoverCatching {
                            val wrappedFallback = json.decodeFromString(
                                ErrNoteBookApiResponse.serializer(ErrNoteBookTodayResData.serializer()),
                                jsonString,
                            )
                            val wrappedFallbackValid =
                                !(wrappedFallback.data == null &&
                                    wrappedFallback.success == null &&
                                    wrappedFallback.code == null &&
                                    wrappedFallback.msg.isNullOrBlank())
                            if (!wrappedFallbackValid) {
                                throw IllegalStateException("wrapped fallback response missing wrapper fields")
                            }
                            if (wrappedFallback.success == false ||
                                (wrappedFallback.code != null && wrappedFallback.code != 200)
                            ) {
                                throw IllegalStateException("wrapped fallback response failed")
                            }
                            val wrappedFallbackData = wrappedFallback.data ?: throw IllegalStateException("wrapped fallback data missing")
                            HighRateProblemPageResData(
                                knowledgeGroupList = wrappedFallbackData.knowledgeGroupList,
                                lessonDistribution = wrappedFallbackData.lessonDistribution,
                                pageResult = null,
                            )
                        }
                        .recoverCatching {
                            val todayData = json.decodeFromString(ErrNoteBookTodayResData.serializer(), jsonString)
                            HighRateProblemPageResData(
                                knowledgeGroupList = todayData.knowledgeGroupList,
                                lessonDistribution = todayData.lessonDistribution,
                                pageResult = null,
                            )
                        }
                        .getOrElse {
                            restoreFilterSelectionIfNeeded()
                            filterRequestFailed = true
                            return
                        }
                // Commits the tab and range only after a body was parsed, then replaces every list
                // the tab owns.
                commitFilterSelectionIfNeeded()
                filterRequestFailed = false
                displayGroups.clear()
                mathMainSections.clear()
                mathWeakItems.clear()
                typicalMistakeCount = 0
                weakTotal = 0
                // knowledgeGroupList wins over pageResult items; when both are missing the list is
                // empty.
                val groups = daily.knowledgeGroupList ?: daily.pageResult?.items.orEmpty()
                if (isMathCategory()) {
                    mathMainSections.addAll(groups.mapNotNull(HighRateMistakeMapper::mapMathKnowledgeGroup))
                    // A group's own mistakeCount wins; without it, each subgroup gives its
                    // mistakeCount or its mistake list size. Example: a group with subgroups of
                    // mistakeCount 3 and of null with 2 mistakes counts 5.
                    typicalMistakeCount = groups.sumOf { group ->
                        group.mistakeCount ?: group.subGroups.orEmpty().sumOf { subGroup ->
                            subGroup.mistakeCount ?: subGroup.mistakes.orEmpty().size
                        }
                    }
                } else {
                    displayGroups.addAll(groups.flatMap(HighRateMistakeMapper::mapKnowledgeGroup))
                }
                // The flag is cleared before the request so that a repeated success does not ask
                // twice.
                if (shouldRequestLessonDistributionAfterDailySuccess) {
                    shouldRequestLessonDistributionAfterDailySuccess = false
                    requestLessonDistribution(selectedDate)
                }
            }

            // Same guard, refresh end and rollback as DailyMistakes, but parsing is done by
            // parseMasteryWeakResponse.
            ShareUiHighRateErrAndWeakRequestType.MasteryWeakList -> {
                if (pendingWeakListRequestId != requestId) return
                pendingWeakListRequestId = null
                finishRefresh()
                if (!success) {
                    restoreFilterSelectionIfNeeded()
                    filterRequestFailed = true
                    return
                }
                val data = parseMasteryWeakResponse(jsonString)
                if (data == null) {
                    restoreFilterSelectionIfNeeded()
                    filterRequestFailed = true
                    return
                }
                commitFilterSelectionIfNeeded()
                filterRequestFailed = false
                displayGroups.clear()
                mathMainSections.clear()
                mathWeakItems.clear()
                typicalMistakeCount = 0
                weakTotal = data.totalCount?.coerceAtLeast(0) ?: 0
                if (isMathCategory()) {
                    mathWeakItems.addAll(data.groups.orEmpty().flatMap(::mapMathWeakItems))
                } else {
                    displayGroups.addAll(data.groups.orEmpty().mapNotNull(::mapMasteryWeakGroup))
                }
            }

            // No request of this type is sent by this controller, so answers for it change
            // nothing.
            ShareUiHighRateErrAndWeakRequestType.CalendarDates -> Unit
            // Both failure paths clear the plan and the resolved flag so the next tap fetches
            // again, and they show the toast only if a tap was waiting.
            ShareUiHighRateErrAndWeakRequestType.CurrentWeakPlan -> {
                if (pendingCurrentWeakPlanRequestId != requestId) return
                pendingCurrentWeakPlanRequestId = null
                if (!success) {
                    hasResolvedCurrentWeakPlan = false
                    currentWeakPlan = null
                    completePendingBottomActionWithToast()
                    return
                }
                runCatching { parseCurrentWeakPlanResponse(jsonString) }
                    .onSuccess {
                        currentWeakPlan = it
                        hasResolvedCurrentWeakPlan = true
                        // A waiting tap is answered with the freshly parsed plan, which may be
                        // null for no existing plan.
                        if (pendingBottomActionAfterWeakPlanFetch) {
                            pendingBottomActionAfterWeakPlanFetch = false
                            dispatchBottomActionEvent()
                        }
                    }
                    .onFailure {
                        hasResolvedCurrentWeakPlan = false
                        currentWeakPlan = null
                        completePendingBottomActionWithToast()
                    }
            }
        }
    }

    /**
     * Plain reads of private state for the module's composables; they are read-only so that every
     * change goes through the handlers.
     */
    internal fun selectedLessonKey(): Int = selectedLesson

    internal fun selectedTextbookKey(): Int = selectedTextbook

    internal fun mathTypicalMistakeCount(): Int = typicalMistakeCount

    internal fun weakTotalCount(): Int = weakTotal

    /**
     * Backed by Compose state, so reads made during composition follow changes.
     */
    val isRefreshing: Boolean
        get() = refreshing

    val isLoadingDataFailed: Boolean
        get() = loadingDataFailed

    val isFilterRequestFailed: Boolean
        get() = filterRequestFailed

    val isLessonDistributionLoading: Boolean
        get() = lessonDistributionLoading

    val isLessonDistributionFailed: Boolean
        get() = lessonDistributionFailed

    val isTopKnowledgePointsLoading: Boolean
        get() = topKnowledgePointsLoading

    val isTopKnowledgePointsFailed: Boolean
        get() = topKnowledgePointsFailed

    /**
     * In map order, which is server order; the all-lessons key 0 never appears, and isSelected
     * marks the current lesson.
     */
    internal fun lessonScopeItems(): List<HighRateLessonScopeItem> = lessonDistributionMap.map { (key, item) ->
        HighRateLessonScopeItem(
            key = key,
            textbookId = item.textbookId.orEmpty(),
            textbookName = item.textbookName.orEmpty(),
            unitId = item.unitId ?: 0,
            lessonId = item.lessonId ?: 0,
            courseName = item.courseName.orEmpty(),
            count = item.count ?: 0,
            isSelected = selectedLesson == key,
        )
    }

    /**
     * On the math high-rate tab, top-knowledge loading or failure counts as content so that its
     * spinner or retry stays visible.
     */
    internal fun hasScrollableContent(): Boolean = if (selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.Weak) {
        if (isMathCategory()) mathWeakItems.isNotEmpty() else displayGroups.isNotEmpty()
    } else {
        if (isMathCategory()) {
            topKnowledgePointsLoading ||
                topKnowledgePointsFailed ||
                mathTopKnowledgeItems.isNotEmpty() ||
                mathMainSections.isNotEmpty()
        } else {
            displayGroups.isNotEmpty()
        }
    }

    /**
     * The math high-rate tab always shows the filter bar; other cases show it only when there is
     * content.
     */
    internal fun hasFilterBarContent(): Boolean = when {
        isMathCategory() && selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr -> true
        else -> hasScrollableContent()
    }

    /**
     * Picking the current tab does nothing. Lessons stay selected; lesson distribution is reset
     * and fetched again only through the HighRateErr daily success.
     */
    fun onFilterTabSelected(tab: ShareUiHighRateErrAndWeakFilterTab) {
        if (selectedFilterTab == tab) return
        selectedFilterTab = tab
        filterRequestFailed = false
        resetLessonDistributionState()
        resetMathStates()
        displayGroups.clear()
        requestCurrentTabData(
            date = selectedDate,
            requestLessonDistributionAfterSuccess = tab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr,
        )
    }

    /**
     * Refetches only the current tab's data for the new scope. Math lists are cleared at once,
     * while displayGroups keep their old items until the answer replaces them.
     */
    fun onLessonSelected(key: Int) {
        if (selectedLesson == key) return
        selectedLesson = key
        resetMathStates()
        if (selectedDate.isNotBlank()) requestCurrentTabData(selectedDate)
    }

    /**
     * An unknown key leaves a blank textbook id, meaning all textbooks. Lessons belong to the old
     * textbook, so they are dropped and fetched again after the next high-rate daily success.
     */
    fun onTextbookSelected(key: Int) {
        if (selectedTextbook == key) return
        selectedTextbook = key
        currentTextbookId = textbookOptions.firstOrNull { option -> option.key == key }?.textbookId.orEmpty()
        selectedLesson = 0
        lessonDistributionMap.clear()
        lessonOptions.clear()
        lessonOptions.add(ShareUiHighRateErrAndWeakDropdownOption(key = 0, label = "全部"))
        resetLessonDistributionState()
        resetMathStates()
        displayGroups.clear()
        requestCurrentTabData(
            date = selectedDate,
            requestLessonDistributionAfterSuccess = selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr,
        )
    }

    /**
     * Picking the current range does nothing; otherwise it resets like a tab change and keeps the
     * HighRateErr lesson-distribution chain.
     */
    fun onTimeRangeSelected(timeRange: ShareUiHighRateErrAndWeakTimeRange) {
        if (selectedTimeRange == timeRange) return
        selectedTimeRange = timeRange
        filterRequestFailed = false
        resetLessonDistributionState()
        resetMathStates()
        displayGroups.clear()
        requestCurrentTabData(
            date = selectedDate,
            requestLessonDistributionAfterSuccess = selectedFilterTab == ShareUiHighRateErrAndWeakFilterTab.HighRateErr,
        )
    }

    /**
     * Carries the same scope fields as the data requests, with lessonId forced to 0 for English.
     */
    fun onWeakDiagnosisClick() {
        val distribution = lessonDistributionMap[selectedLesson]
        onEvent?.invoke(
            ShareUiHighRateErrAndWeakEvent(
                type = ShareUiHighRateErrAndWeakEventType.WeakDiagnosis,
                date = selectedDate,
                filterTab = selectedFilterTab,
                category = category,
                timeRange = selectedTimeRange,
                textbookId = distribution?.textbookId ?: currentTextbookId,
                lessonId = if (category == ShareUiErrNotebookCategory.English) 0 else distribution?.lessonId ?: 0,
                unitId = distribution?.unitId ?: 0,
            ),
        )
    }

    fun onPracticeDetailClick() {
        onEvent?.invoke(
            ShareUiHighRateErrAndWeakEvent(
                type = ShareUiHighRateErrAndWeakEventType.PracticeDetail,
                date = selectedDate,
                filterTab = selectedFilterTab,
            ),
        )
    }

    /**
     * A resolved plan dispatches at once; otherwise the tap waits for the weak-plan fetch, which
     * ends in the action or in the network toast.
     */
    fun onBottomActionClick() {
        if (hasResolvedCurrentWeakPlan) {
            dispatchBottomActionEvent()
            return
        }
        requestCurrentWeakPlan(triggerBottomActionAfterSuccess = true)
    }

    fun onBackClick() {
        onEvent?.invoke(
            ShareUiHighRateErrAndWeakEvent(
                type = ShareUiHighRateErrAndWeakEventType.Back,
            ),
        )
    }

    /**
     * Refetches only the current tab's data, not textbooks or lessons; the indicator ends on the
     * answer or after RefreshTimeoutMillis.
     */
    fun refresh() {
        if (selectedDate.isBlank()) {
            finishRefresh()
            return
        }
        startRefresh(isInitialData = false)
        requestCurrentTabData(selectedDate)
    }

    /**
     * Only math loads top knowledge points, so other categories ignore this.
     */
    fun retryTopKnowledgePoints() {
        if (!isMathCategory() || selectedDate.isBlank()) return
        requestTopKnowledgePoints(selectedDate)
    }

    /**
     * Asks again for the current textbook's lessons; a success resets the selection to all
     * lessons.
     */
    fun retryLessonDistribution() {
        if (selectedDate.isBlank()) return
        requestLessonDistribution(selectedDate)
    }
}
