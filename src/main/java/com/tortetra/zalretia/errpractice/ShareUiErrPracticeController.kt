/*
 * Holds the Compose state for choosing a date range, a textbook and a course, and for loading the
 * mistakes shown for that choice. Nothing is fetched directly: each load is sent out through
 * onRequest with a fresh request id, and the host answers through submitRequestResult with that
 * id. A selector reply fills the textbooks, which fills the courses, which sends a mistakes
 * request, so each level clears and reloads everything below it. Replies whose id no longer
 * matches the pending one are dropped, so only the latest request of each kind can change state.
 * User actions go back to the host through onEvent.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.tortetra.zalretia.errnotebook.ErrNoteBookApiResponse
import com.tortetra.zalretia.errnotebook.ErrNoteBookTodayResData
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.highrateerrandweak.HighRateChineseSimpleDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateMathMainSectionDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateMistakeMapper
import com.tortetra.zalretia.highrateerrandweak.HighRateMistakeStyle
import com.tortetra.zalretia.highrateerrandweak.ShareUiHighRateErrAndWeakDisplayGroup
import com.tortetra.zalretia.highrateerrandweak.mapHighRateHint
import com.tortetra.zalretia.style.ShareUiFontFamily
import com.tortetra.zalretia.style.resolveShareUiFontFamily
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class ShareUiErrPracticeController(
    val date: String,
    val category: ShareUiErrNotebookCategory,
    private val textbookId: String = "",
    private val unitId: Int = 0,
    private val lessonId: Int = 0,
    val kidId: String = "",
    val fontFamily: ShareUiFontFamily? = null,
    val hanZiFontFamily: ShareUiFontFamily? = null,
    private val onRequest: ((ShareUiErrPracticeRequest) -> Unit)? = null,
    private val onEvent: ((ShareUiErrPracticeEvent) -> Unit)? = null,
) {
    /**
     * Construction fails unless date passes parseDate's strict four-two-two digit check and is a
     * real calendar date.
     */
    private val initialDate = parseDate(date) ?: throw IllegalArgumentException("date must be a valid yyyy-MM-dd date")

    /**
     * Both ends start on the same day, and both are kept as yyyy-MM-dd strings, so every
     * comparison parses them back to LocalDate.
     */
    var startDate by mutableStateOf(initialDate.toString()); private set
    var endDate by mutableStateOf(initialDate.toString()); private set
    var isLoadingCourses by mutableStateOf(false); private set
    var isCourseLoadFailed by mutableStateOf(false); private set
    var isLoadingMistakes by mutableStateOf(false); private set
    var isMistakeLoadFailed by mutableStateOf(false); private set

    internal val textbookOptions = mutableStateListOf<ErrPracticeTextbook>()
    internal var selectedTextbookIndex by mutableIntStateOf(-1)
        private set
    internal val courseOptions = mutableStateListOf<ErrPracticeCourseOption>()
    internal var selectedCourseIndex by mutableIntStateOf(-1)
        private set
    /**
     * Increases each time a textbook list arrives, giving observers a changing value to key on.
     */
    internal var textbookScrollVersion by mutableLongStateOf(0L)
        private set
    /**
     * Increases on every clearMistakes call, that is, whenever the shown content is reset.
     */
    internal var contentScrollVersion by mutableLongStateOf(0L)
        private set
    internal val displayGroups = mutableStateListOf<ShareUiHighRateErrAndWeakDisplayGroup>()
    internal val mathSections = mutableStateListOf<HighRateMathMainSectionDisplayItem>()

    internal val mistakeStyle = HighRateMistakeStyle(
        resolvedFontFamily = resolveShareUiFontFamily(fontFamily),
        resolvedHanZiFontFamily = resolveShareUiFontFamily(hanZiFontFamily),
        mistakeCountBadgeColor = Color(0xFFFF3838).copy(alpha = .30f),
    )

    /**
     * Unknown keys are ignored on decode, and fields left at their defaults are not written into
     * request payloads.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = true }
    /**
     * Ids start at 1 and only grow, so an id never repeats within one controller.
     */
    private var requestSeed = 1L
    /**
     * A null pending id means no reply of that kind is awaited; a non-null id must match the
     * reply's id exactly.
     */
    private var pendingSelectorId: Long? = null
    private var pendingMistakesId: Long? = null
    /**
     * True only until the first selector reply or the first date change, so the constructor's
     * textbookId, unitId and lessonId preselect at most once.
     */
    private var preferInitialSelection = true

    /**
     * The first selector request goes out during construction, so onRequest may run before the
     * constructor returns.
     */
    init {
        requestInitialData()
    }

    private val selectedCourse get() = courseOptions.getOrNull(selectedCourseIndex)
    /**
     * Stays false while anything is loading or has failed, or when the course loaded no mistakes.
     */
    val canStartPractice get() = selectedCourse != null && hasContent &&
        !isLoadingCourses && !isLoadingMistakes && !isCourseLoadFailed && !isMistakeLoadFailed
    internal val hasContent get() = displayGroups.isNotEmpty() || mathSections.isNotEmpty()
    /**
     * The range spans at most seven days inclusive: with a start on day 10, the end may go up to
     * day 16.
     */
    internal val maximumEndDate get() = (LocalDate.parse(startDate) + DatePeriod(days = 6)).toString()
    internal val minimumStartDate get() = (LocalDate.parse(endDate) - DatePeriod(days = 6)).toString()

    fun onBackClick() = emitEvent(ShareUiErrPracticeEventType.Back)
    fun onStartPracticeClick() { if (canStartPractice) emitEvent(ShareUiErrPracticeEventType.StartPractice) }

    /**
     * Out-of-range or repeated indexes are ignored, and so is any pick while textbooks are
     * loading, because the course list is about to be rebuilt.
     */
    fun onCourseSelected(index: Int) {
        if (index !in courseOptions.indices || index == selectedCourseIndex || isLoadingCourses) return
        selectedCourseIndex = index; requestMistakes()
    }

    fun onTextbookSelected(index: Int) {
        if (index !in textbookOptions.indices || index == selectedTextbookIndex || isLoadingCourses) return
        selectedTextbookIndex = index; refreshCourses()
    }

    /**
     * A start earlier than end minus six is rejected; a start after the end pulls the end forward.
     * With the end on day 16, day 9 is ignored, while day 20 sets both ends to day 20.
     */
    fun onStartDateSelected(date: String) {
        val selected = parseDate(date) ?: return
        if (selected < LocalDate.parse(minimumStartDate)) return
        updateDates(selected, maxOf(selected, LocalDate.parse(endDate)))
    }

    /**
     * Mirrors onStartDateSelected: an end after start plus six is rejected, and an end before the
     * start pulls the start back.
     */
    fun onEndDateSelected(date: String) {
        val selected = parseDate(date) ?: return
        if (selected > LocalDate.parse(maximumEndDate)) return
        updateDates(minOf(selected, LocalDate.parse(startDate)), selected)
    }

    /**
     * Resets every selection and error flag before asking for textbooks, so it also works as a
     * full retry.
     */
    fun requestInitialData() {
        clearMistakes(); textbookOptions.clear(); selectedTextbookIndex = -1
        courseOptions.clear(); selectedCourseIndex = -1; isLoadingCourses = true; isCourseLoadFailed = false
        val request = newRequest(ShareUiErrPracticeRequestType.RangeSelector)
        pendingSelectorId = request.requestId; onRequest?.invoke(request)
    }

    /**
     * Does nothing until a course exists, since the request needs that course's ids.
     */
    fun retryMistakes() { if (selectedCourse != null && !isLoadingCourses) requestMistakes() }

    fun submitRequestResult(
        type: ShareUiErrPracticeRequestType,
        requestId: Long,
        jsonString: String,
        success: Boolean,
    ) {
        when (type) {
            ShareUiErrPracticeRequestType.RangeSelector -> {
                // A reply that no longer matches the pending id is stale and changes nothing.
                if (pendingSelectorId != requestId) return
                pendingSelectorId = null; isLoadingCourses = false
                val data = if (success) decode<List<ErrPracticeTextbook>>(jsonString) else null
                // A failed call and an undecodable body both end here, and the textbook list stays
                // empty.
                if (data == null) { isCourseLoadFailed = true; return }
                // Duplicate textbookIds keep their first entry.
                textbookOptions.addAll(data.distinctBy(ErrPracticeTextbook::textbookId))
                val preferInitial = preferInitialSelection
                val index = if (preferInitial) {
                    textbookOptions.indexOfFirst { it.textbookId == textbookId }
                } else -1
                preferInitialSelection = false
                // If no preferred textbook is found, index is -1 and the first textbook is chosen.
                // The course preference is then also skipped, so the first course is used too.
                selectedTextbookIndex = if (textbookOptions.isNotEmpty()) maxOf(index, 0) else -1
                textbookScrollVersion++
                refreshCourses(preferInitialCourse = preferInitial && index >= 0)
            }
            ShareUiErrPracticeRequestType.RangeMistakes -> {
                // Stale mistake replies are dropped in the same way as selector replies.
                if (pendingMistakesId != requestId) return
                pendingMistakesId = null; isLoadingMistakes = false
                val data = if (success) decode<ErrNoteBookTodayResData>(jsonString) else null
                val groups = data?.knowledgeGroupList
                // A reply whose knowledgeGroupList is null counts as a failure. An empty list
                // leaves hasContent false without setting the error flag.
                if (data == null || groups == null) { isMistakeLoadFailed = true; return }
                if (category == ShareUiErrNotebookCategory.Math) {
                    // Math fills mathSections, and every other category fills displayGroups with a
                    // hint derived from each item's type.
                    mathSections.addAll(groups.mapNotNull(HighRateMistakeMapper::mapMathKnowledgeGroup))
                } else {
                    displayGroups.addAll(groups.flatMap(HighRateMistakeMapper::mapKnowledgeGroup).map {
                        it.copy(hint = mapHighRateHint(it.type))
                    })
                }
            }
        }
    }

    /**
     * Clears the mistakes and courses first, so a textbook with no lessons leaves nothing selected
     * and sends no mistakes request.
     */
    private fun refreshCourses(preferInitialCourse: Boolean = false) {
        clearMistakes(); courseOptions.clear(); selectedCourseIndex = -1
        val textbook = textbookOptions.getOrNull(selectedTextbookIndex) ?: return
        // Math always has exactly one course option: the lesson named "全部", or a new
        // ErrPracticeCourse with that name when none exists.
        val courses = if (category == ShareUiErrNotebookCategory.Math) {
            listOf(textbook.lessonList.firstOrNull { it.courseName == "全部" }
                ?: ErrPracticeCourse(courseName = "全部"))
        } else textbook.lessonList
        // English options carry lessonId 0, so deduplication by unit and lesson merges all lessons
        // of one English unit into a single option.
        courseOptions.addAll(courses.map {
            ErrPracticeCourseOption(
                textbookId = textbook.textbookId,
                unitId = it.unitId,
                lessonId = if (category == ShareUiErrNotebookCategory.English) 0 else it.lessonId,
                label = it.courseName,
            )
        }.distinctBy { it.unitId to it.lessonId })
        // The preferred lesson is compared under the same English rule, so an English match
        // depends only on unitId.
        val initial = if (preferInitialCourse) courseOptions.indexOfFirst {
            it.unitId == unitId && it.lessonId == if (category == ShareUiErrNotebookCategory.English) 0 else lessonId
        } else -1
        selectedCourseIndex = if (courseOptions.isNotEmpty()) maxOf(initial, 0) else -1
        if (selectedCourse != null) requestMistakes()
    }

    /**
     * Takes a new id each time, so a reply to any earlier mistakes request will be ignored.
     */
    private fun requestMistakes() {
        val course = selectedCourse ?: return
        clearMistakes(); isLoadingMistakes = true
        val request = newRequest(ShareUiErrPracticeRequestType.RangeMistakes, course)
        pendingMistakesId = request.requestId; onRequest?.invoke(request)
    }

    private fun updateDates(startDate: LocalDate, endDate: LocalDate) {
        // Returns early when nothing changed, so reselecting the same dates sends no request.
        if (startDate.toString() == this.startDate && endDate.toString() == this.endDate) return
        this.startDate = startDate.toString(); this.endDate = endDate.toString()
        // A date change drops the constructor's preselection and reloads textbooks, courses and
        // mistakes.
        preferInitialSelection = false; requestInitialData()
    }

    private fun clearMistakes() {
        // Clearing the pending id makes any mistakes reply still in flight be ignored.
        pendingMistakesId = null; displayGroups.clear(); mathSections.clear()
        isLoadingMistakes = false; isMistakeLoadFailed = false; contentScrollVersion++
    }

    private fun newRequest(
        type: ShareUiErrPracticeRequestType,
        course: ErrPracticeCourseOption? = null,
    ): ShareUiErrPracticeRequest {
        // The post-increment hands out the current seed and then advances it.
        val requestId = requestSeed++
        val body = body(course)
        // Header fields copy the payload body, with a missing course becoming an empty textbookId
        // and zero unit and lesson ids, as in the selector request.
        return ShareUiErrPracticeRequest(
            type = type,
            requestId = requestId,
            category = category,
            kidId = kidId,
            startDate = body.startDate,
            endDate = body.endDate,
            textbookId = body.textbookId.orEmpty(),
            unitId = body.unitId ?: 0,
            lessonId = body.lessonId ?: 0,
            payloadJson = json.encodeToString(ErrPracticeRequestBody.serializer(), body),
        )
    }

    /**
     * startPractice is true only in the payload built for the StartPractice event.
     */
    private fun body(course: ErrPracticeCourseOption?, startPractice: Boolean = false) = ErrPracticeRequestBody(
        kidId = kidId,
        subject = category.value,
        startDate = startDate,
        endDate = endDate,
        textbookId = course?.textbookId,
        unitId = course?.unitId,
        lessonId = course?.lessonId,
        startPractice = startPractice,
    )

    private fun emitEvent(
        type: ShareUiErrPracticeEventType,
        item: HighRateChineseSimpleDisplayItem? = null,
    ) {
        // Events carry the current course's ids, or empty and zero values when no course is
        // selected.
        val course = selectedCourse
        onEvent?.invoke(ShareUiErrPracticeEvent(
            type = type,
            category = category,
            kidId = kidId,
            startDate = startDate,
            endDate = endDate,
            textbookId = course?.textbookId.orEmpty(),
            unitId = course?.unitId ?: 0,
            lessonId = course?.lessonId ?: 0,
            payloadJson = if (type == ShareUiErrPracticeEventType.StartPractice) {
                json.encodeToString(ErrPracticeRequestBody.serializer(), body(course, true))
            } else "",
            title = item?.title.orEmpty(),
            content = item?.subtitle.orEmpty(),
            itemJson = item?.rawJson.orEmpty(),
        ))
    }

    /**
     * The regex rejects any text that is not four, two and two digits; values that match but are
     * not real dates, such as month 13, fail the parse and give null.
     */
    private fun parseDate(value: String): LocalDate? =
        if (value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) runCatching { LocalDate.parse(value) }.getOrNull()
        else null

    internal fun emitPoetryEvent(item: HighRateChineseSimpleDisplayItem) =
        emitEvent(ShareUiErrPracticeEventType.ViewPoetry, item)

    internal fun emitStrokeEvent(item: HighRateChineseSimpleDisplayItem) =
        emitEvent(ShareUiErrPracticeEventType.ViewStroke, item)

    // Accepts either an ErrNoteBookApiResponse envelope or, when the envelope is empty or unparsable, the bare payload.
    private inline fun <reified T> decode(jsonString: String): T? {
        // A decoded envelope is used unless its data, success, code and msg are all empty. success
        // false, or any code other than 200, gives null even when data is present; otherwise the
        // whole string is decoded as the bare payload.
        val responseDeserializer = ErrNoteBookApiResponse.serializer(json.serializersModule.serializer<T>())
        val wrapped = runCatching { json.decodeFromString(responseDeserializer, jsonString) }.getOrNull()
        if (wrapped != null && !(wrapped.data == null && wrapped.success == null &&
                wrapped.code == null && wrapped.msg.isNullOrBlank())
        ) {
            if (wrapped.success == false) return null
            val code = wrapped.code
            return if (code == null || code == 200) wrapped.data else null
        }
        return runCatching { json.decodeFromString<T>(jsonString) }.getOrNull()
    }
}
