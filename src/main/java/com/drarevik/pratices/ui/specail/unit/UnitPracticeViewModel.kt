/*
 * Holds the Compose-observable state for picking a grade, a textbook and its units before a unit
 * practice in the Chinese or English category. When a child is present at construction, it
 * requests that child's current progress and the grade options, passing this view model to the
 * response callbacks. getChapterList fills allChapters from the remote lesson list of the selected
 * textbook, or from cached grade book data when that request yields nothing. filterChapters then
 * derives filteredChapters. selectedKeys, textbookId and filterMode together form the
 * PracticeParams sent by startPractice.
 */
package com.drarevik.pratices.ui.specail.unit

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.pratices.R as R1
import com.tortetra.base.loadCheckOptions
import com.tortetra.base.loadGradeBook
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.model.KVBean
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.base.model.OneBookInfo
import com.tortetra.base.util.BookManager
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PracticeType
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class UnitPracticeViewModel(val categoryType: CategoryType): ViewModel() {
    val _loading = mutableStateOf(false)
    val _refreshing = mutableStateOf(false)
    val allChapters = mutableStateListOf<ChapterInfoBean>()      // 所有单元信息
    val filteredChapters = mutableStateListOf<ChapterInfoBean>() // 过滤之后的完形单元
    val textbooks = mutableStateListOf<BookInfoBean>() // 教材信息
    val selectedKeys = mutableStateListOf<String>() // 选中数据
    val bookPickerOpen = mutableStateOf(false)
    /**
     * Read once at construction; grade falls back to 0 when there is no child or the child has no
     * grade.
     */
    var child:ChildInfo? = Interfaces.userProvider.currentChild
    var grade = child?.grade?:0
    val booksLoading = mutableStateOf(false) // 加载中
    /** Whether the start button is enabled: some unit is selected. */
    val openUnitNotLevel = mutableStateOf(false)

    val textbookName = mutableStateOf("")
    val textbookId = mutableStateOf("")
    val unitKey = mutableStateOf("")
    val gradeOptions = mutableStateListOf<KVBean>()


    /**
     * Only the Chinese filter reads this value; it is also sent as wordSettingType when practice
     * starts.
     */
    val filterMode = mutableIntStateOf(2)     // 1:字词 2:词语 3:课文字词
    /**
     * Keys have the form "grade_categoryValue", for example "3_1". An entry is written only when
     * BookManager's callback runs, so a grade whose fetch never reached the callback is fetched
     * again next time.
     */
    val loadedKeys = mutableMapOf<String,Boolean>()
    val gradeLoading = mutableStateOf(false)


    init {
        // With no child, no request is made and the screen stays in the loading state.
        if(child == null){
            _loading.value = true
        } else {
            getBookInfo()
            getOptionsData()
        }
    }

    /**
     * childId comes from the avatar state, not the child field. unitIdList is a copy of
     * selectedKeys, so later selection changes do not affect the started practice.
     */
    fun startPractice(){
        Interfaces.practiceProvider.startPractice(
            PracticeParams(
                categoryId = categoryType.value,
                childId = Interfaces.getUserProvider().getAvatarState().value,
                practiceType = PracticeType.UNIT,
                title = if(categoryType == CategoryType.CHINESE) R1.string.I1.getString2() else R1.string.L1.getString2(),
                textbookId = textbookId.value,
                unitIdList = selectedKeys.toList(),
                wordSettingType = filterMode.intValue
            ),viewModelScope
        )
    }

    fun changeGrade(grade: Int) {
        // Clearing the textbook id makes getChapterList pick the first textbook of the new grade.
        // Clearing selectedKeys drops unit keys that belonged to the old textbook.
        this.grade = grade
        textbookId.value = ""
        textbookName.value = ""
        getGradeBooks(this.grade, categoryType)
        selectedKeys.clear()
    }

    // 筛选数据
    fun filterChapters() {
        // Example for mode 1: a lesson with chnWordCount 0 and chnPhraseCount 3 gives 0+3 > 0, so
        // it is kept. Mode 2 sums phrases and custom phrases, mode 3 counts phrases only, and any
        // other mode drops every lesson. Null counts are treated as 0.
        filteredChapters.clear()

        fun chnFilter(
            it: LessonInfoBean
        ) = when (filterMode.intValue) {
            1 -> {
                // 取字词
                val chn = it.chnWordCount ?: 0
                val xj_chn = it.chnPhraseCount ?: 0
                chn+xj_chn > 0
            }

            2 -> {
                // 取词语
                val chn = it.chnPhraseCount ?: 0
                val xj_chn = it.chnCustomPhraseCount ?: 0
                chn+xj_chn > 0
            }

            3 -> {
                // 课文字词
                val chn = it.chnPhraseCount ?: 0
                chn > 0
            }

            else -> {
                false
            }
        }

        val subFilter = { it: LessonInfoBean ->
            val eng = it.count ?: 0
            eng > 0
        }

        // A chapter is added only if at least one lesson passes. copy replaces its lessons with
        // just the passing ones, so allChapters keeps the unfiltered lists. Other categories leave
        // filteredChapters empty.
        allChapters.forEach { ch: ChapterInfoBean ->
            if(categoryType == CategoryType.CHINESE){
                // 筛选全部章节下面全部单元中的内容
                if(ch.value?.any(::chnFilter) == true) {
                    filteredChapters.add(ch.copy(key = ch.key, value = ch.value?.filter(::chnFilter)))
                }
            } else if(categoryType == CategoryType.ENGLISH){
                if(ch.value?.any(subFilter) == true) {
                    filteredChapters.add(ch.copy(key = ch.key, value = ch.value?.filter(subFilter)))
                }
            }

        }
    }

    // 读取学生当前进度
    fun getBookInfo() {
        _loading.value = false
        val loadProgressSummary =
            RetrofitUtil.service.post("api/app/v1/kid/progress/current/summary", mapOf("kidId" to child?.kidId,"subject" to categoryType.value))
        // The call is stored in callMap under its path, replacing any earlier call stored under
        // the same key.
        RetrofitUtil.callMap["api/app/v1/kid/progress/current/summary"] = loadProgressSummary
        loadProgressSummary.enqueue(
            BookInfoCallback("api/app/v1/kid/progress/current/summary", true, false, this)
        )
    }

    // 从缓存的数据中加载对应教材,单元,小节
    fun getBookOptionInfo() {
        // On a cache miss, the grade's lesson list is fetched with semester 0 and handed to
        // BookOptionInfoCallback. On a hit, the cached data goes straight to getChapterList.
        val bookInfo = loadGradeBook(grade, categoryType.value.toString())
        if (bookInfo == null) {
            val request = mapOf("grade" to grade, "subject" to categoryType.value, "semester" to 0)
            val apiKey = "api/app/v1/enums/lesson/list"
            val lessonCall =
                RetrofitUtil.service.post(apiKey, request)
            RetrofitUtil.callMap[apiKey] = lessonCall
            lessonCall.enqueue(
                BookOptionInfoCallback(apiKey, true, false, this, Ref.ObjectRef())
            )
        } else {
            getChapterList(bookInfo)
        }
    }

    // 数据来源于缓存或者网络,更新UI
    fun getChapterList(bookInfo: GradeBookData) {
        viewModelScope.launch {
            // The first textbook is taken only when none is selected, so an existing choice
            // survives a reload.
            if (textbookId.value.isNullOrBlankText()) {
                textbookId.value = bookInfo.textbook?.firstOrNull()?.textbookId ?: ""
                textbookName.value = bookInfo.textbook?.firstOrNull()?.name ?: ""
            }

            // If the grade data has no textbook either, the chapter and textbook lists are left
            // untouched.
            if (textbookId.value.isNullOrBlankText()) return@launch

            // 加载远程教材信息
            val remoteBooksInfo = getRemoteBookInfo()

            // Fallback path: it takes the cached lessons whose key equals the textbook id, then
            // removes lessons whose count is exactly 0. Lessons with a null count are kept.
            if (remoteBooksInfo == null) {
                allChapters.clear()
                bookInfo.lesson?.firstOrNull { it.key == textbookId.value }?.apply {
                    allChapters.addAll(this.value!!)
                }

                allChapters.forEach { bean ->
                    val lesson = bean.value?.toMutableList()
                    lesson?.removeAll { it.count == 0 }
                    bean.value = lesson
                }
            } else {
                // Each remote unit becomes a chapter keyed by its unitName, and null lessons
                // become an empty list. If units is null, allChapters keeps its previous contents.
                remoteBooksInfo.units?.apply {
                    allChapters.clear()
                    allChapters.addAll(this.map {
                        ChapterInfoBean(key =  it.unitName, value = it.lessons ?: emptyList())
                    })
                }
            }
            filteredChapters.clear()
            filterChapters()

            // 更新教材信息
            bookInfo.textbook?.firstOrNull { it.textbookId == textbookId.value }?.apply {
                textbookName.value = this.name
            }
            textbooks.clear()
            bookInfo.textbook?.apply { textbooks.addAll(this) }
        }

    }

    /**
     * Suspends until RemoteBookInfoCallback resumes the continuation. Any result that is not a
     * OneBookInfo turns into null, which sends getChapterList to the cached data.
     */
    private suspend fun getRemoteBookInfo(): OneBookInfo? = suspendCancellableCoroutine<Any?> { cont ->
        val bookInfoCall =
            RetrofitUtil.service.post("api/app/v1/enums/textbook/lesson", mapOf("textbookId" to textbookId.value))
        RetrofitUtil.callMap["api/app/v1/enums/textbook/lesson"] = bookInfoCall
        bookInfoCall.enqueue(RemoteBookInfoCallback("api/app/v1/enums/textbook/lesson", true, false, cont))
    } as? OneBookInfo

    // 获得某一个年级的教材目录
    fun getGradeBooks(grade: Int, categoryType: CategoryType) {
        viewModelScope.launch {
            var bookInfo = loadGradeBook(this@UnitPracticeViewModel.grade, categoryType.value.toString())
            val cachedKey = "${grade}_${categoryType.value}"
            gradeLoading.value = false
            // The remote book list is fetched at most until one callback has succeeded for this
            // grade and category. The callback may replace the locally cached bookInfo.
            if(!loadedKeys.containsKey(cachedKey)){
                val remoteSuccess = BookManager.getRemoteBooks(grade,categoryType.value,0){ _: Int, bookData: GradeBookData? ->
                    bookInfo = bookData
                    loadedKeys[cachedKey] = true
                }
                // 如果远程加载不成功,并且本地没有缓存
                if(!remoteSuccess && bookInfo == null){
                    gradeLoading.value = true
                }
            }

            // The textbook list is replaced by whatever data is available; with none, it ends up
            // empty.
            textbooks.clear()
            bookInfo?.textbook?.apply { textbooks.addAll(this) }
        }
    }

    // 加载年级信息
    private fun getOptionsData() {
        // 先从缓存中加载,没有缓存才读取网络
        loadCheckOptions()?.grade?.apply {
            gradeOptions.clear()
            gradeOptions.addAll(this)
            return
        }
        // The request runs only when the cached options or their grade list is null. The return
        // inside apply exits getOptionsData itself.
        val options = RetrofitUtil.service.post("api/app/v1/enums/common/list", mapOf<String, Any>())
        RetrofitUtil.callMap["api/app/v1/enums/common/list"] = options
        options.enqueue(OptionsCallback("api/app/v1/enums/common/list", true, false, this))
    }

    /**
     * Clears the selection and the chapter lists, then reloads only the textbook list for the
     * current grade. The chapters stay empty until getChapterList runs again.
     */
    fun resetState() {
        _loading.value = false
        textbookId.value = ""
        textbookName.value = ""
        unitKey.value = ""
        selectedKeys.clear()
        allChapters.clear()
        filteredChapters.clear()
        getGradeBooks(grade, categoryType)
    }
}
