/*
 * Drives a paged list of practice records for one kid. It holds Compose state for the filters, the
 * loading flags and the grouped rows, sends each page request out through onRequest, and takes the
 * answer back through submitRequestResult. Every outgoing request gets a fresh requestId and
 * becomes the single pending one. A reply is applied only if its id matches and the queryVersion
 * it was sent under is still current. Filter changes commit the draft dates, bump queryVersion and
 * ask for page 1, and a failed filter rolls the selections back to the last successful page-1
 * state.
 */
package com.tortetra.zalretia.record

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.serialization.json.Json

/**
 * All public constructors delegate here. The two without planId pass an empty planId, and the two
 * taking fontFamily set it only after this constructor and the init block have run.
 */
class ShareUiPracticeRecordListController private constructor(
    val kidId: String,
    val specifiedDate: String,
    val planId: String,
    subjects: List<Int>,
    pageSize: Int,
    private val onRequest: ((ShareUiPracticeRecordListRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiPracticeRecordListEvent) -> Unit)? = null,
    // Only keeps this constructor's signature apart from the public ones.
    @Suppress("UNUSED_PARAMETER") constructorMarker: Unit?
) {
    /**
     * With planId empty, hasFixedFilter depends only on specifiedDate.
     */
    constructor(
        kidId: String,
        specifiedDate: String = "",
        subjects: List<Int> = emptyList(),
        pageSize: Int = 20,
        onRequest: ((ShareUiPracticeRecordListRequest) -> Unit)? = null,
        onEvent: ((ShareUiPracticeRecordListEvent) -> Unit)? = null
    ) : this(kidId, specifiedDate, "", subjects, pageSize, onRequest, onEvent, null)

    constructor(
        kidId: String,
        specifiedDate: String = "",
        planId: String,
        subjects: List<Int> = emptyList(),
        pageSize: Int = 20,
        onRequest: ((ShareUiPracticeRecordListRequest) -> Unit)? = null,
        onEvent: ((ShareUiPracticeRecordListEvent) -> Unit)? = null
    ) : this(kidId, specifiedDate, planId, subjects, pageSize, onRequest, onEvent, null)

    /**
     * The body runs after init has already emitted the first request, so that request is built
     * while fontFamily is still null.
     */
    constructor(
        kidId: String,
        specifiedDate: String = "",
        subjects: List<Int> = emptyList(),
        pageSize: Int = 20,
        fontFamily: ShareUiFontFamily?,
        onRequest: ((ShareUiPracticeRecordListRequest) -> Unit)? = null,
        onEvent: ((ShareUiPracticeRecordListEvent) -> Unit)? = null
    ) : this(kidId, specifiedDate, "", subjects, pageSize, onRequest, onEvent, null) {
        this.fontFamily = fontFamily
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
    }

    constructor(
        kidId: String,
        specifiedDate: String = "",
        planId: String,
        subjects: List<Int> = emptyList(),
        pageSize: Int = 20,
        fontFamily: ShareUiFontFamily?,
        onRequest: ((ShareUiPracticeRecordListRequest) -> Unit)? = null,
        onEvent: ((ShareUiPracticeRecordListEvent) -> Unit)? = null
    ) : this(kidId, specifiedDate, planId, subjects, pageSize, onRequest, onEvent, null) {
        this.fontFamily = fontFamily
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
    }

    /**
     * Stays null unless one of the fontFamily constructors is used; resolvedFontFamily is the form
     * the UI renders with.
     */
    var fontFamily: ShareUiFontFamily? = null
        private set
    internal var resolvedFontFamily: FontFamily? = null
        private set

    /**
     * These are draft values edited by the date pickers. They reach a request only after
     * requestFilterWithCurrentDraftDates copies them into the committed pair.
     */
    internal var startDate by mutableStateOf("")
        private set
    internal var endDate by mutableStateOf("")
        private set
    /**
     * The range requestPage actually sends; submitDateRangeFilter compares the drafts against it
     * to skip unchanged submits.
     */
    private var committedStartDate = ""
    private var committedEndDate = ""

    /**
     * Changed by onSubjectClick before the request goes out, and restored from
     * lastCommittedSubjects if that filter request fails.
     */
    internal val selectedSubjects = mutableStateListOf<Int>()
    internal val displayGroups = mutableStateListOf<PracticeRecordDateGroupUi>()

    /**
     * requestPage sets one of these loading flags to true per mode, and finishRequestState clears
     * all three together.
     */
    var isInitialLoading by mutableStateOf(false)
        private set
    var isRefreshing by mutableStateOf(false)
        private set
    var isInitialLoadFailed by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    var hasNext by mutableStateOf(false)
        private set
    var totalCount by mutableIntStateOf(0)
        private set
    /**
     * Incremented on every Filter request so the UI can scroll back to the top of a new result
     * set.
     */
    internal var scrollToTopVersion by mutableLongStateOf(0L)
        private set

    private var nextPage by mutableIntStateOf(1)
    /**
     * Source of request ids; ids only grow, so an id never repeats within one controller.
     */
    private var requestSeed by mutableLongStateOf(1L)
    /**
     * Bumped by requestInitialData, refresh and every filter change but not by loadMore. A reply
     * carrying an older version is discarded without touching the list.
     */
    private var queryVersion by mutableLongStateOf(1L)
    /**
     * Snapshot of the filters from the last successful page-1 result, used to roll back a failed
     * filter.
     */
    private var lastCommittedSubjects: List<Int> = emptyList()
    private var lastCommittedStartDate = ""
    private var lastCommittedEndDate = ""
    /**
     * Only one request is tracked. A newer request replaces it, so a late reply to an older one
     * fails the id check.
     */
    private var pendingRequest: PracticeRecordPendingRequest? = null
    /**
     * Remembered so a failure can tell whether filters must be rolled back.
     */
    private var currentRequestMode: PracticeRecordRequestMode? = null
    /**
     * With explicitNulls off, null fields are left out of the encoded payload.
     */
    private val requestJson = Json { explicitNulls = false }
    /**
     * Lenient decoding: unknown keys are skipped, and absent nullable fields decode as null.
     */
    private val responseJson = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * For example, 0 becomes 1, 100 becomes 50, and 20 stays 20.
     */
    private val sanitizedPageSize = pageSize.coerceIn(1, 50)

    internal val hasFixedFilter: Boolean
        get() = specifiedDate.isNotBlank() || planId.isNotBlank()

    /**
     * Runs inside the private constructor, before any secondary-constructor body.
     */
    init {
        selectedSubjects.addAll(PracticeRecordSubjectFilter.sanitize(subjects))
        lastCommittedSubjects = selectedSubjects.toList()
        // displayGroups is empty here, so this first request always uses Initial mode.
        requestInitialData()
    }

    fun onBackClick() {
        onEvent?.invoke(
            ShareUiPracticeRecordListEvent(ShareUiPracticeRecordListEventType.Back)
        )
    }

    /**
     * Allowed during loadMore. The new request replaces the pending one, so the load-more reply is
     * then ignored.
     */
    fun refresh() {
        if (isInitialLoading || isRefreshing) {
            return
        }
        queryVersion += 1
        requestPage(pageNum = 1, mode = PracticeRecordRequestMode.Refresh)
    }

    /**
     * Uses nextPage with the current queryVersion, so the reply is merged onto the shown groups
     * instead of replacing them.
     */
    fun loadMore() {
        if (!hasNext || isInitialLoading || isRefreshing || isLoadingMore) {
            return
        }
        requestPage(pageNum = nextPage, mode = PracticeRecordRequestMode.LoadMore)
    }

    /**
     * Invalid input clears the draft to empty. Because dates are zero-padded with a fixed width,
     * string comparison matches calendar order, and the end date is pushed forward to keep start
     * no later than end.
     */
    fun onStartDateSelected(date: String) {
        startDate = normalizeDate(date)
        if (startDate.isBlank() || endDate.isBlank()) {
            return
        }
        if (startDate > endDate) {
            endDate = startDate
        }
    }

    /**
     * Mirror of onStartDateSelected: an end date before the start pulls the start back to it.
     */
    fun onEndDateSelected(date: String) {
        endDate = normalizeDate(date)
        if (startDate.isBlank() || endDate.isBlank()) {
            return
        }
        if (endDate < startDate) {
            startDate = endDate
        }
    }

    /**
     * Adds an unselected subject and removes a selected one, but clicking the only remaining
     * subject does nothing. The change applies at once and also commits the current draft dates.
     */
    fun onSubjectClick(subjectId: Int) {
        val nextSubjects = when {
            subjectId !in selectedSubjects -> selectedSubjects + subjectId
            selectedSubjects.size == 1 -> return
            else -> selectedSubjects - subjectId
        }
        selectedSubjects.clear()
        selectedSubjects.addAll(PracticeRecordSubjectFilter.sanitize(nextSubjects))
        requestFilterWithCurrentDraftDates()
    }

    /**
     * Uses Initial only while nothing is shown. Otherwise it uses Filter, which scrolls to the top
     * and, on failure, rolls back the filters.
     */
    fun requestInitialData() {
        queryVersion += 1
        requestPage(
            pageNum = 1,
            mode = if (displayGroups.isEmpty()) {
                PracticeRecordRequestMode.Initial
            } else {
                PracticeRecordRequestMode.Filter
            }
        )
    }

    /**
     * Normalizes the drafts in place and sends nothing when both dates and subjects equal the last
     * committed ones.
     */
    fun submitDateRangeFilter() {
        val normalizedStartDate = normalizeDate(startDate)
        val normalizedEndDate = normalizeDate(endDate)
        startDate = normalizedStartDate
        endDate = normalizedEndDate

        if (
            normalizedStartDate == committedStartDate &&
            normalizedEndDate == committedEndDate &&
            selectedSubjects.toList() == lastCommittedSubjects
        ) {
            return
        }
        requestFilterWithCurrentDraftDates()
    }

    /**
     * Blank ids are dropped, so no event is sent without a session to open.
     */
    fun onSessionClick(sessionId: String, subject: Int?) {
        if (sessionId.isBlank()) {
            return
        }
        onEvent?.invoke(
            ShareUiPracticeRecordListEvent(
                type = ShareUiPracticeRecordListEventType.SessionClick,
                sessionId = sessionId,
                subject = subject
            )
        )
    }

    /**
     * Only a SessionLog reply whose id matches the pending request is accepted; anything else is
     * ignored.
     */
    fun submitRequestResult(
        type: ShareUiPracticeRecordListRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean
    ) {
        val request = pendingRequest ?: return
        if (type != ShareUiPracticeRecordListRequestType.SessionLog || request.requestId != requestId) {
            return
        }
        // Cleared before any further check, so a repeated delivery of the same id is ignored.
        pendingRequest = null

        // A failure reply is handled before the version check.
        if (!success) {
            handleRequestFailure()
            return
        }

        // A stale query only ends the loading state and leaves the list as it is.
        if (request.queryVersion != queryVersion) {
            finishRequestState()
            return
        }

        // A body that decodes as none of the accepted shapes is treated like a failed request.
        val pageResult = parsePageResult(jsonString) ?: run {
            handleRequestFailure()
            return
        }
        applyPageResult(
            pageResult = pageResult,
            requestedPage = request.pageNum
        )
        finishRequestState()
    }

    /**
     * Drops groups with a blank date label and records without a session id or type name, then
     * drops groups left with no records. Negative or missing counts become 0.
     */
    private fun applyPageResult(
        pageResult: PracticeRecordListPageResult,
        requestedPage: Int
    ) {
        val mappedGroups = pageResult.items.orEmpty()
            .mapNotNull { group ->
                val dateLabel = group.dateLabel.orEmpty().trim()
                if (dateLabel.isBlank()) {
                    return@mapNotNull null
                }
                PracticeRecordDateGroupUi(
                    dateLabel = dateLabel,
                    records = group.records.orEmpty().mapNotNull { record ->
                        val sessionId = record.sessionId.orEmpty().trim()
                        val sessionTypeName = record.sessionTypeName.orEmpty().trim()
                        if (sessionId.isBlank() || sessionTypeName.isBlank()) {
                            return@mapNotNull null
                        }
                        PracticeRecordItemUi(
                            sessionId = sessionId,
                            time = record.time.orEmpty(),
                            subjectId = record.subject,
                            subjectName = record.subjectName.orEmpty().trim(),
                            sessionTypeName = sessionTypeName,
                            totalCount = (record.totalCount ?: 0).coerceAtLeast(0),
                            correctCount = (record.correctCount ?: 0).coerceAtLeast(0)
                        )
                    }
                )
            }
            .filter { it.records.isNotEmpty() }

        // Page 1 replaces the list; later pages are appended through mergeDateGroups.
        val mergedGroups = if (requestedPage > 1) {
            mergeDateGroups(displayGroups, mappedGroups)
        } else {
            mappedGroups
        }
        displayGroups.clear()
        displayGroups.addAll(mergedGroups)

        // If the server sends no count, it falls back to the number of records now shown.
        totalCount = pageResult.count ?: mergedGroups.sumOf { it.records.size }
        hasNext = pageResult.hasNext == true
        // For example, a reply to page 2 with no page field sets nextPage to 3.
        nextPage = (pageResult.page ?: requestedPage) + 1
        isInitialLoadFailed = false
        // Only a page-1 result moves the rollback snapshot, so load-more replies never change it.
        if (requestedPage <= 1) {
            lastCommittedSubjects = selectedSubjects.toList()
            lastCommittedStartDate = committedStartDate
            lastCommittedEndDate = committedEndDate
        }
    }

    private fun requestPage(
        pageNum: Int,
        mode: PracticeRecordRequestMode
    ) {
        // With a blank kidId no request is sent. Flags are cleared, and failure is shown only if
        // nothing is listed yet.
        if (kidId.isBlank()) {
            isInitialLoading = false
            isRefreshing = false
            isLoadingMore = false
            isInitialLoadFailed = displayGroups.isEmpty()
            return
        }

        pendingRequest = null
        currentRequestMode = mode

        when (mode) {
            PracticeRecordRequestMode.Initial -> {
                isInitialLoading = true
                isInitialLoadFailed = false
            }
            PracticeRecordRequestMode.Refresh, PracticeRecordRequestMode.Filter -> {
                isRefreshing = true
                isInitialLoadFailed = false
                if (mode == PracticeRecordRequestMode.Filter) {
                    scrollToTopVersion += 1
                }
            }
            PracticeRecordRequestMode.LoadMore -> {
                isLoadingMore = true
            }
        }

        // The first request gets id 1, and the seed then moves to 2.
        val requestId = requestSeed
        requestSeed += 1
        pendingRequest = PracticeRecordPendingRequest(
            requestId = requestId,
            queryVersion = queryVersion,
            pageNum = pageNum
        )

        val normalizedSubjects = PracticeRecordSubjectFilter.sanitize(selectedSubjects)
        // A specifiedDate overrides the range, so the range is sent empty.
        val requestStartDate = if (specifiedDate.isBlank()) committedStartDate else ""
        val requestEndDate = if (specifiedDate.isBlank()) committedEndDate else ""
        val body = PracticeRecordListRequestBody(
            kidId = kidId,
            specifiedDate = specifiedDate.trim(),
            planId = planId.trim(),
            startDate = requestStartDate,
            endDate = requestEndDate,
            subjects = normalizedSubjects,
            pageNum = pageNum,
            pageSize = sanitizedPageSize
        )
        // The typed fields and payloadJson carry the same values, so the receiver can use either.
        onRequest?.invoke(
            ShareUiPracticeRecordListRequest(
                type = ShareUiPracticeRecordListRequestType.SessionLog,
                requestId = requestId,
                queryVersion = queryVersion,
                kidId = kidId,
                specifiedDate = specifiedDate.trim(),
                planId = planId.trim(),
                startDate = requestStartDate,
                endDate = requestEndDate,
                pageNum = pageNum,
                pageSize = sanitizedPageSize,
                subjects = normalizedSubjects,
                payloadJson = requestJson.encodeToString(
                    PracticeRecordListRequestBody.serializer(),
                    body
                )
            )
        )
    }

    // Accepts an API envelope, a bare data object or a bare page result.
    private fun parsePageResult(jsonString: String): PracticeRecordListPageResult? {
        responseJson.runCatching {
            decodeFromString(
                PracticeRecordListApiEnvelope.serializer(),
                jsonString
            )
        }.getOrNull()?.let { envelope ->
            val isEnvelope = envelope.success != null || envelope.code != null || !envelope.msg.isNullOrBlank()
            if (isEnvelope) {
                if (envelope.success == false) {
                    return null
                }
                if (envelope.code != null && envelope.code != 200) {
                    return null
                }
                envelope.data?.pageResult?.let { return it }
            }
        }

        // Next tries a bare data object that holds the page result.
        responseJson.runCatching {
            decodeFromString(
                PracticeRecordListResponseData.serializer(),
                jsonString
            )
        }.getOrNull()?.pageResult?.let { return it }

        // Last tries a bare page result; null if this also fails to decode.
        return responseJson.runCatching {
            decodeFromString(
                PracticeRecordListPageResult.serializer(),
                jsonString
            )
        }.getOrNull()
    }

    /**
     * Anything after trimming that does not match the date shape becomes empty, which clears that
     * side of the range.
     */
    private fun normalizeDate(date: String): String {
        val value = date.trim()
        return if (isIsoDate(value)) value else ""
    }

    /**
     * Accepts the empty string. It checks only digits and dash positions, not whether month or day
     * are in range.
     */
    private fun isIsoDate(date: String): Boolean {
        return date.isEmpty() || (
            date.length == 10 &&
            date[4] == '-' &&
            date[7] == '-' &&
            listOf(
                date.substring(0, 4),
                date.substring(5, 7),
                date.substring(8, 10)
            ).all { part -> part.all { it.isDigit() } }
        )
    }

    /**
     * Only the first incoming group can join the last current group, and only when their labels
     * match. For example, a current list ending in label A with 3 records and an incoming list
     * starting with A with 2 records gives one A with 5.
     */
    private fun mergeDateGroups(
        current: List<PracticeRecordDateGroupUi>,
        incoming: List<PracticeRecordDateGroupUi>
    ): List<PracticeRecordDateGroupUi> {
        if (current.isEmpty()) {
            return incoming
        }
        if (incoming.isEmpty()) {
            return current
        }

        val merged = current.toMutableList()
        incoming.forEachIndexed { index, group ->
            if (index == 0 && merged.lastOrNull()?.dateLabel == group.dateLabel) {
                val lastGroup = merged.removeAt(merged.lastIndex)
                merged += lastGroup.copy(records = lastGroup.records + group.records)
            } else {
                merged += group
            }
        }
        return merged
    }

    /**
     * With a specifiedDate the committed range is forced empty, and the drafts are overwritten to
     * match what is committed.
     */
    private fun requestFilterWithCurrentDraftDates() {
        committedStartDate = if (specifiedDate.isBlank()) {
            normalizeDate(startDate)
        } else {
            ""
        }
        committedEndDate = if (specifiedDate.isBlank()) {
            normalizeDate(endDate)
        } else {
            ""
        }
        startDate = committedStartDate
        endDate = committedEndDate
        queryVersion += 1
        requestPage(pageNum = 1, mode = PracticeRecordRequestMode.Filter)
    }

    /**
     * The mode is read before finishRequestState clears it.
     */
    private fun handleRequestFailure() {
        val mode = currentRequestMode
        finishRequestState()
        // Only a failed filter rolls back subjects and dates to the last page-1 success.
        if (mode == PracticeRecordRequestMode.Filter) {
            selectedSubjects.clear()
            selectedSubjects.addAll(lastCommittedSubjects)
            committedStartDate = lastCommittedStartDate
            startDate = committedStartDate
            committedEndDate = lastCommittedEndDate
            endDate = committedEndDate
        }
        // A failed refresh or load-more keeps the list shown. A failed initial or filter load
        // reports failure only when the list is empty.
        if ((mode == PracticeRecordRequestMode.Initial || mode == PracticeRecordRequestMode.Filter) && displayGroups.isEmpty()) {
            isInitialLoadFailed = true
        }
    }

    /**
     * Also clears currentRequestMode, so a later failure without a new request skips the rollback.
     */
    private fun finishRequestState() {
        isInitialLoading = false
        isRefreshing = false
        isLoadingMore = false
        currentRequestMode = null
    }
}
