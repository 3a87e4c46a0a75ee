/*
 * Holds the Compose state for a mistake-notebook screen: a strip of month calendars, a selected
 * date, textbook and lesson dropdowns, and the mistake groups shown for that date. The controller
 * never fetches data itself. It sends ShareUiErrNotebookRequest values through onRequest, each
 * with a fresh id, and the host answers through submitRequestResult; answers whose id is no longer
 * pending are ignored. Data arrives in a chain: calendar dates for a month, then textbook options
 * for a date, then daily mistakes for the chosen textbook and lesson. Date, textbook and lesson
 * changes first take a snapshot of the current selection, so a failed request can roll the screen
 * back. User actions leave through onEvent.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import com.tortetra.zalretia.errnotebook.internal.createRefreshTimeoutScope
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * todayDate is parsed by parseErrNotebookTodayDate. Both callbacks are nullable; with a null
 * onRequest, ids are still recorded as pending but no request leaves the controller.
 */
class ShareUiErrNotebookController(
    val category: ShareUiErrNotebookCategory,
    todayDate: String,
    private val onRequest: ((ShareUiErrNotebookRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiErrNotebookEvent) -> Unit)? = null,
) {
    /**
     * Set only by the secondary constructor, so these stay null when the primary constructor is
     * used.
     */
    var fontFamily: ShareUiFontFamily? = null
        private set
    var hanZiFontFamily: ShareUiFontFamily? = null
        private set
    /**
     * Derived once from the ShareUi font families with resolveShareUiFontFamily, in the secondary
     * constructor.
     */
    internal var resolvedFontFamily: FontFamily? = null
        private set
    internal var resolvedHanZiFontFamily: FontFamily? = null
        private set
    /**
     * Drives the today and future flags on every calendar day and caps forward month navigation;
     * only updateTodayDate changes it after construction.
     */
    private var calendarToday: LocalDate = parseErrNotebookTodayDate(todayDate)

    /**
     * Label of the month containing calendarToday, built with monthLabelOf; used to find today's
     * month in the strip and to decide on auto-selection.
     */
    internal var todayMonthLabel by mutableStateOf(monthLabelOf(firstDayOfMonth(calendarToday)))
        private set

    /**
     * Set by startRefresh and cleared by finishRefresh, which also runs when the refresh timeout
     * fires or a selection change cancels pending requests.
     */
    var isRefreshing by mutableStateOf(false)
        private set

    /**
     * Set only when the calendar request for the month that is currently visible fails or cannot
     * be decoded; requestInitialData clears it.
     */
    var isLoadingDataFailed by mutableStateOf(false)
        private set

    /**
     * Set when a request owned by a pending selection change fails and the snapshot is restored;
     * cleared when a new change starts or a change completes.
     */
    var isSelectionRequestFailed by mutableStateOf(false)
        private set

    /**
     * Stays false until requestInitialData runs in init; while false, requestCalendarMonth sends
     * nothing.
     */
    var isCalendarReady by mutableStateOf(false)
        private set

    /**
     * Day strings come from LocalDate.toString in buildCalendarMonth; an empty string means no
     * date is selected and blocks daily and textbook requests.
     */
    var selectedDate by mutableStateOf("")
        private set

    /**
     * Position in calendarMonths of the month on screen; shifted when a month is prepended.
     */
    var visibleMonthIndex by mutableStateOf(0)
        private set

    /**
     * Compared against the month label of calendar answers to decide whether they end a refresh or
     * raise isLoadingDataFailed.
     */
    var currentMonthLabel by mutableStateOf(todayMonthLabel)
        private set

    /**
     * Option keys are 1-based positions in the source list, matching the keys of
     * textbookSelectorMap and lessonDistributionMap.
     */
    internal val textbookOptions = mutableStateListOf<ShareUiErrNotebookDropdownOption>()
    internal val lessonOptions = mutableStateListOf<ShareUiErrNotebookDropdownOption>()
    /**
     * Kept in chronological order, oldest month first.
     */
    internal val calendarMonths = mutableStateListOf<ShareUiErrNotebookCalendarMonthUi>()
    internal val displayGroups = mutableStateListOf<ShareUiErrNotebookDisplayGroup>()
    /**
     * Keyed by month label. A key that is present marks its month as loaded, so
     * requestCalendarMonth skips it unless forced.
     */
    internal val monthMistakeDates = mutableStateMapOf<String, Set<String>>()

    /**
     * Decoding ignores unknown keys. Encoding for rawJson and itemJson uses the separate
     * encoderJson, which omits default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }
    private val encoderJson = Json { encodeDefaults = false }
    /**
     * Textbook per 1-based position in the ordered response list; cleared whenever the textbook
     * options are rebuilt or a new date is selected.
     */
    private val textbookSelectorMap = mutableMapOf<Int, ErrNoteBookSelectorTextbook>()
    /**
     * Lesson data per 1-based lesson key for the selected textbook; a missing selectedLessonKey
     * here blocks daily requests, refresh and lesson selection.
     */
    private val lessonDistributionMap = mutableMapOf<Int, ErrNoteBookLessonDistribution>()

    /**
     * Zero means no textbook is selected; real keys start at 1.
     */
    private var selectedTextbookKey by mutableStateOf(0)

    private var selectedLessonKey by mutableStateOf(0)

    /**
     * Fallback textbook id for daily requests and PracticeAgain events when the lesson entry
     * carries none.
     */
    private var currentTextbookId by mutableStateOf("")
    /**
     * Post-incremented in nextRequest, so ids run 1, 2, 3 and so on across all request types, and
     * one id can match at most one pending slot.
     */
    private var requestSeed by mutableLongStateOf(1L)
    /**
     * Only the latest textbook and daily request is accepted. Issuing a new one overwrites the id,
     * so answers to older ones fail the id check.
     */
    private var pendingTextbookRequestId: Long? = null
    private var pendingDailyRequestId: Long? = null
    /**
     * Month label to request id; several months can be in flight at once, but only one request per
     * month.
     */
    private val pendingCalendarRequestIds = mutableMapOf<String, Long>()
    /**
     * At most one selection change is open at a time; it holds the rollback snapshot and the ids
     * it still waits for.
     */
    private var pendingSelectionChange: ErrNotebookPendingSelectionChange? = null
    private var refreshTimeoutHandle: RefreshTimeoutHandle? = null

    /**
     * Replaceable for tests. The default schedules a coroutine in a fresh scope from
     * createRefreshTimeoutScope that waits timeoutMillis, then calls onTimeout; the returned
     * handle cancels that job.
     */
    internal var refreshTimeoutScheduler: RefreshTimeoutScheduler = RefreshTimeoutScheduler { timeoutMillis, onTimeout ->
        val scope = createRefreshTimeoutScope()
        val job = scope.launch {
            delay(timeoutMillis)
            onTimeout()
        }
        RefreshTimeoutHandle { job.cancel() }
    }

    /**
     * Primary initialisation runs before the body of the secondary constructor, so the calendar is
     * built and the first CalendarDates request reaches onRequest before fontFamily and
     * hanZiFontFamily are assigned. The month strip starts as the previous month plus today's
     * month, showing index 1. When today's month is already MinCalendarMonth, it holds only that
     * month at index 0.
     */
    init {
        val today = firstDayOfMonth(calendarToday)
        val lastMonth = if (today > MinCalendarMonth) previousMonth(today) else today
        calendarMonths += buildCalendarMonth(lastMonth)
        if (lastMonth != today) {
            calendarMonths += buildCalendarMonth(today)
            visibleMonthIndex = 1
        } else {
            visibleMonthIndex = 0
        }
        // getOrNull guards the index; both branches above leave it in range, so the fallback label
        // is not reached there.
        currentMonthLabel = calendarMonths.getOrNull(visibleMonthIndex)?.monthLabel ?: monthLabelOf(today)
        // requestInitialData is also what sets isCalendarReady, so no calendar request can be sent
        // before this call.
        requestInitialData()
    }

    /**
     * Delegates to the primary constructor first, so the font fields are assigned only after init
     * has already run.
     */
    constructor(
        category: ShareUiErrNotebookCategory,
        todayDate: String,
        fontFamily: ShareUiFontFamily?,
        hanZiFontFamily: ShareUiFontFamily? = null,
        onRequest: ((ShareUiErrNotebookRequest) -> Unit)? = null,
        onEvent: ((ShareUiErrNotebookEvent) -> Unit)? = null,
    ) : this(category, todayDate, onRequest, onEvent) {
        this.fontFamily = fontFamily
        this.hanZiFontFamily = hanZiFontFamily
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily)
        resolvedHanZiFontFamily = resolveShareUiFontFamily(hanZiFontFamily)
    }

    /**
     * Single entry point for host answers. Each branch first matches requestId against the pending
     * id for its type and returns silently on a mismatch. A body is accepted either as an envelope
     * with success, code, msg and data fields, or as the bare payload.
     */
    fun submitRequestResult(
        type: ShareUiErrNotebookRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        when (type) {
            ShareUiErrNotebookRequestType.TextbookOptions -> {
                // Stale or unknown ids end here, including answers to requests cancelled by a
                // newer selection.
                if (pendingTextbookRequestId != requestId) return

                // Cleared before decoding, so a second answer with the same id is ignored.
                pendingTextbookRequestId = null
                if (!success) {
                    restoreSelectionChangeIfNeeded(requestId)
                    return
                }
                // An envelope without any field is treated as a bare payload
                val envelope = runCatching {
                    json.decodeFromString(
                        ErrNoteBookApiResponse.serializer(ListSerializer(ErrNoteBookSelectorTextbook.serializer())),
                        jsonString,
                    )
                }.getOrNull()?.takeUnless {
                    it.data == null && it.success == null && it.code == null && it.msg.isNullOrBlank()
                }
                // Envelope data counts only when success is not false and code is null or 200. For
                // example, code 500 gives null here, and the same string is then decoded as a bare
                // list, which fails for a JSON object and rolls the selection back.
                val envelopeData = envelope
                    ?.takeIf { it.success != false && (it.code == null || it.code == 200) }
                    ?.data
                val textbooks = envelopeData ?: runCatching {
                    json.decodeFromString(ListSerializer(ErrNoteBookSelectorTextbook.serializer()), jsonString)
                }.getOrNull() ?: run {
                    restoreSelectionChangeIfNeeded(requestId)
                    return
                }
                // For English, curriculum textbooks come first; filter keeps the relative order
                // inside each part.
                val orderedTextbooks = if (category == ShareUiErrNotebookCategory.English) {
                    textbooks.filter { it.isCurriculumTextbook() } + textbooks.filterNot { it.isCurriculumTextbook() }
                } else {
                    textbooks
                }

                // Keys come from the position before blank labels are dropped, so they can have
                // gaps: if the second textbook has a blank label, the options get keys 1 and 3.
                textbookSelectorMap.clear()
                val options = orderedTextbooks.mapIndexedNotNull { index, textbook ->
                    val key = index + 1
                    val label = if (category == ShareUiErrNotebookCategory.English && !textbook.isCurriculumTextbook()) {
                        normalizeEnglishTextbookName(textbook.textbookName.orEmpty().ifBlank { textbook.label })
                    } else {
                        textbook.label
                    }
                    val textbookId = textbook.textbookId
                    if (label.isBlank()) {
                        null
                    } else {
                        textbookSelectorMap[key] = textbook
                        ShareUiErrNotebookDropdownOption(key = key, label = label, textbookId = textbookId)
                    }
                }.distinctBy { it.textbookId.ifBlank { it.label } }
                textbookOptions.clear()
                textbookOptions += options

                // The first option is selected and its daily data requested at once. The daily id
                // joins the pending change before the textbook id is removed below, so the change
                // stays open until the daily answer arrives.
                val firstOption = options.firstOrNull()
                if (firstOption != null) {
                    applyTextbookSelection(firstOption)
                    requestDailyData(selectedDate)
                }
                // Closes the selection change only if this was its last outstanding request.
                completeSelectionChangeIfNeeded(requestId)
            }

            ShareUiErrNotebookRequestType.CalendarDates -> {
                // Calendar ids are looked up by value because the map is keyed by month label.
                val request = pendingCalendarRequestIds.entries.find { it.value == requestId } ?: return
                pendingCalendarRequestIds.remove(request.key)
                if (!success) {
                    // A failure that belongs to a pending selection change rolls that change back
                    // and skips the month error flag.
                    if (restoreSelectionChangeIfNeeded(requestId)) {
                        finishRefreshIfCurrentMonth(request.key)
                        return
                    }
                    finishRefreshIfCurrentMonth(request.key)
                    // Failures for months that are not visible are dropped without a flag. They
                    // leave no monthMistakeDates entry, so the month is requested again the next
                    // time it becomes visible.
                    if (request.key == currentMonthLabel) {
                        isLoadingDataFailed = true
                    }
                    return
                }
                val envelope = runCatching {
                    json.decodeFromString(ErrNoteBookApiResponse.serializer(ErrNoteBookCalendarResData.serializer()), jsonString)
                }.getOrNull()?.takeUnless {
                    it.data == null && it.success == null && it.code == null && it.msg.isNullOrBlank()
                }
                val envelopeData = envelope
                    ?.takeIf { it.success != false && (it.code == null || it.code == 200) }
                    ?.data
                val data = envelopeData ?: runCatching {
                    json.decodeFromString(ErrNoteBookCalendarResData.serializer(), jsonString)
                }.getOrNull() ?: run {
                    if (restoreSelectionChangeIfNeeded(requestId)) {
                        finishRefreshIfCurrentMonth(request.key)
                        return
                    }
                    finishRefreshIfCurrentMonth(request.key)
                    if (request.key == currentMonthLabel) {
                        isLoadingDataFailed = true
                    }
                    return
                }
                // A missing date list still stores an empty set, which marks the month as loaded.
                val currentMonthDates = data.mistakeDates.orEmpty().toSet()
                monthMistakeDates[request.key] = currentMonthDates
                // Every month is rebuilt, because leading and trailing days of neighbouring grids
                // read their flags from the month sets too.
                rebuildCalendarMonths()
                // May call selectDate, which opens a selection change and sends a textbook
                // request, before the refresh state is settled below.
                tryAutoSelectToday(request.key, currentMonthDates)
                completeSelectionChangeIfNeeded(requestId)
                finishRefreshIfCurrentMonth(request.key)
            }

            ShareUiErrNotebookRequestType.DailyMistakes -> {
                if (pendingDailyRequestId != requestId) return
                pendingDailyRequestId = null
                // Runs before the success check, so any answer to the latest daily request ends
                // the refresh indicator, even a failed one.
                finishRefresh()
                if (!success) {
                    restoreSelectionChangeIfNeeded(requestId)
                    return
                }
                val envelope = runCatching {
                    json.decodeFromString(ErrNoteBookApiResponse.serializer(ErrNoteBookTodayResData.serializer()), jsonString)
                }.getOrNull()?.takeUnless {
                    it.data == null && it.success == null && it.code == null && it.msg.isNullOrBlank()
                }
                val envelopeData = envelope
                    ?.takeIf { it.success != false && (it.code == null || it.code == 200) }
                    ?.data
                val data = envelopeData ?: runCatching {
                    json.decodeFromString(ErrNoteBookTodayResData.serializer(), jsonString)
                }.getOrNull() ?: run {
                    restoreSelectionChangeIfNeeded(requestId)
                    return
                }

                // Old groups are cleared only once the body has decoded; on failure, the rollback
                // above restores the snapshot groups instead.
                displayGroups.clear()
                // Keep only groups with at least one item that is not an empty section
                displayGroups += data.knowledgeGroupList.orEmpty().flatMap { it.mapKnowledgeGroup() }.filter { group ->
                    group.items.any { item ->
                        when (item) {
                            is MathSectionDisplayItem -> item.rows.isNotEmpty()
                            is ChinesePinyinSectionDisplayItem -> item.rows.isNotEmpty()
                            is EnglishGrammarSectionDisplayItem -> item.rows.isNotEmpty()
                            else -> true
                        }
                    }
                }
                // Completing the change here also clears isSelectionRequestFailed.
                completeSelectionChangeIfNeeded(requestId)
            }

            // No request of this type is ever created; nextRequest throws for it.
            ShareUiErrNotebookRequestType.LessonDistribution -> Unit
        }
    }

    /**
     * Selecting the date already selected does nothing.
     */
    fun selectDate(date: String) {
        if (selectedDate == date) return
        // When a change is already pending, its snapshot is reused, so a failure rolls back to the
        // state before the first of several quick changes and not to a half-cleared one.
        val snapshot = pendingSelectionChange?.snapshot ?: captureSelectionSnapshot()
        cancelPendingSelectionChangeRequests()
        // Textbooks, lessons and groups are cleared before the request so the dropdowns do not
        // show data from the previous date.
        selectedDate = date
        selectedTextbookKey = 0
        currentTextbookId = ""
        textbookOptions.clear()
        textbookSelectorMap.clear()
        selectedLessonKey = 0
        lessonOptions.clear()
        lessonDistributionMap.clear()
        displayGroups.clear()
        isSelectionRequestFailed = false
        requestSelectionChange(snapshot = snapshot) {
            // A blank date sends no request, so the change completes at once in
            // requestSelectionChange and the screen is simply cleared.
            if (date.isNotBlank()) {
                requestTextbookOptions(date)
            }
        }
    }

    /**
     * Ignored for an unknown key, the key already selected, or when no date is selected.
     */
    fun onTextbookSelected(key: Int) {
        val option = textbookOptions.firstOrNull { it.key == key } ?: return
        if (selectedTextbookKey == key || selectedDate.isBlank()) return
        val snapshot = pendingSelectionChange?.snapshot ?: captureSelectionSnapshot()
        cancelPendingSelectionChangeRequests()
        // Rebuilds the lesson options and selects the first lesson, which the daily request below
        // uses.
        applyTextbookSelection(option)
        isSelectionRequestFailed = false
        requestSelectionChange(snapshot = snapshot) {
            requestDailyData(selectedDate)
        }
    }

    /**
     * The key must exist in lessonDistributionMap, which also rejects zero.
     */
    fun onLessonSelected(key: Int) {
        if (selectedLessonKey == key || !lessonDistributionMap.containsKey(key)) return
        val snapshot = pendingSelectionChange?.snapshot ?: captureSelectionSnapshot()
        cancelPendingSelectionChangeRequests()
        selectedLessonKey = key
        displayGroups.clear()
        isSelectionRequestFailed = false
        requestSelectionChange(snapshot = snapshot) {
            if (selectedDate.isNotBlank()) requestDailyData(selectedDate)
        }
    }

    /**
     * Reaching index 0 prepends the month before it, down to MinCalendarMonth. Reaching the last
     * index appends the month after it, up to today's month. The index is then looked up again by
     * label because a prepend shifts every position by one.
     */
    fun updateVisibleMonth(index: Int) {
        if (index !in calendarMonths.indices) return
        visibleMonthIndex = index
        val current = calendarMonths[index]
        currentMonthLabel = current.monthLabel

        if (index == 0) {
            val firstMonth = parseMonthLabel(calendarMonths.first().monthLabel)
            if (firstMonth > MinCalendarMonth) {
                val prependedMonth = previousMonth(firstMonth)
                val prependedLabel = monthLabelOf(prependedMonth)
                if (calendarMonths.none { it.monthLabel == prependedLabel }) {
                    calendarMonths.add(0, buildCalendarMonth(prependedMonth))
                    // The prepend moved the visible month one position to the right.
                    visibleMonthIndex += 1
                }
            }
        }

        if (index == calendarMonths.lastIndex) {
            val lastMonth = parseMonthLabel(calendarMonths.last().monthLabel)
            if (lastMonth < firstDayOfMonth(calendarToday)) {
                val appendedMonth = nextMonth(lastMonth)
                val appendedLabel = monthLabelOf(appendedMonth)
                if (calendarMonths.none { it.monthLabel == appendedLabel }) {
                    calendarMonths.add(buildCalendarMonth(appendedMonth))
                }
            }
        }
        val currentMonthIndex = calendarMonths.indexOfFirst { it.monthLabel == current.monthLabel }
        if (currentMonthIndex >= 0) visibleMonthIndex = currentMonthIndex
        // Uses the month captured before the strip changed; the request is skipped when that month
        // is already loaded or pending. Prepended or appended neighbours are fetched only when
        // they become visible.
        requestCalendarMonth(current)
    }

    /**
     * Does nothing when today's month is not in the strip; unlike updateVisibleMonth, it never
     * prepends or appends.
     */
    fun goToToday() {
        val index = calendarMonths.indexOfFirst { it.monthLabel == todayMonthLabel }
        if (index >= 0) {
            visibleMonthIndex = index
            currentMonthLabel = todayMonthLabel
            requestCalendarMonth(calendarMonths[index])
        }
    }

    fun onPracticeDetailClick() {
        // Sent even when no date is selected, with an empty date.
        onEvent?.invoke(ShareUiErrNotebookEvent(ShareUiErrNotebookEventType.PracticeDetail, date = selectedDate))
    }

    /**
     * Requires a selected date with at least one displayed group.
     */
    fun onPracticeAgainClick() {
        if (!hasSelectedDateMistakes) return
        // Without a lesson entry, the event falls back to currentTextbookId and zero ids, and
        // itemJson is empty.
        val distribution = lessonDistributionMap[selectedLessonKey]
        onEvent?.invoke(
            ShareUiErrNotebookEvent(
                type = ShareUiErrNotebookEventType.PracticeAgain,
                date = selectedDate,
                category = category,
                textbookId = distribution?.textbookId ?: currentTextbookId,
                textbookName = distribution?.textbookName.orEmpty(),
                lessonId = distribution?.lessonId ?: 0,
                unitId = distribution?.unitId ?: 0,
                courseName = lessonOptions.firstOrNull { it.key == selectedLessonKey }?.label.orEmpty(),
                itemJson = distribution?.let { encoderJson.encodeToString(ErrNoteBookLessonDistribution.serializer(), it) }.orEmpty(),
            ),
        )
    }

    /**
     * Back and bottom-action events carry only their type.
     */
    fun onBackClick() {
        onEvent?.invoke(ShareUiErrNotebookEvent(ShareUiErrNotebookEventType.Back))
    }

    fun onBottomActionClick() {
        onEvent?.invoke(ShareUiErrNotebookEvent(ShareUiErrNotebookEventType.BottomAction))
    }

    /**
     * The poetry, radical and stroke events pass the item's own rawJson on to the host.
     */
    internal fun emitPoetryEvent(item: ChineseSimpleDisplayItem) {
        onEvent?.invoke(
            ShareUiErrNotebookEvent(
                type = ShareUiErrNotebookEventType.ViewPoetry,
                title = item.title,
                content = item.subtitle,
                itemJson = item.rawJson,
            ),
        )
    }

    internal fun emitRadicalEvent(item: ChineseRadicalDisplayItem) {
        onEvent?.invoke(
            ShareUiErrNotebookEvent(
                type = ShareUiErrNotebookEventType.ViewRadical,
                title = item.title,
                content = item.subtitle,
                itemJson = item.rawJson,
            ),
        )
    }

    internal fun emitStrokeEvent(item: ChineseSimpleDisplayItem) {
        onEvent?.invoke(
            ShareUiErrNotebookEvent(
                type = ShareUiErrNotebookEventType.ViewStroke,
                title = item.title,
                content = item.subtitle,
                itemJson = item.rawJson,
            ),
        )
    }

    /**
     * Public full reset. Loaded months are forgotten as well, so every month is fetched again when
     * it becomes visible.
     */
    fun requestInitialData() {
        // Runs first so answers to in-flight textbook or daily requests fail the id check and any
        // refresh indicator ends.
        cancelPendingSelectionChangeRequests()
        // Forgetting calendar ids also drops answers to older month requests.
        pendingCalendarRequestIds.clear()
        isLoadingDataFailed = false
        isSelectionRequestFailed = false
        selectedDate = ""
        selectedTextbookKey = 0
        currentTextbookId = ""
        textbookOptions.clear()
        textbookSelectorMap.clear()
        selectedLessonKey = 0
        lessonOptions.clear()
        lessonDistributionMap.clear()
        displayGroups.clear()
        monthMistakeDates.clear()
        // Clears every mistake flag from the grids now that the month sets are empty.
        rebuildCalendarMonths()
        isCalendarReady = true
        // forceRefresh sends a request for the visible month even though its label may be pending
        // or loaded.
        requestCurrentCalendarMonth(forceRefresh = true)
    }

    /**
     * Refreshes only with a selected date, no open selection change, and an existing lesson entry;
     * otherwise it only ends any refresh state.
     */
    fun refresh() {
        if (selectedDate.isBlank() || pendingSelectionChange != null || !lessonDistributionMap.containsKey(selectedLessonKey)) {
            finishRefresh()
            return
        }
        startRefresh()
        // Because no change is pending here, this daily request belongs to no change: a failure
        // ends the refresh without a rollback and keeps the current groups.
        requestDailyData(selectedDate)
    }

    /**
     * Read-only accessors for the private keys, for UI code in the same module.
     */
    internal fun selectedTextbookKey(): Int = selectedTextbookKey

    internal fun selectedLessonKey(): Int = selectedLessonKey

    /**
     * An option whose key is missing from textbookSelectorMap leaves the selection unchanged.
     */
    private fun applyTextbookSelection(option: ShareUiErrNotebookDropdownOption) {
        val textbook = textbookSelectorMap[option.key] ?: return
        selectedTextbookKey = option.key
        currentTextbookId = textbook.textbookId
        lessonOptions.clear()
        lessonDistributionMap.clear()
        displayGroups.clear()
        // Math always gets exactly one lesson: the one whose trimmed course name equals the
        // literal below, or a synthetic one with zero ids and that name.
        val lessons = if (category == ShareUiErrNotebookCategory.Math) {
            val allLesson = textbook.lessonList.firstOrNull { it.courseName.trim() == "全部" }
            listOf(allLesson ?: ErrNoteBookSelectorLesson(unitId = 0, lessonId = 0, courseName = "全部"))
        } else {
            textbook.lessonList
        }
        lessons.forEachIndexed { index, lesson ->
            val key = index + 1
            // The textbook name falls back to the option label when the response has none.
            lessonDistributionMap[key] = ErrNoteBookLessonDistribution(
                textbookId = textbook.textbookId,
                textbookName = textbook.textbookName.orEmpty().ifBlank { option.label },
                unitId = lesson.unitId,
                lessonId = lesson.lessonId,
                courseName = lesson.courseName,
            )
            lessonOptions += ShareUiErrNotebookDropdownOption(key = key, label = lesson.courseName)
        }
        // Zero when the textbook has no lessons, which then blocks daily requests.
        selectedLessonKey = lessonOptions.firstOrNull()?.key ?: 0
    }

    /**
     * The grid runs from the Monday on or before the 1st until the end of the week that holds the
     * last day.
     */
    private fun buildCalendarMonth(monthDate: LocalDate): ShareUiErrNotebookCalendarMonthUi {
        val firstDay = LocalDate(monthDate.year, monthDate.monthNumber, 1)
        // Zero for Monday through six for Sunday. For a 30-day month starting on a Sunday:
        // leadingDays is 6, the cell count is (6 + 30 + 6) / 7 * 7 = 42, six rows. A 28-day month
        // starting on a Monday gives (0 + 28 + 6) / 7 * 7 = 28.
        val leadingDays = weekdayIndex(firstDay)
        val gridStart = shiftDate(firstDay, -leadingDays)
        // Whole weeks, starting on Monday
        val cellCount = (leadingDays + daysBetween(firstDay, nextMonth(firstDay)) + 6) / 7 * 7
        // Days from the neighbouring months are checked against this month's set, not their own.
        val mistakeDates = monthMistakeDates[monthLabelOf(firstDay)] ?: emptySet()
        val days = buildList {
            for (offset in 0 until cellCount) {
                val day = shiftDate(gridStart, offset)
                // The fields are day of month, ISO date string, in-month flag, today flag, future
                // flag and mistake flag.
                add(
                    ShareUiErrNotebookCalendarDayUi(
                        day.dayOfMonth,
                        day.toString(),
                        day.monthNumber == firstDay.monthNumber && day.year == firstDay.year,
                        day == calendarToday,
                        day > calendarToday,
                        mistakeDates.contains(day.toString()),
                    ),
                )
            }
        }
        return ShareUiErrNotebookCalendarMonthUi(monthDate.year, monthDate.monthNumber, monthLabelOf(monthDate), days)
    }

    /**
     * Drops the pending textbook and daily ids whether or not they belong to the change, without
     * restoring the snapshot. Pending calendar ids are left alone.
     */
    private fun cancelPendingSelectionChangeRequests() {
        pendingSelectionChange?.let { cancelPendingSelectionChangeRequests(it) }
        pendingSelectionChange = null
        pendingTextbookRequestId = null
        pendingDailyRequestId = null
        finishRefresh()
    }

    /**
     * Clears only ids that belong to the given change, so a newer request outside that change
     * stays pending.
     */
    private fun cancelPendingSelectionChangeRequests(transition: ErrNotebookPendingSelectionChange) {
        if (transition.requestIds.contains(pendingTextbookRequestId)) {
            pendingTextbookRequestId = null
        }
        if (transition.requestIds.contains(pendingDailyRequestId)) {
            pendingDailyRequestId = null
        }
    }

    /**
     * Copies the lists and maps, so the clears that follow a selection change do not alter the
     * snapshot.
     */
    private fun captureSelectionSnapshot(): ErrNotebookSelectionSnapshot {
        return ErrNotebookSelectionSnapshot(
            selectedTextbookKey,
            currentTextbookId,
            selectedLessonKey,
            selectedDate,
            displayGroups.toList(),
            textbookOptions.toList(),
            LinkedHashMap(textbookSelectorMap),
            lessonOptions.toList(),
            LinkedHashMap(lessonDistributionMap),
        )
    }

    /**
     * The identity check stops an older change from closing a newer one. The dispatch flag stops a
     * synchronous answer inside onRequest from closing the change before all its ids are added.
     */
    private fun completeSelectionChangeIfIdle(transition: ErrNotebookPendingSelectionChange) {
        if (pendingSelectionChange === transition && !transition.isDispatchingRequests && transition.requestIds.isEmpty()) {
            pendingSelectionChange = null
            isSelectionRequestFailed = false
        }
    }

    private fun completeSelectionChangeIfNeeded(requestId: Long) {
        val change = pendingSelectionChange ?: return
        // An id that is not part of the change leaves it open.
        if (!change.requestIds.remove(requestId)) return
        completeSelectionChangeIfIdle(change)
    }

    /**
     * The change is installed before the request runs, so the request helpers add their ids to it.
     */
    private fun requestSelectionChange(snapshot: ErrNotebookSelectionSnapshot, request: () -> Unit) {
        val change = ErrNotebookPendingSelectionChange(snapshot, mutableSetOf())
        pendingSelectionChange = change
        try {
            request()
        } finally {
            change.isDispatchingRequests = false
            completeSelectionChangeIfIdle(change)
        }
    }

    /**
     * Returns true when the failed id belonged to the pending change and the rollback was done;
     * callers then skip their own failure handling.
     */
    private fun restoreSelectionChangeIfNeeded(requestId: Long): Boolean {
        val change = pendingSelectionChange ?: return false
        if (!change.requestIds.contains(requestId)) return false
        cancelPendingSelectionChangeRequests(change)
        restoreSelectionSnapshot(change.snapshot)
        pendingSelectionChange = null
        isSelectionRequestFailed = true
        return true
    }

    /**
     * Calendar state and month data are not part of the snapshot and stay as they are.
     */
    private fun restoreSelectionSnapshot(snapshot: ErrNotebookSelectionSnapshot) {
        selectedTextbookKey = snapshot.selectedTextbookKey
        currentTextbookId = snapshot.currentTextbookId
        selectedLessonKey = snapshot.selectedLessonKey
        selectedDate = snapshot.selectedDate
        displayGroups.clear()
        displayGroups.addAll(snapshot.displayGroups)
        textbookOptions.clear()
        textbookOptions.addAll(snapshot.textbookOptions)
        textbookSelectorMap.clear()
        textbookSelectorMap.putAll(snapshot.textbookSelectorMap)
        lessonOptions.clear()
        lessonOptions.addAll(snapshot.lessonOptions)
        lessonDistributionMap.clear()
        lessonDistributionMap.putAll(snapshot.lessonDistributionMap)
    }

    private fun requestTextbookOptions(date: String) {
        val request = nextRequest(ShareUiErrNotebookRequestType.TextbookOptions, date = date)
        pendingTextbookRequestId = request.requestId
        // The id is recorded only when a selection change is open.
        pendingSelectionChange?.requestIds?.add(request.requestId)
        onRequest?.invoke(request)
    }

    /**
     * Returns null and sends nothing when the selected lesson has no entry.
     */
    private fun requestDailyData(date: String): Long? {
        val distribution = lessonDistributionMap[selectedLessonKey] ?: return null
        val request = nextRequest(
            ShareUiErrNotebookRequestType.DailyMistakes,
            date = date,
            textbookId = distribution.textbookId ?: currentTextbookId,
            lessonId = if (category != ShareUiErrNotebookCategory.English) distribution.lessonId ?: 0 else 0,
            unitId = distribution.unitId ?: 0,
        )
        pendingDailyRequestId = request.requestId
        pendingSelectionChange?.requestIds?.add(request.requestId)
        onRequest?.invoke(request)
        return request.requestId
    }

    /**
     * Returns null when the calendar is not ready, or when the month is pending or loaded and
     * forceRefresh is false.
     */
    private fun requestCalendarMonth(month: ShareUiErrNotebookCalendarMonthUi, forceRefresh: Boolean = false): Long? {
        if (!isCalendarReady) return null
        if (!forceRefresh &&
            (pendingCalendarRequestIds.containsKey(month.monthLabel) || monthMistakeDates.containsKey(month.monthLabel))
        ) {
            return null
        }
        val request = nextRequest(ShareUiErrNotebookRequestType.CalendarDates, year = month.year, month = month.month)
        // A forced request overwrites an earlier pending id for the same month, so the earlier
        // answer is dropped.
        pendingCalendarRequestIds[month.monthLabel] = request.requestId
        onRequest?.invoke(request)
        return request.requestId
    }

    /**
     * Also syncs currentMonthLabel with the visible index before requesting.
     */
    private fun requestCurrentCalendarMonth(forceRefresh: Boolean): Long? {
        if (visibleMonthIndex >= 0 && visibleMonthIndex < calendarMonths.size) {
            currentMonthLabel = calendarMonths[visibleMonthIndex].monthLabel
            return requestCalendarMonth(calendarMonths[visibleMonthIndex], forceRefresh)
        }
        return null
    }

    /**
     * The previous timeout is cancelled first, so only one is live; the new one calls
     * finishRefresh after RefreshTimeoutMillis.
     */
    private fun startRefresh() {
        isRefreshing = true
        refreshTimeoutHandle?.cancel()
        refreshTimeoutHandle = refreshTimeoutScheduler.schedule(RefreshTimeoutMillis) { finishRefresh() }
    }

    private fun finishRefresh() {
        refreshTimeoutHandle?.cancel()
        refreshTimeoutHandle = null
        isRefreshing = false
    }

    /**
     * Calendar answers for months that are not visible leave the refresh state untouched.
     */
    private fun finishRefreshIfCurrentMonth(monthLabel: String) {
        if (monthLabel == currentMonthLabel) {
            finishRefresh()
        }
    }

    /**
     * Only when no date has been chosen yet and the answer is for today's month. The ISO string of
     * calendarToday matches the date strings used in the sets.
     */
    private fun tryAutoSelectToday(monthLabel: String, mistakeDates: Set<String>) {
        if (selectedDate.isBlank() && monthLabel == todayMonthLabel) {
            val today = calendarToday.toString()
            if (today in mistakeDates) {
                selectDate(today)
            }
        }
    }

    /**
     * Keeps the same months in the same order, rebuilding each one from its label.
     */
    private fun rebuildCalendarMonths() {
        val rebuilt = calendarMonths.map { item ->
            buildCalendarMonth(parseMonthLabel(item.monthLabel))
        }
        calendarMonths.clear()
        calendarMonths += rebuilt
    }

    /**
     * A day equal to the current one does nothing.
     */
    fun updateTodayDate(todayDate: String) {
        val newToday = parseErrNotebookTodayDate(todayDate)
        if (newToday == calendarToday) return

        val visibleMonthLabel = currentMonthLabel
        calendarToday = newToday
        todayMonthLabel = monthLabelOf(firstDayOfMonth(newToday))

        val currentMonth = firstDayOfMonth(calendarToday)
        val previousMonth = if (currentMonth > MinCalendarMonth) previousMonth(currentMonth) else currentMonth
        // The new strip is the union of the old months with the new today's month and the month
        // before it, deduplicated by label and sorted by date. For old months A and B, with the
        // new today in C just after B, the labels A, B, B, C become A, B, C.
        val monthLabels = (calendarMonths.map { it.monthLabel } + monthLabelOf(previousMonth) + monthLabelOf(currentMonth))
            .distinct()
            .sortedBy(::parseMonthLabel)

        calendarMonths.clear()
        calendarMonths += monthLabels.map { label -> buildCalendarMonth(parseMonthLabel(label)) }
        // The month that was visible keeps its place if it is still present; otherwise today's
        // month is shown, or index 0.
        visibleMonthIndex = calendarMonths.indexOfFirst { it.monthLabel == visibleMonthLabel }
            .takeIf { it >= 0 }
            ?: calendarMonths.indexOfFirst { it.monthLabel == todayMonthLabel }
                .coerceAtLeast(0)
        currentMonthLabel = calendarMonths.getOrNull(visibleMonthIndex)?.monthLabel ?: todayMonthLabel

        if (isCalendarReady) {
            // The forced request refreshes mistake data for today's month.
            calendarMonths.firstOrNull { it.monthLabel == todayMonthLabel }
                ?.let { requestCalendarMonth(it, forceRefresh = true) }
        }
    }

    /**
     * Each call takes a fresh id. Only the fields that belong to the type are set; the rest keep
     * their defaults.
     */
    private fun nextRequest(
        type: ShareUiErrNotebookRequestType,
        date: String = "",
        year: Int = 0,
        month: Int = 0,
        textbookId: String = "",
        lessonId: Int = 0,
        unitId: Int = 0,
    ): ShareUiErrNotebookRequest {
        val request = ShareUiErrNotebookRequest(
            type = type,
            requestId = requestSeed++,
            category = category,
        )
        return when (type) {
            ShareUiErrNotebookRequestType.TextbookOptions -> request.copy(date = date)
            ShareUiErrNotebookRequestType.CalendarDates -> request.copy(year = year, month = month, textbookId = "")
            ShareUiErrNotebookRequestType.DailyMistakes -> request.copy(
                date = date,
                textbookId = textbookId,
                lessonId = lessonId,
                unitId = unitId,
            )
            // Calling this with LessonDistribution throws an IllegalStateException.
            ShareUiErrNotebookRequestType.LessonDistribution ->
                error("Notebook courses come from the selector response")
        }
    }

    /**
     * Expects the year before the literal year marker and the month before the trailing month
     * marker. A part that does not parse falls back to today's year or month. A month outside 1 to
     * 12 makes the LocalDate constructor throw.
     */
    private fun parseMonthLabel(label: String): LocalDate {
        val raw = label.removeSuffix("月")
        val year = raw.substringBefore("年").toIntOrNull() ?: calendarToday.year
        val month = raw.substringAfter("年").toIntOrNull() ?: calendarToday.monthNumber
        return LocalDate(year, month, 1)
    }

    /**
     * Counts one day at a time. endExclusive must not be before startInclusive, or the loop never
     * reaches it; from a 1st to the next month's 1st it gives 28 to 31.
     */
    private fun daysBetween(startInclusive: LocalDate, endExclusive: LocalDate): Int {
        var current = startInclusive
        var result = 0
        while (current != endExclusive) {
            current = current.plus(DatePeriod(days = 1))
            result += 1
        }
        return result
    }

    private fun shiftDate(date: LocalDate, days: Int): LocalDate = date.plus(DatePeriod(days = days))

    // Monday-based index of the weekday
    private fun weekdayIndex(date: LocalDate): Int = when (date.dayOfWeek.name) {
        "MONDAY" -> 0
        "TUESDAY" -> 1
        "WEDNESDAY" -> 2
        "THURSDAY" -> 3
        "FRIDAY" -> 4
        "SATURDAY" -> 5
        "SUNDAY" -> 6
        else -> 0
    }

    /**
     * Maps one response group to zero or more display groups according to category and group code.
     */
    private fun ErrNoteBookKnowledgeGroup.mapKnowledgeGroup(): List<ShareUiErrNotebookDisplayGroup> {
        if (category == ShareUiErrNotebookCategory.Math) {
            // Math uses the subgroups as titled sections when there are any; otherwise the group's
            // own mistakes become one untitled section. Row content prefers problemContent over
            // content.
            val sections = if (subGroups.orEmpty().isNotEmpty()) {
                subGroups.orEmpty().map { group ->
                    MathSectionDisplayItem(
                        sectionTitle = group.subTypeName.orEmpty(),
                        rows = group.mistakes.orEmpty().map { mistake ->
                            MathQuestionRowDisplayItem(
                                content = mistake.problemContent ?: mistake.content.orEmpty(),
                                answers = mistake.answers.orEmpty(),
                                kidAnswers = mistake.kidAnswer.orEmpty(),
                                rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                            )
                        },
                    )
                }
            } else {
                listOf(
                    MathSectionDisplayItem(
                        sectionTitle = "",
                        rows = mistakes.orEmpty().map { mistake ->
                            MathQuestionRowDisplayItem(
                                content = mistake.problemContent ?: mistake.content.orEmpty(),
                                answers = mistake.answers.orEmpty(),
                                kidAnswers = mistake.kidAnswer.orEmpty(),
                                rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                            )
                        },
                    ),
                )
            }
            // Empty sections are dropped, and a group with no rows left produces nothing.
            val rows = sections.filter { it.rows.isNotEmpty() }
            // For sections of 2 and 3 rows with no mistakeCount, the count is 5.
            return if (rows.isEmpty()) emptyList() else listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = ShareUiErrNotebookDisplayGroupType.Math,
                    title = groupName.orEmpty(),
                    count = mistakeCount ?: rows.sumOf { it.rows.size },
                    items = rows,
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )
        }

        // Outside Math the group code picks the layout, and unknown codes produce nothing. Counts
        // here come only from mistakeCount and default to 0, not from the item list.
        return when (groupCode) {
            "CN_BASIC_GROUP" -> subGroups.orEmpty().mapNotNull { subGroup ->
                when (subGroup.subType) {
                    "CN_STROKE" -> ShareUiErrNotebookDisplayGroup(
                        type = ShareUiErrNotebookDisplayGroupType.ChineseStroke,
                        title = "笔顺",
                        count = subGroup.mistakeCount ?: 0,
                        hint = "点击查看正确笔顺",
                        items = subGroup.mistakes.orEmpty().map {
                            // Stroke items carry only a title and rawJson; the other fields keep
                            // their defaults.
                            ChineseSimpleDisplayItem(
                                title = it.problemContent.orEmpty(),
                                rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), it),
                            )
                        },
                        rawJson = encoderJson.encodeToString(ErrNoteBookSubGroup.serializer(), subGroup),
                    )
                    "CN_RADICAL" -> ShareUiErrNotebookDisplayGroup(
                        type = ShareUiErrNotebookDisplayGroupType.ChineseRadical,
                        title = "偏旁部首",
                        count = subGroup.mistakeCount ?: 0,
                        items = subGroup.mistakes.orEmpty().map {
                            // Only stroke and radical subgroups are shown; other subtypes in the
                            // basic group are dropped.
                            ChineseRadicalDisplayItem(
                                title = it.problemContent.orEmpty(),
                                subtitle = it.displayText.orEmpty(),
                                answers = it.answers.orEmpty(),
                                kidAnswers = it.kidAnswer.orEmpty(),
                                rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), it),
                            )
                        },
                        rawJson = encoderJson.encodeToString(ErrNoteBookSubGroup.serializer(), subGroup),
                    )
                    else -> null
                }
            }

            "CN_POETRY_GROUP" -> listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = ShareUiErrNotebookDisplayGroupType.ChinesePoetry,
                    title = "古诗",
                    count = mistakeCount ?: 0,
                    hint = "点击查看古诗原文",
                    items = mistakes.orEmpty().map { mistake ->
                        ChineseSimpleDisplayItem(
                            title = mistake.problemContent.orEmpty(),
                            subtitle = mistake.displayText.orEmpty(),
                            tag = when (mistake.ptype ?: mistake.pType) {
                                // The tag uses ptype when it is present, otherwise pType; any
                                // other value gives an empty tag.
                                POETRY_AUTHOR_TYPE -> "作者朝代错"
                                POETRY_SENTENCE_TYPE -> "错句"
                                else -> ""
                            },
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )

            "CN_DICTATION_GROUP" -> listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = ShareUiErrNotebookDisplayGroupType.ChineseDictation,
                    title = "字词",
                    count = mistakeCount ?: 0,
                    items = mistakes.orEmpty().map { mistake ->
                        ChineseDictationDisplayItem(
                            question = mistake.problemContent.orEmpty(),
                            kidAnswers = mistake.kidAnswer.orEmpty(),
                            charStatuses = splitCharStatuses(mistake.charStatus, mistake.problemContent.orEmpty().length),
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )

            "CN_PINYIN_GROUP" -> listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = ShareUiErrNotebookDisplayGroupType.ChinesePinyin,
                    title = "拼音",
                    count = mistakeCount ?: 0,
                    items = subGroups.orEmpty().map { group ->
                        ChinesePinyinSectionDisplayItem(
                            sectionTitle = group.subTypeName.orEmpty(),
                            rows = group.mistakes.orEmpty().map {
                                // The tag is the child's first answer, or empty when there is
                                // none.
                                ChineseSimpleDisplayItem(
                                    title = it.problemContent.orEmpty(),
                                    subtitle = it.displayText.orEmpty(),
                                    tag = it.kidAnswer.orEmpty().firstOrNull().orEmpty(),
                                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), it),
                                )
                            },
                        )
                    },
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )

            "EN_WORD_GROUP", "EN_DICTATION_GROUP" -> listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = if (groupCode == "EN_WORD_GROUP") ShareUiErrNotebookDisplayGroupType.EnglishWord else ShareUiErrNotebookDisplayGroupType.EnglishDictation,
                    title = if (groupCode == "EN_WORD_GROUP") "词义理解" else "单词拼写",
                    count = mistakeCount ?: 0,
                    items = mistakes.orEmpty().map { mistake ->
                        EnglishWordDisplayItem(
                            word = mistake.problemContent.orEmpty(),
                            translation = mistake.displayText.orEmpty(),
                            kidAnswer = mistake.kidAnswer.orEmpty().firstOrNull().orEmpty(),
                            mistakeCount = mistake.mistakeCount ?: 0,
                            tag = normalizeEnglishProblemTag(mistake.problemTag),
                            rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), mistake),
                        )
                    },
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )

            "EN_GRAMMAR_GROUP" -> listOf(
                ShareUiErrNotebookDisplayGroup(
                    type = ShareUiErrNotebookDisplayGroupType.EnglishGrammar,
                    title = "语法运用",
                    count = mistakeCount ?: 0,
                    items = subGroups.orEmpty().map { group ->
                        EnglishGrammarSectionDisplayItem(
                            sectionTitle = group.subTypeName.orEmpty(),
                            rows = group.mistakes.orEmpty().map {
                                // Grammar rows read content, not problemContent.
                                EnglishGrammarRowDisplayItem(
                                    content = it.content.orEmpty(),
                                    answers = it.answers.orEmpty(),
                                    kidAnswers = it.kidAnswer.orEmpty(),
                                    rawJson = encoderJson.encodeToString(ErrNoteBookMistakeItem.serializer(), it),
                                )
                            },
                        )
                    },
                    rawJson = encoderJson.encodeToString(ErrNoteBookKnowledgeGroup.serializer(), this),
                ),
            )

            else -> emptyList()
        }
    }

    /**
     * Parses comma-separated integers, with entries that do not parse becoming 0, and cuts the
     * list to expectedSize when that is positive. For "1, 0,x,1" with expectedSize 3 the result is
     * [1, 0, 0]; a null or blank input gives an empty list.
     */
    private fun splitCharStatuses(charStatus: String?, expectedSize: Int): List<Int> {
        if (charStatus.isNullOrBlank()) return emptyList()
        return charStatus.split(',').map { it.trim().toIntOrNull() ?: 0 }.let { values ->
            if (expectedSize > 0 && values.size > expectedSize) values.take(expectedSize) else values
        }
    }

    /**
     * Enables PracticeAgain: a date is selected and at least one group is shown.
     */
    internal val hasSelectedDateMistakes: Boolean
        get() = selectedDate.isNotBlank() && displayGroups.isNotEmpty()

    /**
     * False when the visible index is out of range or the visible month is already
     * MinCalendarMonth.
     */
    internal fun canGoPreviousMonth(): Boolean {
        val month = calendarMonths.getOrNull(visibleMonthIndex) ?: return false
        return parseMonthLabel(month.monthLabel) > MinCalendarMonth
    }

    /**
     * True only while the visible month is earlier than today's month; false for an out-of-range
     * index.
     */
    internal fun canGoNextMonth(): Boolean {
        val month = calendarMonths.getOrNull(visibleMonthIndex) ?: return false
        return parseMonthLabel(month.monthLabel) < firstDayOfMonth(calendarToday)
    }

    companion object {
        /**
         * Fifteen seconds before a refresh indicator ends without an answer.
         */
        const val RefreshTimeoutMillis = 15_000L
    }
}
