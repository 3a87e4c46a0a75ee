/*
 * Holds the Compose state for editing a kid's study progress in Chinese, math and English, and
 * sends the progress requests. On construction it fetches the saved progress and the math
 * knowledge catalog in parallel. If either succeeds, it loads each subject's textbook list from a
 * local cache or a lesson-list request. Grade-book data goes through setGradeBookData into
 * refreshLessonLists, which fills the chapter lists for the chosen textbook and, for math, builds
 * a "grade-semester" key that decides which knowledge group is expanded. Each request is stored in
 * RetrofitUtil.callMap under its URL and handed to a callback object that gets this model and uses
 * its internal accessors.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.base.loadGradeBook
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.Logger
import com.tortetra.common.util.SharedPrefUtils
import com.tortetra.navigation.ZNavigator
import com.tortetra.network.util.RetrofitUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import okhttp3.ResponseBody
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * grade seeds currentGrade and the first book requests; kidId goes into every progress request
 * body, while the lesson-list request sends grade, subject and semester instead.
 */
class EditProgressVM(
    val resources: Resources,
    val kidId: String,
    private val grade: Int
) : ViewModel() {
    // 各个科目的课本信息
    var chineseGradeBook: GradeBookData? = null
    /**
     * Setting this through setGradeBookData(2, …) also marks math data as loaded and recomputes
     * the grade-semester key.
     */
    var mathGradeBook: GradeBookData? = null
    var englishGradeBook: GradeBookData? = null
    /**
     * fetchBooks looks up the local book cache with this value but puts its grade argument in the
     * request body; both come from grade during init.
     */
    var currentGrade = grade
    /**
     * Read from SharedPreferences once at construction. dismissProgressTips only writes the
     * preference and hideTips only changes this state, so hiding the tips now and on later
     * openings needs both calls.
     */
    val showProgressTips = mutableStateOf(
        SharedPrefUtils.getBoolean(
            TIPS_KEY,
            true
        )
    ) // 默认显示用户进度提示
    val showSaveConfirm = mutableStateOf(false) //保存确认
    val showLeaveDialog = mutableStateOf(false) //放弃编辑确认
    /**
     * Set in init to the negation of the progress result, so it is true when both progress
     * requests report failure.
     */
    val mathAutoSelected = mutableStateOf(false) // 是否自动选择
    /**
     * Holds at most the pending deselection the UI is asked to confirm: updateSelectedLessons
     * tries to start one, removeDeselectedLessons consumes it, and onBackPressed clears it before
     * anything else.
     */
    val hintState = EditProgressHintState()

    // 语文
    val chineseChapters: SnapshotStateList<ChapterInfoBean> = mutableStateListOf()
    /**
     * Compared with originalChineseIds by size and containment in onBackPressed to decide whether
     * there are unsaved edits.
     */
    val selectedChineseIds = mutableStateListOf<String>()
    val chineseTextbookId = mutableStateOf("")
    val chineseTitle = mutableStateOf("")
    val chineseLessonCombineId = mutableStateOf("")
    /**
     * Flat list of the lessons in every chapter of the chosen textbook, built by selectTextbook;
     * getLessonIndex searches it by combineId.
     */
    val chineseLessons = mutableStateListOf<LessonInfoBean>()
    /**
     * Baseline textbook ID that onBackPressed compares against; nothing in this class assigns it.
     */
    var originalChineseTextbookId = ""
    val originalChineseIds = mutableListOf<String>()

    val showMathGroups = mutableStateOf(true) // 第一次默认展示
    val chineseRemark = mutableStateOf("")

    /**
     * One entry per chapter of the chosen math textbook, filled by refreshLessonLists, unlike
     * mathLessons, which holds the lessons flattened across chapters.
     */
    val mathChapters = mutableStateListOf<ChapterInfoBean>()
    val selectedMathIds = mutableStateListOf<String>()
    val mathTextbookId = mutableStateOf("")
    val mathTextbookName = mutableStateOf("")
    val mathLessonCombineId = mutableStateOf("")
    val mathLessons = mutableStateListOf<LessonInfoBean>()
    /**
     * Rebuilt by applyCatalog from the catalog; each group is identified by the key
     * "grade-semester".
     */
    val mathGroups = mutableStateListOf<MathKnowledgeGroupUi>()
    var originalMathTextbookId = ""
    /**
     * Cleared together with the math selection in resetState, so after a reset the back-press
     * comparison uses an empty baseline.
     */
    val originalMathIds = mutableListOf<String>()
    val mathEnabled = mutableStateOf(true)
    val gradeSemesterText = mutableStateOf("")
    val enableExtend = mutableStateOf(false)
    /**
     * Latch that lets autoSelectMathGroup pick a group only once; resetState clears it so a new
     * catalog can be auto-selected again.
     */
    val mathAutoSelectedFlag = mutableStateOf(false)
    /**
     * Expanded state per "grade-semester" key; syncGroups keeps the key set equal to the current
     * groups.
     */
    val groupExpandedMap = mutableStateMapOf<String, Boolean>()
    /**
     * Key of the current math textbook, e.g. grade 3 and semester 1 give "3-1"; it is empty when
     * no textbook in mathGradeBook matches mathTextbookId.
     */
    val mathGradeSemester = mutableStateOf("")
    val selectedMathGroup = mutableStateOf<String?>(null)
    /**
     * Lets selectMathGroup go ahead with an empty key once the math grade book has arrived, so it
     * falls back to the first group.
     */
    val mathDataLoaded = mutableStateOf(false)
    val englishChapters = mutableStateListOf<ChapterInfoBean>()
    val selectedEnglishIds = mutableStateListOf<String>()
    val englishTextbookId = mutableStateOf("")
    val englishTextbookName = mutableStateOf("")
    val englishLessonCombineId = mutableStateOf("")
    val englishLessons = mutableStateListOf<LessonInfoBean>()
    var originalEnglishTextbookId = ""
    val originalEnglishIds = mutableListOf<String>()
    val englishEnabled = mutableStateOf(true)
    val englishRemark = mutableStateOf("")

    // 当前选择的数据

    var currentCategory: CategoryType = CategoryType.CHINESE


    // 是否有变更
    val chineseDirty = mutableStateOf(false)


    /**
     * Written by selectTextbook for whichever subject is chosen. onChangeTextbook and
     * confirmTextbookSelection compare it with originalTextbookId.
     */
    var selectedTextbookId = mutableStateOf("")
    var selectedUnit  =  mutableStateOf("")
    var originalTextbookId = ""
    var originalUnit = ""
    val mathDirty = mutableStateOf(false)


    /**
     * Raised by confirmTextbookSelection when the chosen textbook or unit differs from the
     * original.
     */
    val showDiscardDialog = mutableStateOf(false)

    // 数学知识目录缓存，key 为课本ID
    private val catalogCache = mutableMapOf<String, MathKnowledgeCatalogData>()

    // Accessors the request callbacks use to reach this model's private steps.
    internal fun getCatalogCache() = catalogCache
    /**
     * The accessors below pass the callbacks straight through to private steps, so they behave
     * exactly like the methods they wrap.
     */
    internal fun applyMathCatalogFromVm(catalog: MathKnowledgeCatalogData) = applyCatalog(catalog)
    internal fun updateMathGradeSemesterFromVm() = updateMathGradeSemester()
    /**
     * The flag is inverted: preserveGradeSemester = true keeps the math textbook ID, name, combine
     * ID, grade-semester and loaded flag, and clears only the groups and the selection.
     */
    internal fun resetStateFromVm(preserveGradeSemester: Boolean) = resetState(resetTextbook = !preserveGradeSemester)
    /**
     * showLoading lands in the isResetBookInfo parameter.
     */
    internal suspend fun fetchCommonProgressFromVm(kidId: String, showLoading: Boolean) = fetchCommonTextbookProgress(kidId, showLoading)
    /**
     * showLoading is passed on as forceRefresh, so true skips the catalog cache.
     */
    internal suspend fun refreshMathProgressFromVm(showLoading: Boolean) = refreshMathTextbookProgress(showLoading)
    internal fun refreshLessonListsFromVm() = refreshLessonLists()
    internal fun refreshGroupsFromVm() = refreshGroupsAndSelection()
    /**
     * Same state object as chineseTitle, not a copy, so writes through either name are seen by
     * both.
     */
    val chineseTextbookName get() = chineseTitle

    // Names the edit page and its views use for the state above.
    var originTextbookId: String by this::originalTextbookId
    /**
     * Property delegation, so reads and writes go straight to originalUnit.
     */
    var originUnitId: String by this::originalUnit
    val selectedUnitId get() = selectedUnit
    val gradeNum get() = currentGrade
    val mathKnowledgeGroups get() = mathGroups
    val pendingScrollGroupKey get() = selectedMathGroup
    val smartExpandEnabled get() = showMathGroups
    val mathAutoSelectPrevious get() = mathAutoSelected
    /**
     * Chinese and English have their own states here, while the math counterpart is the same
     * object as mathAutoSelected.
     */
    val chineseAutoSelectPrevious = mutableStateOf(false)
    val englishAutoSelectPrevious = mutableStateOf(false)
    /** The semester the change-textbook panel lists books for. */
    val termIndex = mutableIntStateOf(0)
    /**
     * Visibility of the change-textbook panel.
     */
    val showChangeTextbook = mutableStateOf(false)
    val hasSettingChange = mutableStateOf(false)
    /**
     * index is read as the subject code 1, 2 or 3 expected by setGradeBookData.
     */
    fun onGradeBookLoaded(index: Int, data: GradeBookData) = setGradeBookData(index, data)
    /**
     * termIndex is not used; the textbook is applied to currentCategory.
     */
    fun loadTextbookChapters(termIndex: MutableIntState, textbookId: String) = selectTextbook(currentCategory, textbookId)
    fun postResetProgress(needBack: Boolean) = onChangeTextbook(needBack)
    fun onProgressTipsShown() = hideTips()
    fun confirmProgressDeselection() = removeDeselectedLessons()
    fun removeLessons(categoryType: CategoryType, lessonIds: List<String>) = updateSelectedLessons(categoryType, lessonIds)
    /**
     * Returns false when the math limit would be exceeded.
     */
    fun addKnowledgePoints(codes: List<String>) = addMathCodes(codes)

    init {
        viewModelScope.launch {
            // Waits for both the common progress and the math catalog before anything else, so the
            // book lists below are fetched with the progress already applied.
            val showAddButton = getTextbookProgress(kidId)
            mathAutoSelected.value = !showAddButton
            // Book lists are requested only when at least one progress request reported success.
            if (!mathAutoSelected.value) {
                // 初始加载【语文 英语 数学】 课本信息
                fetchBooks(
                    grade = grade,
                    subject = CategoryType.CHINESE.value,
                    semester = 0
                )
                // Each fetchBooks may finish at once from the local cache or later through its
                // callback, so the subjects can fill in any order.
                fetchBooks(
                    grade = grade,
                    subject =  CategoryType.MATH.value,
                    semester = 0
                )
                fetchBooks(
                    grade = grade,
                    subject =  CategoryType.ENGLISH.value,
                    semester = 0
                )
            }
        }
    }


    /**
     * 获取用户上次提交的进度
     */
    private suspend fun fetchCommonTextbookProgress(
        kidId: String,
        isResetBookInfo: Boolean = false
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val url = "api/app/v1/kid/progress/current/listall"
        val params = mapOf("kidId" to kidId)
        val call = RetrofitUtil.apiService().post(url, params)
        RetrofitUtil.callMap().put(url, call)
        // The last argument is the inverse of isResetBookInfo, so a reset request tells the
        // callback not to do whatever that flag controls.
        call.enqueue(TextbookProgressCallback(url, true, false, continuation, this@EditProgressVM, !isResetBookInfo))
    }


    /**
     * Fire-and-forget wrapper; forceRefresh = true skips the cached catalog for the current math
     * textbook.
     */
    fun fetchMathKnowledgeCatalog(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            refreshMathTextbookProgress(forceRefresh)
        }
    }

    /**
     * 获取课本进度（通用进度与数学进度并行获取）
     * @param kidId 儿童ID
     * @param isResetBookInfo 是否重置书本信息
     * @return 获取是否成功（至少一项成功即为true）
     */
    suspend fun getTextbookProgress(
        kidId: String,
        isResetBookInfo: Boolean = false
    ): Boolean {
        // Trace output goes through the error log level even on normal runs.
        Logger.error(
            TRACE_TAG,
            "getTextbookProgress start kidId=$kidId isResetBookInfo=$isResetBookInfo mathTextbookId=${mathTextbookId.value} selectedTextbookId=${selectedTextbookId.value}"
        )
        // supervisorScope keeps one failing request from cancelling the other, but await still
        // rethrows that child's exception to the caller.
        return supervisorScope {
            val commonProgress = async { fetchCommonTextbookProgress(kidId, isResetBookInfo) }
            // isResetBookInfo doubles as forceRefresh, so a reset always bypasses the catalog
            // cache.
            val mathProgress = async { refreshMathTextbookProgress(isResetBookInfo) }
            val commonResult = commonProgress.await()
            val mathResult = mathProgress.await()

            // Runs only after both requests have finished, so the chapter lists use the textbook
            // IDs current at that moment.
            refreshLessonLists()
            // Succeeds if either part did, e.g. common true and math false gives true.
            commonResult || mathResult
        }
    }

    /**
     * 拉取数学的知识清单（考察知识点）
     */
    private suspend fun fetchMathKnowledgeSelection(
        forceRefresh: Boolean = false
    ): Boolean {
        // Without a math textbook no request is sent. resetState() with its default keeps the
        // textbook fields but clears groups, selections and originals, and false is returned.
        if (mathTextbookId.value.isEmpty()) {
            Logger.error(
                TRACE_TAG,
                "fetchMathKnowledgeSelection skipped because mathTextbookId is empty"
            )
            resetState()
            return false
        }
        Logger.error(
            TRACE_TAG,
            "fetchMathKnowledgeSelection start forceRefresh=$forceRefresh mathTextbookId=${mathTextbookId.value}"
        )
        return suspendCancellableCoroutine { continuation ->
            val url = "api/app/v1/kid/progress/math/knowledge/selection"
            val params = mapOf("kidId" to kidId)
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)

            // The continuation is resumed by the callback; forceRefresh is passed along to it.
            call.enqueue(MathSelectionCallback(url, true, false, continuation, this@EditProgressVM, forceRefresh))
        }
    }

    /**
     * 选择课本（切换语文、数学或英语课本）
     * @param category 科目类型
     * @param bookId 课本ID
     */
    fun selectTextbook(category: CategoryType, bookId: String) {
        // Each branch rebuilds that subject's flat lesson list from the grade-book entry whose key
        // equals bookId. With no match the list stays empty but the textbook ID is still set.
        when (category) {
            CategoryType.CHINESE -> {
                // 更新语文课本信息
                chineseLessons.clear()
                chineseGradeBook?.lesson?.firstOrNull {it.key == bookId}?.let { lesson ->
                    lesson.value?.forEach { content ->
                        content.value?.let { chineseLessons.addAll(it) }
                    }
                }
                chineseTextbookId.value = bookId
            }

            CategoryType.MATH -> {
                // 更新数学课本信息
                mathLessons.clear()
                mathGradeBook?.lesson?.firstOrNull {it.key == bookId}?.let { lesson ->
                    lesson.value?.forEach {content ->
                        content.value?.let { mathLessons.addAll(it) }
                    }
                }
                mathTextbookId.value = bookId
                // The new math textbook can belong to another grade or semester, so the key used
                // for group selection is rebuilt here.
                updateMathGradeSemester()
            }

            CategoryType.ENGLISH -> {
                englishLessons.clear()
                englishGradeBook?.lesson?.firstOrNull {it.key == bookId}?.let { lesson ->
                    lesson.value?.forEach {content ->
                        content.value?.let { englishLessons.addAll(it) }
                    }
                }
                englishTextbookId.value = bookId
            }

            else -> {}
        }
        // Set for every category, including ones outside the three branches.
        selectedTextbookId.value = bookId
    }

    /**
     * 设置科目的课本信息
     * @param category 科目类型（1 语文，2 数学，3 英语）
     * @param bookInfo 课本数据
     */
    fun setGradeBookData(category: Int, bookInfo: GradeBookData) {
        // Codes follow the subject numbers also sent in saveProgress: 1 Chinese, 2 math, 3
        // English. Any other value stores nothing but still refreshes the lists.
        when (category) {
            1 -> chineseGradeBook = bookInfo
            2 -> {
                mathGradeBook = bookInfo
                mathDataLoaded.value = true
                updateMathGradeSemester()
                // Only picks a group if none has been auto-selected since the last reset.
                autoSelectMathGroup()
            }
            3 -> englishGradeBook = bookInfo
        }
        // The new book data may contain the textbook that is already selected, so the chapter
        // lists are rebuilt at once.
        refreshLessonLists()
    }

    /**
     * 获取课本列表
     * @param category 科目类型
     * @return 课本列表
     */
    fun getTextbooks(category: CategoryType): List<BookInfoBean> {
        // Returns an empty list until that subject's grade book has been set.
        return when (category) {
            CategoryType.CHINESE -> chineseGradeBook?.textbook ?: emptyList()
            CategoryType.MATH -> mathGradeBook?.textbook ?: emptyList()
            CategoryType.ENGLISH -> englishGradeBook?.textbook ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * 分组是否展开
     */
    fun isGroupExpanded(groupKey: String): Boolean = groupExpandedMap[groupKey] == true

    /**
     * 自动选择数学年级
     */
    fun autoSelectMathGroup() {
        if (!mathAutoSelectedFlag.value) {
            // The latch is set only when a group was actually chosen, so an early call with no
            // groups lets a later call try again.
            if (selectMathGroup()) {
                mathAutoSelectedFlag.value = true
            }
        }
    }

    /**
     * 处理返回键
     */
    fun onBackPressed() {
        // A first press only cancels a pending deselection prompt; the edit comparison runs on the
        // next press.
        if (hintState.hasDeselection()) {
            hintState.clearDeselection()
        } else {
            // Selections are compared as sets by size plus containment, so [a, b] and [b, a] count
            // as unchanged; the remarks and enableExtend are not part of the check.
            if (chineseTextbookId.value == originalChineseTextbookId
                && mathTextbookId.value == originalMathTextbookId
                && englishTextbookId.value == originalEnglishTextbookId
                && selectedChineseIds.size == originalChineseIds.size
                && selectedChineseIds.containsAll(originalChineseIds)
                && selectedMathIds.size == originalMathIds.size
                && selectedMathIds.containsAll(originalMathIds)
                && selectedEnglishIds.size == originalEnglishIds.size
                && selectedEnglishIds.containsAll(originalEnglishIds)
            ) {
                ZNavigator.back()
            } else {
                // Unsaved differences keep the user on the page and ask for save confirmation
                // instead.
                showSaveConfirm.value = true
            }

        }
    }

    /**
     * 获取课本对应的选择课本信息
     * @param category 目录类别
     */
    fun getLessonIndex(category: CategoryType): Int {
        // Finds the chosen lesson by combineId in the flat lesson list of the subject.
        val lessonIndex = when (category) {
            CategoryType.CHINESE -> chineseLessons.indexOfFirst { it.combineId == chineseLessonCombineId.value }
            CategoryType.MATH -> mathLessons.indexOfFirst { it.combineId == mathLessonCombineId.value }
            CategoryType.ENGLISH -> englishLessons.indexOfFirst { it.combineId == englishLessonCombineId.value }
            else -> 0
        }
        // A missing lesson falls back to the first, e.g. combineId not found gives -1, which
        // becomes 0.
        return if (lessonIndex == -1) 0 else lessonIndex
    }

    /**
     * 切换课本后重置当前科目的进度
     * @param needBack 是否需要返回
     */
    fun onChangeTextbook(needBack: Boolean = false) {
        // 判断课本是否变化
        val isDataChange = selectedTextbookId.value != originalTextbookId || selectedUnit.value != originalUnit
        Logger.error(
            TRACE_TAG,
            "onChangeTextbook needBack=$needBack category=${currentCategory.value} isDataChange=$isDataChange selectedTextbookId=${selectedTextbookId.value} originalTextbookId=$originalTextbookId"
        )
        // Nothing is sent when both textbook and unit match their originals.
        if (!isDataChange) {
            return
        }
        // The reset request always sends an empty unit, whatever selectedUnit holds.
        val url = "api/app/v1/kid/progress/reset"
        val params = mapOf(
            "kidId" to kidId,
            "subject" to currentCategory.value,
            "textbookId" to selectedTextbookId.value,
            "unit" to ""
        )
        val call = RetrofitUtil.apiService().post(url, params)
        RetrofitUtil.callMap().put(url, call)
        // needBack is handed to the callback together with this model.
        call.enqueue(ChangeTextbookCallback(url, true, false, this, needBack))
    }

    /**
     * 选择完课本，点击提交
     */
    fun confirmTextbookSelection() {
        if (selectedTextbookId.value == originalTextbookId && selectedUnit.value == originalUnit) {
            // 用户选择的就是原来的值，直接返回并重置状态
            selectTextbook(currentCategory, originalTextbookId)
            // Only the Chinese dirty flag is cleared, whichever subject is current.
            chineseDirty.value = false
        } else {
            // 用户选择了新的值，显示确认弹窗
            showDiscardDialog.value = true
        }
    }

    /**
     * 已经展示过，后续不再展示了
     */
    fun dismissProgressTips() {
        // Persists the choice for later openings; the visible state is left to hideTips.
        SharedPrefUtils.commitBoolean(TIPS_KEY, false)
    }

    private suspend fun refreshMathTextbookProgress(forceRefresh: Boolean = false): Boolean {
        // Captured before the request so the callback gets the textbook ID that was current when
        // it was sent.
        val targetTextbookId = mathTextbookId.value
        Logger.error(
            TRACE_TAG,
            "fetchMathKnowledgeCatalog start forceRefresh=$forceRefresh currentTextbookId=$targetTextbookId cacheHit=${catalogCache.containsKey(targetTextbookId)}"
        )
        // The cache is used only without forceRefresh and with a known textbook ID; an empty ID
        // always goes to the network.
        if (!forceRefresh && targetTextbookId.isNotEmpty()) {
            catalogCache[targetTextbookId]?.let { cached ->
                Logger.error(
                    TRACE_TAG,
                    "fetchMathKnowledgeCatalog use cache textbookId=$targetTextbookId"
                )
                applyCatalog(cached)
                // Even on a cache hit the kid's current selection is fetched again, and its result
                // becomes this method's result.
                return fetchMathKnowledgeSelection(forceRefresh)
            }
        }
        return suspendCancellableCoroutine { continuation ->
            val url = "api/app/v1/kid/progress/math/knowledge/catalog"
            val params = mapOf(
                "kidId" to kidId
            )
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)
            call.enqueue(MathTextbookProgressCallback(url, true, false, this@EditProgressVM, continuation, forceRefresh, targetTextbookId))
        }
    }

    /**
     * 根据类别更新已选填的数据
     * @param categoryType 目录类型
     * @param lessonIds 要取消选择的课程ID列表
     */
    fun updateSelectedLessons(categoryType: CategoryType, lessonIds: List<String>) {
        val targetList = when (categoryType) {
            CategoryType.CHINESE -> selectedChineseIds
            CategoryType.MATH -> selectedMathIds
            CategoryType.ENGLISH -> selectedEnglishIds
            else -> return
        }

        // Keeps only IDs that are actually selected, in the argument's order; when none are,
        // nothing happens.
        val filteredList = lessonIds.filter { it in targetList }.toList()
        if (filteredList.isNotEmpty()) {
            // If the hint state takes over the deselection, removal waits until
            // removeDeselectedLessons; otherwise the IDs are removed right away.
            if (!hintState.tryStartDeselection(categoryType, filteredList)) {
                targetList.removeAll(filteredList.toSet())
            }
        }
    }

    private fun refreshGroupsAndSelection() {
        // selectMathGroup also syncs the groups itself, so the first call only matters when there
        // are no groups yet.
        syncGroups()
        selectMathGroup()
    }

    fun saveProgress(needBack: Boolean = false) {
        // Every knowledge-point code in the loaded catalog, whether selected or not.
        val selectedMathCodes = getSelectedMathCodes()
        val url = "api/app/v1/kid/progress/update/all"
        // Filters the selection against the catalog when one is loaded, e.g. selected [A, B] with
        // catalog {A, C} sends [A]; with no catalog all selected IDs are sent.
        val mathSelectIds = selectedMathIds.toList().let { ids ->
            if (selectedMathCodes.isNotEmpty()) ids.filter { it in selectedMathCodes } else ids
        }
        // Chinese and English send textbook, units and remark; math sends only its codes and the
        // extend flag, with no textbook ID.
        val params = mapOf(
            "kidId" to kidId,
            "subjectList" to listOf(
                SubmitProgressBean(
                    textbookId = chineseTextbookId.value,
                    subject = 1,
                    unitList = selectedChineseIds.toList(),
                    currentUnit = chineseRemark.value
                ),
                mapOf(
                    "subject" to 2,
                    "zsdCodes" to mathSelectIds,
                    "enableExtend" to enableExtend.value
                ),
                SubmitProgressBean(
                    textbookId = englishTextbookId.value,
                    subject = 3,
                    unitList = selectedEnglishIds.toList(),
                    currentUnit = englishRemark.value
                )
            )
        )
        val call = RetrofitUtil.apiService().post(url, params)
        RetrofitUtil.callMap().put(url, call)
        // needBack goes to the callback together with this model.
        call.enqueue(SaveProgressCallback(url, true, false, this, needBack))
    }

    private fun fetchBooks(grade: Int, subject: Int, semester: Int) {
        // 优先使用已缓存的课本数据
        loadGradeBook(currentGrade, subject.toString())?.let {
            // The subject value is used as the category code that setGradeBookData expects.
            setGradeBookData(category = subject, bookInfo = it)
            return
        }
        val url = "api/app/v1/enums/lesson/list"
        val params = mapOf(
            "grade" to grade,
            "subject" to subject,
            "semester" to semester
        )
        val call = RetrofitUtil.apiService().post(url, params)
        RetrofitUtil.callMap().put(url, call)

        call.enqueue(FetchBooksCallback(url, true, false, this, subject, currentGrade))
    }

    fun removeDeselectedLessons() {
        // Returns without change when no deselection is pending.
        val info = hintState.consumeDeselection() ?: return
        // Only Chinese and English selections are trimmed; for other categories the pending info
        // is consumed and nothing is removed.
        val targetList = when (info.categoryType) {
            CategoryType.CHINESE -> selectedChineseIds
            CategoryType.ENGLISH -> selectedEnglishIds
            else -> return
        }
        targetList.removeAll(info.lessonIds.toSet())
    }

    fun hideTips() {
        showProgressTips.value = false
    }


    /**
     * Built from the catalog groups, so it is empty until a catalog has been applied.
     */
    fun getSelectedMathCodes(): Set<String> = mathGroups
        .flatMap { it.items }
        .map { it.zsdCode }
        .toSet()


    fun addMathCodes(codes: List<String>): Boolean {
        // 1. 检查是否有新代码需要添加
        val newCodes = codes.toList().filter { it !in selectedMathIds }
        // Nothing new counts as success.
        if (newCodes.isEmpty()) return true

        // 2. 检查是否超出最大限制
        if (selectedMathIds.size + newCodes.size > MAX_MATH_CODES) {
            "太多了".showShortAppText()
            return false
        }

        // 3. 批量添加新代码
        selectedMathIds.addAll(newCodes)
        return true
    }

    /**
     * 应用数据
     */
    private fun applyCatalog(catalog: MathKnowledgeCatalogData) {
        val textbookName = catalog.textbookName
        if (!textbookName.isNullOrEmpty()) {
            // An empty or missing name keeps the previously shown one.
            mathTextbookName.value = catalog.textbookName
        }
        mathGroups.clear()
        // Missing grade, semester or status become 0. Points lacking a code or name are dropped,
        // and groups left with no points are removed.
        mathGroups.addAll((catalog.groups?: emptyList()).map { group ->
                MathKnowledgeGroupUi(
                    grade = group.grade?: 0,
                    semester = group.semester?: 0,
                    items = (group.knowledgePoints?: emptyList()).mapNotNull { knowledge ->
                        val zsdCode = knowledge.zsdCode
                        val zsdName = knowledge.zsdName
                        if (zsdCode != null && zsdName != null) {
                            MathKnowledgePointUi(
                                zsdCode = zsdCode,
                                zsdName = zsdName,
                                status = knowledge.status ?: 0
                            )
                        } else {
                            null
                        }
                    }
                )
            }
            .filter { it.items.isNotEmpty() })

        // 数据应用后立即同步groups并尝试选择默认组
        syncGroups()
        // Groups are synced first so the expanded map has every key before a default group is
        // picked.
        autoSelectMathGroup()
    }

    /**
     * 重置状态
     */
    private fun resetState(
        resetTextbook: Boolean = false
    ) {
        // Textbook fields are cleared only on request, so callers that keep the book keep its
        // grade-semester key.
        if (resetTextbook) {
            mathTextbookId.value = ""
            mathTextbookName.value = ""
            mathLessonCombineId.value = ""
            mathGradeSemester.value = ""
            mathDataLoaded.value = false
        }
        mathGroups.clear()
        groupExpandedMap.clear()
        selectedMathGroup.value = null
        selectedMathIds.clear()
        // Originals are cleared along with the selection, so a later back press compares against
        // an empty baseline.
        originalMathIds.clear()
        gradeSemesterText.value = ""
        mathEnabled.value = true
        enableExtend.value = false
        // Re-arms automatic group selection for the next catalog.
        mathAutoSelectedFlag.value = false
    }
    /**
     * 更新数学课本对应的年级学期
     */
    private fun updateMathGradeSemester() {
        // Looks up the current math textbook in the grade book, e.g. grade 4 and semester 2 give
        // "4-2"; no book or no match gives "".
        mathGradeSemester.value = mathGradeBook?.textbook
            ?.firstOrNull { it.textbookId == mathTextbookId.value }
            ?.let { "${it.grade}-${it.semester}" } ?: ""
    }
    /**
     * 同步分组的展开状态
     */
    private fun syncGroups() {
        // Builds the set of keys the current groups use.
        val gradeKeys =  mathGroups.map { "${it.grade}-${it.semester}" }.toSet()
        // 移除不存在的key
        groupExpandedMap.keys
            .filterNot(gradeKeys::contains)
            .forEach {
                // filterNot makes a separate list first, so entries are removed from the map
                // without iterating its live key set.
                groupExpandedMap.remove(it)
            }
        // 为新的key添加默认值，默认收起
        gradeKeys.forEach { key ->
            if (groupExpandedMap[key] == null) {
                // New groups start collapsed; existing keys keep their state.
                groupExpandedMap[key] = false
            }
        }
    }
    /**
     * 切换分组的展开状态
     */
    fun toggleGroupExpanded(groupKey: String) {
        // A key not in the map counts as collapsed, so the first toggle expands it.
        groupExpandedMap[groupKey] = !(groupExpandedMap[groupKey] ?: false)
    }

    /**
     * 默认选中分组
     */
    fun selectMathGroup(): Boolean {
        // Needs groups to choose from.
        if (mathGroups.isEmpty()) return false
        val targetGroupKey = mathGradeSemester.value
        // Waits while the key is empty and the grade book hasn't arrived; once it has, an empty
        // key falls back to the first group.
        if (targetGroupKey.isEmpty() && !mathDataLoaded.value) {
            return false
        }
        syncGroups()
        // An unmatched key falls back to index 0, e.g. groups "3-1" and "3-2" with key "5-1"
        // select "3-1".
        val targetIndex = mathGroups.indexOfFirst {
            "${it.grade}-${it.semester}" == targetGroupKey
        }.takeIf { it >= 0 } ?: 0
        mathGroups.forEachIndexed { index, group ->
            val isSelected = index == targetIndex
            // Only the chosen group stays expanded, e.g. key "3-2" expands "3-2" and collapses
            // "3-1".
            groupExpandedMap["${group.grade}-${group.semester}"] = isSelected
            if (isSelected) {
                selectedMathGroup.value = "${group.grade}-${group.semester}"
            }
        }
        // Returns true even when the first group was used as a fallback.
        return true
    }


    /**
     * 刷新选择的课程表数据
     */
    private fun refreshLessonLists() {
        // Chapters are replaced only when a matching entry exists; an unmatched textbook ID leaves
        // the previous chapters in place.
        chineseGradeBook?.let { pool ->
            val textbookId = chineseTextbookId.value
            if (textbookId.isNotEmpty()) {
                pool.lesson?.let {
                    it.firstOrNull { it.key == textbookId }?.let { info ->
                        chineseChapters.clear()
                        info.value?.let { chineseChapters.addAll(it) }
                    }
                }
            }
        }
        mathGradeBook?.let {
            pool ->
            val textbookId = mathTextbookId.value
            if (textbookId.isNotEmpty()) {

                pool.lesson?.let {
                    it.firstOrNull { it.key == textbookId }?.let { info ->
                        mathChapters.clear()
                        info.value?.let { mathChapters.addAll(it) }
                    }
                }
                // Math also rebuilds its grade-semester key and may auto-select a group, since the
                // chosen book may have changed.
                updateMathGradeSemester()
                autoSelectMathGroup()
            }
        }
        englishGradeBook?.let {
            pool ->
            val textbookId = englishTextbookId.value
            if (textbookId.isNotEmpty()) {
                pool.lesson?.let {
                    it.firstOrNull { it.key == textbookId }?.let { info ->
                        englishChapters.clear()
                        info.value?.let { englishChapters.addAll(it) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Upper bound on selected math codes enforced by addMathCodes.
         */
        const val MAX_MATH_CODES = 10
        const val TRACE_TAG = "EditProgressTrace"
        /**
         * SharedPreferences key shared by the constructor read and dismissProgressTips.
         */
        const val TIPS_KEY = "show_edit_progress_tips"

        /**
         * Lets code with only the model reach its private selection fetch.
         */
        internal suspend fun fetchMathSelectionFromVm(vm: EditProgressVM, forceRefresh: Boolean) = vm.fetchMathKnowledgeSelection(forceRefresh)
    }
}
