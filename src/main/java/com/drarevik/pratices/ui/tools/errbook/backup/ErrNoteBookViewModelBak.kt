/*
 * Holds the Compose state of an error-notebook screen and drives its network loading. Creation
 * builds the month panels and the two fixed list header items. Then initialize either fetches
 * textbook options, suspending until TextbookOptionsCallback resumes it, or goes straight to
 * resetAll. resetAll bumps dataVersion and requestSeq so responses from earlier requests stop
 * matching, clears per-textbook state and, for MATH only, requests the flagged dates of the shown
 * month. Picking a date requests the day's detail groups and its lesson distribution, and the
 * detail callback applies its result through rebuildListItems, which keeps the header at indexes 0
 * and 1.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import java.util.Locale
import org.threeten.bp.YearMonth
import org.threeten.bp.format.DateTimeFormatter
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.pratices.ui.record.CalendarDay
import com.drarevik.pratices.ui.record.CalendarMonth
import com.tortetra.base.model.BaseBean
import com.tortetra.base.model.CategoryType
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.threeten.bp.LocalDate
import kotlin.math.ceil

/**
 * Every monthStr given to loadMonthData, buildCalendarMonth and the limit checks must match this
 * pattern, or YearMonth.parse throws.
 */
internal val monthTitleFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy年M月", Locale.CHINA)

/**
 * Builds the date key of each CalendarDay; clearInvalidDate parses selectedDate with this same
 * pattern.
 */
internal val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINA)

/**
 * Earliest month the calendar may reach: prependMonth rejects anything before it, and
 * ensureMonthList adds a previous month only when the current month is after it.
 */
internal val defaultMonth: YearMonth = YearMonth.of(2025, 1)

/**
 * Evaluated once, when this file's top-level values are first initialized, and not refreshed
 * afterwards; appendMonth refuses months later than it.
 */
internal val currentMonth: YearMonth = YearMonth.now()

/**
 * 错题本 ViewModel —— 状态持有者 + 数据加载编排者
 *
 * 职责：
 * 1. 持有页面所有可变状态（下拉、弹窗、日历、列表等）
 * 2. 编排数据加载流程（启动 → 教材选项 → 月度日期 → 当日数据 → 课时分布 → 列表构建）
 * 3. 本地化业务逻辑（日历日期计算、列表组装、筛选等）
 *
 * 请求回调由 [TextbookOptionsCallback]、[MonthDataCallback]、
 * [SelectedDateCallback]、[LessonDistributionCallback] 处理。
 *
 * 回调需要读写的字段和方法用 `internal` 可见性标注，
 * 以便 callback 类通过同模块直接访问。
 */
class ErrNoteBookViewModelBak(
    val category: CategoryType
) : ViewModel() {
    // ════════════════════════════════════════════════════════════
    //  结果回传字段 —— 由 callback 类读写
    // ════════════════════════════════════════════════════════════

    /** resetAll 时 +1，作为月份请求版本号的一部分，用于丢弃过期请求的回调 */
    internal var dataVersion = 0

    /** resetAll 及每次请求当日数据时 +1，用于丢弃过期的当日数据回调 */
    internal var requestSeq = 0

    /** 是否已加载过教材选项（为 true 时初始化跳过教材选项请求） */
    internal var hasLoaded = false

    // ════════════════════════════════════════════════════════════
    //  可变状态 —— Compose 响应式，UI 层可直接读写
    // ════════════════════════════════════════════════════════════

    // ── 顶部教材选择 ──

    /** 单元下拉选项列表 */
    val unitOptions = mutableStateListOf(
        DropDownItem(0, getString2(Res.R.string.unit_option_default))
    )

    /** 教材下拉选项列表 */
    val textbookOptions = mutableStateListOf(
        DropDownItem(0, getString2(Res.R.string.textbook_option_default))
    )

    /** 当前选中课时项的 key（对应课时分布映射），0 为默认 */
    val selectedOptionId = mutableIntStateOf(0)

    /** 当前选中教材项的 unitId，用于查找当前教材 id */
    val selectedUnitId = mutableIntStateOf(0)

    /** 无可用教材选项时为 true */
    val textbookEmpty = mutableStateOf(false)

    /** 下拉框是否展开 */
    val dropdownVisible = mutableStateOf(false)

    // ── 确认按钮弹窗 ──

    /** true：用户点击确认按钮，正在加载某天错题（弹窗 loading 状态） */
    val dialogVisible = mutableStateOf(false)

    // ── 全局 Loading / 错误对话框 ──

    /** 全局 Loading 对话框 */
    val loadingVisible = mutableStateOf(false)

    /** 错误提示对话框 */
    val errorVisible = mutableStateOf(false)

    // ── 日历数据 ──

    /** 当前自然月字符串，作为默认月份 */
    val currentMonth = LocalDate.now().format(monthTitleFormatter)

    /** 已加载的月份列表（各自携带预计算的日历格子） */
    val months = mutableStateListOf<CalendarMonth>()

    /** 当前显示的月份索引，对应 [months] 中的位置 */
    val monthIndex = mutableIntStateOf(0)

    /** 当前显示的月份字符串 */
    val selectedMonth = mutableStateOf(currentMonth)

    /** 当前选中日期，点击日历日期时更新 */
    val selectedDate = mutableStateOf("")

    /** 加载选中日期数据时的 Loading */
    val dateLoading = mutableStateOf(false)

    /** 是否数学类科目（数学类自动加载月份日期数据） */
    val isMathCategory = mutableStateOf(category == CategoryType.MATH)

    // ── 列表构建数据 ──

    /** 列表项集合，LazyColumn 直接消费此集合渲染。
     *  rebuildListItems() 每次保留头部并重建其余项。 */
    val listItems = mutableStateListOf<ErrNoteBookListItem>()

    // ════════════════════════════════════════════════════════════
    //  内部状态 —— UI 层不直接读取，给业务方法使用
    // ════════════════════════════════════════════════════════════

    /** 当前选中教材的 id */
    internal var textbookId: String = ""

    /** 已发起请求的月份版本号集合，避免重复请求 */
    internal val requestedMonths = mutableSetOf<String>()

    /** 课时下拉项 key → 课时分布数据 */
    internal val lessonDistributions = LinkedHashMap<Int, ErrNoteBookLessonDistribution>()

    // Order matters: months and monthIndex must be filled before initialize, because resetAll
    // reads months[monthIndex] to choose the month to load.
    init {
        // 确保首月已加载，避免 months 为空导致日历无法显示
        ensureMonthList()
        // 初始化列表头部（日历项 + 日错栏项）
        ensureListHeader()
        initialize()
    }

    // ════════════════════════════════════════════════════════════
    //  业务方法
    // ════════════════════════════════════════════════════════════

    // ── 阶段一：初始化 ────────────────────────────────────────────

    /**
     * 页面初始化时调用。
     *
     * 若 [hasLoaded] 为 true 或为数学类科目，直接取当前教材并调用 resetAll()；
     * 否则先加载教材选项，成功后取当前教材并调用 resetAll()。
     */
    fun initialize() {
        // 清除所有对话框状态
        dialogVisible.value = false
        loadingVisible.value = false
        errorVisible.value = false
        textbookEmpty.value = false
        dropdownVisible.value = false
        // 确保 listItems 始终包含列表头部（日历项 + 日错栏项）
        ensureListHeader()

        // The coroutine stays suspended in fetchTextbookOptions until its callback resumes it;
        // cancelling viewModelScope abandons the wait.
        viewModelScope.launch {
            // The MATH path skips the selector request, so textbookId comes from whatever
            // textbookOptions holds now, and is empty when no option's unitId equals
            // selectedUnitId.
            if (hasLoaded || category == CategoryType.MATH) {
                // ── 快速路径：无需请求教材选项 ──
                textbookId = currentTextbookId()
                resetAll()
                return@launch
            }

            // ── 正常加载路径 ──

            if (!fetchTextbookOptions()) {
                // A false result only flags the empty state; textbookId and the calendar are left
                // untouched and resetAll is not called.
                textbookEmpty.value = true
                return@launch
            }

            // Must come after the awaited fetch, since the lookup reads textbookOptions and
            // selectedUnitId as they stand once it returns.
            textbookId = currentTextbookId() // 由教材选项更新而来
            resetAll()
        }
    }

    /**
     * 用户从下拉列表选择某个课时时调用。
     *
     * 若已有选中日期，则按新的筛选条件重新加载当日数据。
     *
     * @param optionKey 选中项的 key
     */
    fun onLessonSelected(optionKey: Int) {
        // Only the filter key changes; lessonDistributions is reused as is and not refetched for
        // the date.
        selectedOptionId.intValue = optionKey
        // 用新的筛选条件重新获取当日数据
        if (selectedDate.value.isNotBlank()) {
            loadSelectedDateData(selectedDate.value)
        }
    }

    /**
     * 用户从下拉列表选择某个教材时调用。
     * 教材未变且已有月份数据时不做处理，否则切换教材并重置数据。
     * @param optionKey 选中教材项的 unitId
     */
    fun onTextbookSelected(optionKey: Int) {
        // Maps the dropdown unitId to its textbookId; an unknown key yields an empty id.
        val selectedId = textbookOptions.firstOrNull { it.unitId == optionKey }?.textbookId ?: ""
        // 教材相同且已有数据时直接返回
        if (textbookId == selectedId && months.any { it.isDataLoaded }) {
            // Re-selecting the same textbook before any month has loaded still resets and requests
            // again.
            return
        }
        textbookId = selectedId
        resetAll()
    }

    // ── 阶段二：教材选项 ─────────────────────────────────────────

    /**
     * 加载教材选项列表，用于填充下拉框。
     *
     * 接口：POST api/app/v1/mistake/notebook/selector
     * @return 是否成功拿到教材，false 表示无可用教材
     */
    private suspend fun fetchTextbookOptions(): Boolean = suspendCancellableCoroutine { cont ->
        val subjectValue = category.value
        val body = mapOf(
            "kidId" to Interfaces.userProvider.currentKid.value,
            "subject" to subjectValue,
        )
        val url = "api/app/v1/mistake/notebook/selector"
        val call = RetrofitUtil.service.post(url, body)
        // Stored under the url, replacing any earlier entry for the same endpoint.
        RetrofitUtil.calls[url] = call
        // The continuation goes to the callback, which has to resume it exactly once; until then
        // initialize stays suspended.
        call.enqueue(
            TextbookOptionsCallback(
                url,
                clearSession = true,
                parseRawData = false,
                viewModel = this,
                continuation = cont,
            )
        )
    }

    // ── 阶段三：日历初始化 & 版本管理 ─────────────────────────────

    /**
     * 重置数据状态并重新加载当前月份。
     *
     * dataVersion、requestSeq +1，使在途回调失效。
     */
    fun resetAll() {
        // dataVersion feeds the version code and requestVersion handed to month callbacks, and
        // requestSeq is what LoadSelectedDateCallback compares before applying a result, so
        // responses started before this point no longer match.
        dataVersion++
        requestSeq++
        requestedMonths.clear()
        textbookEmpty.value = false
        dateLoading.value = false
        // An empty date also makes any pending day-detail response fail the selectedDate check in
        // LoadSelectedDateCallback.
        selectedDate.value = ""  // 清除选中日期
        // reset current lesson and detailed data list
        selectedOptionId.intValue = 0
        // With no distributions, loadSelectedDateData falls back to unitId 0, lessonId 0 and the
        // current textbookId.
        lessonDistributions.clear()
        unitOptions.clear()
        // 重置单元下拉框为默认值
        unitOptions.add(DropDownItem(0, getString2(Res.R.string.unit_option_default)))
        // Rebuilds the header only if it is missing; an intact header keeps the detail rows that
        // follow it.
        ensureListHeader()

        // 清空所有月份的加载状态和日期标记
        months.forEach {
            // Every panel is marked unloaded so that loadMonthData will request it again under the
            // new version.
            it.isDataLoaded = false
            clearDayFlags(it)
        }

        // 更新月份，并加载默认月份数据
        val defaultMonth = months.getOrNull(monthIndex.intValue)?.monthStr ?: currentMonth
        // This local defaultMonth is the title string of the shown panel and shadows the top-level
        // YearMonth; when monthIndex is out of range it falls back to the class's currentMonth
        // string.
        selectedMonth.value = defaultMonth
        // 数学类自动加载月份数据
        if (isMathCategory.value) {
            // For other subjects no month request is made here; only selectedMonth is updated.
            loadMonthData(defaultMonth)
        }
    }

    // ── 阶段四：月份数据加载 ─────────────────────────────────────

    /**
     * 加载指定月份的错题日期数据，并更新对应月份面板上的日期标记。
     *
     * 接口：POST api/app/v2/mistake/notebook/calendar/dates
     * @param monthStr 月份字符串
     */
    fun loadMonthData(monthStr: String) {
        // This local monthIndex shadows the state of the same name and is only the position of
        // monthStr in months; a month without a built panel is ignored, so panels must exist
        // before their data is requested.
        val monthIndex = months.indexOfFirst { it.monthStr == monthStr }
        if (monthIndex < 0) return
        val monthData = months.getOrNull(monthIndex) ?: return

        // 构建版本：dataVersion(操作版本)+textbookId(教材版本)+年月
        val versionCode = "${dataVersion}_${textbookId}_$monthStr"

        // 已加载或正在请求的月份不重复请求
        if (monthData.isDataLoaded) return
        // Example: with dataVersion 3 and textbookId "abc" the key is "3_abc_" followed by the
        // month title; a second call before the response returns here, while a reset or textbook
        // change produces a new key.
        if (versionCode in requestedMonths) return

        val currentDate = YearMonth.parse(monthStr, monthTitleFormatter)
        // Both values are captured now and passed to the callback, since the fields can change
        // before the response arrives.
        val localDataVersion = dataVersion
        val localTextbookId = textbookId

        // Recorded before the request is sent, so an immediate repeat call is already
        // deduplicated.
        requestedMonths += versionCode
        // Clearing the flags up front means the panel shows no old markers while the request is in
        // flight.
        clearDayFlags(monthData)

        // 构造 body
        val url = "api/app/v2/mistake/notebook/calendar/dates"
        val body = mapOf(
            "kidId" to Interfaces.userProvider.currentKid.value,
            "subject" to category.value,
            "year" to currentDate.year,
            "month" to currentDate.monthValue,
            "textbookId" to localTextbookId,
            "unitId" to 0,
        )

        // 发起请求
        val call = RetrofitUtil.service.post(url, body)
        RetrofitUtil.calls[url] = call
        call.enqueue(ErrNoteBookViewModelBakGetMonthDataCallback(
            url,
            daysCount = true,
            isLoading = false,
            viewModel = this,
            monthStr = versionCode,
            requestVersion = localDataVersion,
            textbookId = localTextbookId,
            month = monthStr
        ))
    }

    // ── 阶段五：日期选择 & 日错数据 ──────────────────────────────

    /**
     * 用户点击日历上的某一天时调用。
     *
     * 防重复：若该日期已是 [selectedDate]，直接返回不请求。
     *
     * @param date 选中日期字符串
     */
    fun onDateSelected(date: String) {
        // Tapping the selected day again does nothing, so a repeat tap resets neither the lesson
        // filter nor the list.
        if (selectedDate.value == date) return
        selectedDate.value = date
        // 选中日期时重置课时选择
        selectedOptionId.intValue = 0
        // 拿到明细数据
        loadSelectedDateData(date)
        // 加载课时分布数据，用户选择课时做筛选
        loadLessonDistribution(date)
    }

    /** 清除该月所有日期的错题标记 */
    private fun clearDayFlags(month: CalendarMonth) {
        // Includes the padding cells from neighbouring months.
        month.days.forEach { day ->
            day.isSign().value = false
        }
    }

    /**
     * 加载单日课时分布数据，用于驱动课时下拉框。
     *
     * 接口：POST api/app/v2/mistake/notebook/today/lesson-distribution
     * @param date 选中日期字符串
     */
    private fun loadLessonDistribution(date: String) {
        if (date.isBlank()) return

        val kidId = Interfaces.userProvider.currentKid.value
        val url = "api/app/v2/mistake/notebook/today/lesson-distribution"
        // Uses the current textbookId, not the per-lesson one the detail request may use, and
        // always sends unit and lesson as 0.
        val body = mapOf(
            "kidId" to kidId,
            "subject" to category.value,
            "date" to date,
            "textbookId" to textbookId,
            "unitId" to 0,
            "lessonId" to 0,
        )

        val call = RetrofitUtil.service.post(url, body)
        RetrofitUtil.calls[url] = call
        call.enqueue(
            LessonDistributionCallback(
                url,
                dismissLoading = true,
                parseRawData = false,
                viewModel = this,
                requestedDate = date,
            )
        )
    }

    /** 关闭全局 Loading 和错误对话框 */
    fun dismissLoadingAndError() {
        loadingVisible.value = false
        errorVisible.value = false
    }

    /**
     * 加载指定日期的错题详情（用于知识点分级展示）。
     *
     * 接口：POST api/app/v2/mistake/notebook/today
     *
     * @param date 选中日期字符串
     * @param onComplete 加载完成后的回调（用于清理临时状态）
     */
    private fun loadSelectedDateData(
        date: String,
        onComplete: (() -> Unit)? = null,
    ) {
        // A blank date still runs onComplete, so the dialog opened by onSearchConfirm is closed
        // without a request.
        if (date.isBlank()) {
            onComplete?.invoke()
            return
        }
        // Pre-increment makes this the latest request. Example: after two quick calls with reqIds
        // 5 and 6, a late answer to 5 fails the requestSeq check in LoadSelectedDateCallback and
        // is dropped.
        val reqId = ++requestSeq

        val kidId = Interfaces.userProvider.currentKid.value
        // Cleared only by the callback of the latest request or by resetAll.
        dateLoading.value = true

        // 优先使用课时分布中的单元与课时，无则为 0
        val requestUnitId = lessonDistributions[selectedOptionId.intValue]?.unitId ?: 0
        // All three lookups use the same key; when the map has no entry for it, as after resetAll,
        // unitId and lessonId become 0 and textbookId falls back to the current one.
        val requestLessonId = lessonIdOf(lessonDistributions[selectedOptionId.intValue])
        // 从课时分布映射中获取对应课时的 textbookId，优先用课时数据，无则用当前选中的
        val requestTextbookId =
            lessonDistributions[selectedOptionId.intValue]?.textbookId ?: textbookId

        val url = "api/app/v2/mistake/notebook/today"
        val body = mapOf(
            "kidId" to kidId,
            "subject" to category.value,
            "date" to date,
            "textbookId" to requestTextbookId,
            "unitId" to requestUnitId,
            "lessonId" to requestLessonId,
        )

        val call = RetrofitUtil.service.post(url, body)
        RetrofitUtil.calls[url] = call
        // onComplete travels as onFinished and is invoked whether or not the response is applied.
        call.enqueue(
            LoadSelectedDateCallback(
                url,
                clearUser = true,
                unwrapData = false,
                requestSeq = reqId,
                viewModel = this,
                date = date,
                onFinished = onComplete,
            )
        )
    }

    /** 请求用的课时 id，英语科目固定为 0 */
    private fun lessonIdOf(selectedLesson: ErrNoteBookLessonDistribution?) =
        if (category == CategoryType.ENGLISH) 0 else selectedLesson?.lessonId ?: 0

    /** 当前选中教材的id */
    private fun currentTextbookId(): String {
        // 获取当前教材信息
        val selectedOptionId = selectedUnitId.intValue
        // Returns an empty string when no option carries the selected unitId.
        return textbookOptions.firstOrNull { it.unitId == selectedOptionId }?.textbookId ?: ""
    }

    // ── 数据回填 ────────────────────────────────────────────────

    /**
     * 校准响应数据到列表项体系中。
     *
     * 列表结构设计：
     *   index 0: 日历项     (ErrNoteBookListItemType.CALENDAR + ErrNoteBookCalendarListData)
     *   index 1: 日错栏项   (ErrNoteBookListItemType.DAY_ERR_BAR + BaseBean)
     *   index 2+: 按知识点分级补齐的列表项
     *   最后一条: isLast = true
     *
     * 无数据时只保留日历项 + 日错栏项，删除其余所有项。
     * 有数据时补全对应的列表项并标记 hasChildren。
     */
    fun rebuildListItems(groups: List<ErrNoteBookKnowledgeGroup>) {
        // Guarantees indexes 0 and 1 exist before they are read and kept.
        ensureListHeader()

        // ── 更新日错栏项的 hasChildren ──
        listItems[1] = listItems[1].copy(
            hasData = groups.isNotEmpty(),
        )

        // ── 清除非头部的动态项 ──
        while (listItems.size > 2) {
            // Removing from the end keeps indexes 0 and 1 in place.
            listItems.removeAt(listItems.lastIndex)
        }

        // ── 构建动态列表项 ──
        val dynamicItems = mutableListOf<ErrNoteBookListItem>()

        for (group in groups) {
            // This group is flattened: each sub-group becomes its own row, typed by its subType,
            // and the group itself gets no row; a null subGroups adds nothing.
            if (group.groupCode == "CN_BASIC_GROUP") {
                // ── 语文基础特殊处理：统一展开子分组 ──
                val subGroups = group.subGroups ?: emptyList()
                for (sub in subGroups) {
                    val subType = sub.subType
                    // Sub-groups whose subType maps to no item type are skipped, as are groups
                    // with unknown codes below.
                    val itemType = ErrNoteBookListItemType.fromCode(subType) ?: continue

                    dynamicItems += ErrNoteBookListItem(
                        type = itemType,
                        data = ErrNoteBookSubGroupItemData(group = group, subGroup = sub),
                    )
                }
            } else {
                // ── 通用处理：所有知识点类型 ──
                val groupCode = group.groupCode
                val itemType = ErrNoteBookListItemType.fromCode(groupCode) ?: continue

                dynamicItems += ErrNoteBookListItem(
                    type = itemType,
                    data = ErrNoteBookGroupItemData(group = group),
                )
            }
        }

        // ── 批量追加到 listItems ──
        val finalItems = dynamicItems.toList()
        // Example: groups A (known code), B (unknown) and C (known) give two rows, A with isLast
        // false and C with isLast true; an empty list adds no rows and leaves hasData false.
        finalItems.forEachIndexed { idx, item ->
            listItems += item.copy(isLast = idx == finalItems.lastIndex)
        }
    }

    /**
     * 确保列表头部（日历项 + 日错栏项）存在。
     *
     * 首次加载或重置后调用，确保 LazyColumn 始终至少包含固定头部项。
     */
    private fun ensureListHeader() {
        // 检查是否已有头部
        if (listItems.size >= 2) {
            // The header is kept only when both types match in this order; anything else clears
            // the whole list, detail rows included.
            val first = listItems.getOrNull(0)
            val second = listItems.getOrNull(1)
            if (first?.type == ErrNoteBookListItemType.CALENDAR) {
                if (second?.type == ErrNoteBookListItemType.DAY_ERR_BAR) return
            }
        }
        // 清除已有内容
        listItems.clear()
        // 日历项
        listItems += ErrNoteBookListItem(
            type = ErrNoteBookListItemType.CALENDAR,
            data = ErrNoteBookCalendarListData(),
        )
        // 日错栏项
        listItems += ErrNoteBookListItem(
            type = ErrNoteBookListItemType.DAY_ERR_BAR,
            data = BaseBean(),
            hasData = false,
        )
    }

    // ── 通用方法 ────────────────────────────────────────────────

    /**
     * 返回上一个月的显示标签，用于「上一个月」提示文字。
     */
    fun getPreviousMonthLabel(currentMonthStr: String): String {
        // Example: month 1 of year Y gives year Y-1 and month 12, and month 5 gives month 4 of the
        // same year. ensureMonthList passes the result to buildCalendarMonth, so year_month_label
        // must produce text that monthTitleFormatter can parse.
        val yearMonth = YearMonth.parse(currentMonthStr, monthTitleFormatter)
        return if (yearMonth.monthValue > 1) {
            getString2(Res.R.string.year_month_label, yearMonth.year, yearMonth.monthValue - 1)
        } else {
            getString2(Res.R.string.year_month_label, yearMonth.year - 1, 12)
        }
    }

    /**
     * 返回下一个月的显示标签，用于「下一个月」提示文字。
     */
    fun getNextMonthLabel(currentMonthStr: String): String {
        val yearMonth = YearMonth.parse(currentMonthStr, monthTitleFormatter)
        return if (yearMonth.monthValue < 12) {
            getString2(Res.R.string.year_month_label, yearMonth.year, yearMonth.monthValue + 1)
        } else {
            getString2(Res.R.string.year_month_label, yearMonth.year + 1, 1)
        }
    }

    /** 在列表头部前添加一个新月份（向历史方向扩展） */
    fun prependMonth(monthStr: String) {
        // Months before defaultMonth are rejected, which bounds the calendar going back.
        if (!isNotBeforeLimit(monthStr)) return
        // 已存在该月份就跳过
        if (months.any { it.monthStr == monthStr }) return
        // Inserting at 0 moves every existing panel one position right.
        months.add(0, buildCalendarMonth(monthStr))
    }

    /** 在列表尾部添加一个新月份（向未来方向扩展） */
    fun appendMonth(monthStr: String) {
        // Months after the top-level currentMonth are rejected, so the calendar does not extend
        // past it.
        if (!isNotAfterLimit(monthStr)) return
        // 已存在该月份就跳过
        if (months.any { it.monthStr == monthStr }) return
        months.add(buildCalendarMonth(monthStr))
    }


    /** 校验指定月份是否不早于 [getDefaultMonth] 返回的月份（含本身） */
    private fun isNotBeforeLimit(targetDate: String): Boolean {
        // Inclusive: the limit month itself passes.
        return !YearMonth.parse(targetDate, monthTitleFormatter)
            .isBefore(defaultMonth)
    }

    /** 校验指定月份是否不晚于 [getCurrentMonth] 返回的月份（含本身） */
    private fun isNotAfterLimit(targetDate: String): Boolean {
        // The qualified name is needed because the class property currentMonth, a String, shadows
        // the top-level YearMonth.
        return !YearMonth.parse(targetDate, monthTitleFormatter)
            .isAfter(com.drarevik.pratices.ui.tools.errbook.backup.currentMonth)
    }

    /** 判断指定月份是否早于 [getCurrentMonth] 返回的月份 */
    fun isMonthBeforeLimit(monthStr: String): Boolean {
        return YearMonth.parse(monthStr, monthTitleFormatter)
            .isBefore(com.drarevik.pratices.ui.tools.errbook.backup.currentMonth)
    }

    /** 判断指定月份是否晚于 [getDefaultMonth] 返回的月份 */
    fun isMonthAfterLimit(monthStr: String): Boolean {
        // Strict comparison: defaultMonth itself gives false, and ensureMonthList uses this to
        // decide whether a previous month may be shown.
        return YearMonth.parse(monthStr, monthTitleFormatter)
            .isAfter(defaultMonth)
    }

    private fun ensureMonthList() {
        // Runs only while months is empty; once panels exist they are kept.
        if (months.isNotEmpty()) return
        // 当前月
        months += buildCalendarMonth(currentMonth)

        // Example: when the current month is later than defaultMonth, months becomes [previous,
        // current] and monthIndex ends at 1; otherwise it is [current] with index 0.
        if (isMonthAfterLimit(currentMonth)) {
            // 前一个月
            val previousMonth: String = getPreviousMonthLabel(
                currentMonth
            )
            months.add(0, buildCalendarMonth(previousMonth))
        }
        // 校准 index
        val calIndex = months.indexOfFirst { it.monthStr == currentMonth }
        monthIndex.intValue = if (calIndex >= 0) calIndex else 0

    }

    /** 生成指定月份的日历面板数据（按整周补齐，标记当月、今天及未来日期）。 */
    fun buildCalendarMonth(monthStr: String): CalendarMonth {
        // This local named monthIndex is the parsed YearMonth, not the state.
        val monthIndex = YearMonth.parse(monthStr, monthTitleFormatter)
        val today = LocalDate.now()

        val first = monthIndex.atDay(1)
        // Weeks start on Monday: dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so 0 to 6
        // leading cells come from the previous month.
        val prevDays = first.dayOfWeek.value - 1
        var day = first.minusDays(prevDays.toLong())

        val daysInMonth = monthIndex.lengthOfMonth()
        val totalDays = prevDays + daysInMonth

        // Example: a 31-day month starting on a Wednesday has prevDays 2 and totalDays 33, which
        // gives 5 rows and 35 cells, the last two from the next month.
        val rows = ceil(totalDays / 7.0).toInt()
        val totalCells = rows * 7

        val days = ArrayList<CalendarDay>(totalCells).apply {
            repeat(totalCells) {
                val dayNum = day.dayOfMonth
                // Comparing only monthValue is enough, since padding never reaches beyond one week
                // on either side.
                val isCurrentMonth = day.monthValue == monthIndex.monthValue
                val isToday = day.isEqual(today)
                // Both flags use the device date at the moment the panel is built and are not
                // recomputed later.
                val isAfterToday = day.isAfter(today)

                add(
                    CalendarDay(
                        dayNum,
                        isCurrentMonth,
                        false,
                        isToday,
                        isAfterToday,
                        day.format(dateFormatter)
                    )
                )
                day = day.plusDays(1)
            }
        }
        return CalendarMonth(
            monthIndex.year,
            monthIndex.monthValue,
            monthStr,
            rows,
            days
        )

    }

    /** 若选中日期属于该月且不在该月的错题日期中，则清空选中日期。 */
    internal fun clearInvalidDate(selectedMonth: CalendarMonth, curMonthFlagsDaySet: Set<String>) {
        if (selectedDate.value.isEmpty()) return

        // A selectedDate that fails to parse becomes null here, so this method never clears it.
        val selectedDateMonthOfYear = runCatching {
            LocalDate.parse(selectedDate.value, dateFormatter)
                .format(monthTitleFormatter)
        }.getOrNull()

        // Dates in other months are left alone, so a selection survives a response for a different
        // panel.
        if (selectedDateMonthOfYear == selectedMonth.monthStr && selectedDate.value !in curMonthFlagsDaySet) {
            selectedDate.value = "" // 仅在当前月且日期无错题标记时才清空 selectedDate
        }
    }

    // ── 搜索确认 ────────────────────────────────────────────────

    /**
     * 用户点击搜索确认按钮时调用。
     *
     * 逻辑：
     *   1. 显示弹窗（dialogVisible.value=true）
     *   2. 重新请求选中日期的错题数据，完成后关闭弹窗
     */
    fun onSearchConfirm() {
        dialogVisible.value = true

        textbookEmpty.value = false

        // With no date, the dialog opens and closes within this same call.
        if (selectedDate.value.isBlank()) {
            dialogVisible.value = false
            return
        }

        // The lambda runs from LoadSelectedDateCallback.deliver for every outcome, stale or failed
        // included.
        loadSelectedDateData(date = selectedDate.value) {
            dialogVisible.value = false
        }
    }
}
