/*
 * Backs a Compose screen where a parent manages custom Chinese words per textbook lesson. On
 * creation it asks the server for the kid's current textbook, loads that book's lessons, and loads
 * the grade options. Lessons are shown as a flat reactive list of chapter, lesson and words rows,
 * and expanding a lesson inserts a words row fetched once per lesson. Network calls are Retrofit
 * enqueues, most wrapped in suspendCancellableCoroutine so coroutines can await the callback. The
 * submitting flag allows only one add, delete or first-time lesson fetch at a time.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.base.loadCheckOptions
import com.tortetra.base.loadGradeBook
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.model.KVBean
import com.tortetra.base.util.BookManager
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.projectbase.model.ChildInfo
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * showGradeEdit is only handed out through isGradeSelectable; nothing in this class branches on
 * it.
 */
class ChineseDailyWordsManageViewModel(val showGradeEdit: Boolean = false) : ViewModel() {

    val bookLoading = mutableStateOf(false)
    val submitting = mutableStateOf(false)
    val editMode = mutableStateOf(false)
    /**
     * Read once at construction, so a later switch of the current child isn't picked up; grade
     * falls back to 0 when there is no child.
     */
    var child: ChildInfo? = Interfaces.userProvider.currentChild()
    var grade: Int = child?.grade ?: 0
    val chapters = mutableStateListOf<ChapterInfoBean>()
    val books = mutableStateListOf<BookInfoBean>()
    val lessonsLoading = mutableStateOf(false)
    val bookName = mutableStateOf("")
    val bookId = mutableStateOf("")
    val lessonKey = mutableStateOf("")
    val gradeOptions = mutableStateListOf<KVBean>()
    /**
     * Keys are "<grade>_<category value>" and are marked only from the BookManager callback, so a
     * load that never delivers data is retried on the next call.
     */
    val loadedKeys = mutableMapOf<String, Boolean>()
    /**
     * Despite its name, getGradeBooks sets this to true when neither the local grade book nor
     * BookManager produced data, and showNetError exposes it.
     */
    val savingWord = mutableStateOf(false)
    /**
     * Flat display order: each CHAPTER row, then its LESSON rows, with at most one WORDS row
     * placed directly after an expanded LESSON row.
     */
    val displayItems = mutableStateListOf<DiyWordListItem>()
    /**
     * Per-lesson cache of fetched WORDS rows, so collapsing and expanding again reuses the same
     * row object along with any phrases added or removed in it.
     */
    val expandedWordItems = mutableMapOf<String, DiyWordListItem>()
    var searchText = ""
    var subjectName = ""
    var gradeLabel = ""

    /**
     * getBookInfo returns at once after enqueueing its request; getOptionsData may fill
     * gradeOptions synchronously from the local options or enqueue its own request.
     */
    init {
        getBookInfo()
        getOptionsData()
    }

    // The names the words page and the textbook change view use for the members here.
    val emptyHint get() = lessonKey
    val textbookId: String get() = bookId.value
    fun selectedBookId() = bookId
    fun selectedBookName() = bookName
    fun showBookChange() = bookLoading
    fun showNetError() = savingWord
    fun bookList() = books
    fun gradeList() = gradeOptions
    fun currentGrade() = grade
    fun isGradeSelectable() = showGradeEdit
    fun setCurrentGrade(value: Int) {
        grade = value
    }
    fun onGradeChanged(value: Int) = changeGrade(value)
    fun loadBookList(grade: Int, categoryType: CategoryType) = getGradeBooks(grade, categoryType)
    /**
     * textbookId is not used: this always loads books for the stored grade.
     */
    fun fetchTextbooks(textbookId: String, categoryType: CategoryType) = getGradeBooks(grade, categoryType)
    fun loadBookInfo() = getBookInfo()
    fun removeDiyWord(lessonId: String, pid: String) = onDeleteDiyWord(lessonId, pid)
    fun toggleLessonExpand(lessonId: String, isToExpand: Boolean) = onLessonCLick(lessonId, isToExpand)
    fun saveDiyWord(lessonId: String, words: String) = onAddDiyWord(lessonId, words)

    /** A new textbook was chosen: its lessons and custom words are loaded again. */
    fun onBookChanged() {
        viewModelScope.launch { getRemoteBookInfo() }
    }

    /**
     * Clears the selected book and chapters, then reloads the Chinese book list for the current
     * grade.
     */
    private fun resetState() {
        bookLoading.value = false
        bookId.value = ""
        bookName.value = ""
        lessonKey.value = ""
        chapters.clear()
        getGradeBooks(grade, CategoryType.CHINESE)
    }

    /**
     * Internal so code in the same module, such as the callbacks constructed below, can apply
     * grade book data through getChapterList.
     */
    internal fun callApplyGradeBookData(bookInfo: GradeBookData) = getChapterList(bookInfo)

    /**
     * Sets bookName from the textbook whose id matches the selection and rebuilds books, then
     * returns if no book is selected. Otherwise it requests lessons from the server and, only if
     * that fails, builds chapters from this bundle's lesson entry keyed by the textbook id.
     */
    private fun getChapterList(bookInfo: GradeBookData) {
        bookInfo.textbook?.find { book -> book.textbookId == bookId.value }?.let { textbook ->
            bookName.value = textbook.name
        }
        books.clear()
        bookInfo.textbook?.forEach { book -> books.add(book) }

        if (bookId.value.isNullOrBlankText()) {
            return
        }

        viewModelScope.launch {
            val success = getRemoteBookInfo()
            if (!success) {
                chapters.clear()
                bookInfo.lesson?.find { lesson -> lesson.key == bookId.value }?.let { lesson ->
                    chapters.addAll(lesson.value!!)
                }
                // 直接展开所有单元
                displayItems.clear()
                // Each chapter gives one CHAPTER row followed by one LESSON row per lesson; e.g.
                // two chapters with 3 and 2 lessons give 7 rows. Null phrase or word counts show
                // as 0.
                chapters.forEach { chapterItem ->
                    displayItems.add(
                        DiyWordListItem(
                            DiyWordItemType.CHAPTER,
                            chapterItem.key,
                        )
                    )
                    chapterItem.value?.forEach { lesson ->
                        displayItems.add(
                            DiyWordListItem(
                                DiyWordItemType.LESSON,
                                lesson.name,
                                lesson.combineId,
                                phraseCount = lesson.chnPhraseCount ?: 0,
                                wordCount = lesson.chnIndieWordCount ?: 0
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * First takes the locally loaded grade book; e.g. grade 3 with a category value of 1 gives key
     * "3_1". If that key isn't marked yet, BookManager is asked, and its callback replaces
     * bookInfo. books is rebuilt from bookInfo as it stands once getRemoteBooks returns.
     */
    fun getGradeBooks(grade: Int, categoryType: CategoryType) {
        viewModelScope.launch {
            // The cached lookup, the load key and the remote request below all use the grade
            // parameter.
            var bookInfo = loadGradeBook(grade, categoryType.value.toString())
            val loadKey = "${grade}_${categoryType.value}"
            savingWord.value = false
            if (!loadedKeys.containsKey(loadKey)) {
                val cached = BookManager.getRemoteBooks(
                    grade,
                    categoryType.value,
                    0
                ) { _, data ->
                    bookInfo = data
                    loadedKeys[loadKey] = true
                }
                // The flag is raised only when BookManager reports no cached data and no grade
                // book is at hand.
                if (!cached && bookInfo == null) {
                    savingWord.value = true
                }
            }
            books.clear()
            bookInfo?.textbook?.forEach { book -> books.add(book) }
        }
    }

    /**
     * Suspends until the callback resumes the continuation with the lesson's WORDS row or null.
     * The call is stored in RetrofitUtil.callMap under its url, as every request here is.
     */
    suspend fun getLessonDiyWordsInfo(lessonId: String): DiyWordListItem? =
        suspendCancellableCoroutine {
            val params = mapOf("unit" to lessonId, "textbookId" to bookId.value)
            val url = "api/app/v1/custom/chinese/unit/phrases"
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)
            call.enqueue(ChineseDailyWordsManageViewModelLessonDiyWordsCallback(url, true, false, lessonId, it))
        }

    /**
     * Local check options win when they have a grade list; otherwise the enum list is requested
     * and the callback gets this view model.
     */
    fun getOptionsData() {
        val checkOptions = loadCheckOptions()
        if (checkOptions?.grade != null) {
            gradeOptions.clear()
            gradeOptions.addAll(checkOptions.grade!!)
        } else {
            val params = mapOf<String, Any>()
            val call = RetrofitUtil.apiService().post("api/app/v1/enums/common/list", params)
            RetrofitUtil.callMap().put("api/app/v1/enums/common/list", call)
            call.enqueue(OptionsDataCallback("api/app/v1/enums/common/list", true, false, this))
        }
    }

    /**
     * Sends the current bookId.value, so the selection must be set first; both callers set or
     * check it before calling.
     */
    suspend fun getRemoteBookInfo(): Boolean =
        suspendCancellableCoroutine {
            val params = mapOf("textbookId" to bookId.value)
            val url = "api/app/v1/enums/textbook/lesson"
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)
            call.enqueue(BookInfoCallback(url, true, false, this, it))
        }

    /**
     * Needs a valid current kid, else it shows a message; while another submit is running the call
     * is dropped without feedback.
     */
    fun onAddDiyWord(lessonId: String, words: String) {
        if (!Interfaces.userProvider.isKidValid(Interfaces.userProvider.currentKidIdState().value)) {
            showShortAppText(getString2(Res.R.string.jg))
            return
        }
        if (submitting.value) {
            return
        }
        viewModelScope.launch {
            submitting.value = true

            val result = addDiyWord(lessonId, words)
            // A null or empty result counts as failure. Phrases are added only if the lesson's
            // WORDS row is on screen; otherwise the server-side add isn't reflected until the row
            // is fetched again.
            if (!result.isNullOrEmpty()) {
                // 找到对应单元的展开项并添加词语
                val instantItemIndex = displayItems.indexOfFirst {
                    it.wordsInfo?.unitId == lessonId && it.type == DiyWordItemType.WORDS
                }
                if (instantItemIndex != -1) {
                    val instantItem = displayItems[instantItemIndex]
                    val wordInputInfo = instantItem.wordsInfo!!

                    // 将新添加的词语插入到合适的位置
                    result.forEach { newWord ->
                        val inWords =
                            wordInputInfo.words?.find { newWord.content.contains(it) } ?: ""
                        if (inWords.isNotEmpty()) {
                            // 这是一个已有单字的词组，需要按顺序插入
                            val chapterWords = wordInputInfo.words ?: emptyList()
                            val existingPhrases =
                                instantItem.phraseList.toList().map { it.content }
                            val insertIndex = findInsertIndex(
                                chapterWords,
                                existingPhrases,
                                newWord.content
                            )

                            // findInsertIndex returning -1 falls back to appending.
                            if (insertIndex != -1) {
                                instantItem.phraseList.add(insertIndex, newWord)
                            } else {
                                instantItem.phraseList.add(newWord)
                            }
                        } else {
                            // 这是一个独立的词组，直接添加到末尾
                            instantItem.phraseList.add(newWord)
                        }
                    }

                    // Clears the row's input field only on success, so a failed add keeps the
                    // typed text.
                    wordInputInfo.inputText?.value = TextFieldValue()
                }
            } else {
                showShortAppText(getString2(Res.R.string.J))
            }
            // Reached on success and on failure, so the next add or delete can run.
            submitting.value = false
        }
    }

    /**
     * Same kid and submitting guards as adding. On success it drops every phrase with the matching
     * pid from the lesson's visible WORDS row; a false result changes nothing and shows no
     * message.
     */
    fun onDeleteDiyWord(lessonId: String, pid: String) {
        if (!Interfaces.userProvider.isKidValid(Interfaces.userProvider.currentKidIdState().value)) {
            showShortAppText(getString2(Res.R.string.jg))
            return
        }
        if (submitting.value) {
            return
        }
        viewModelScope.launch {
            submitting.value = true
            val result = deleteDiyWord(pid)
            if (result) {
                // 从对应的单元列表中移除该词语
                val instantItemIndex = displayItems.indexOfFirst {
                    it.wordsInfo?.unitId == lessonId && it.type == DiyWordItemType.WORDS
                }
                if (instantItemIndex != -1) {
                    displayItems[instantItemIndex].phraseList.removeIf { it.pid == pid }
                }
            }
            submitting.value = false
        }
    }

    /**
     * Keeps the invariant that a lesson's WORDS row sits directly after its LESSON row. Expanding
     * uses the cache or fetches; if the lesson row is gone from displayItems nothing is inserted,
     * but a fetched row is still cached.
     */
    fun onLessonCLick(lessonId: String, isToExpand: Boolean) {
        if (isToExpand) {
            // 展开逻辑：检查是否已经在缓存中
            if (expandedWordItems.containsKey(lessonId)) {
                // 从缓存中获取数据，直接插入到lessonId后面
                val lessonIndex = displayItems.indexOfFirst {
                    it.unitId == lessonId && it.type == DiyWordItemType.LESSON
                }
                if (lessonIndex != -1) {
                    val cachedItem = expandedWordItems[lessonId]!!
                    displayItems.add(lessonIndex + 1, cachedItem)
                    displayItems[lessonIndex].isExpand.value = true
                }
            } else {
                // 缓存中没有，需要请求API
                viewModelScope.launch {
                    submitting.value = true
                    val newItems = getLessonDiyWordsInfo(lessonId)
                    submitting.value = false
                    if (newItems != null) {
                        expandedWordItems[lessonId] = newItems
                        // 找到lessonId的位置，在其后插入新数据
                        val lessonIndex = displayItems.indexOfFirst {
                            it.unitId == lessonId && it.type == DiyWordItemType.LESSON
                        }
                        if (lessonIndex != -1) {
                            displayItems.add(lessonIndex + 1, newItems)
                            displayItems[lessonIndex].isExpand.value = true
                        }
                    }
                }
            }
        } else {
            // 收起逻辑：直接从列表中移除
            val lessonIndex = displayItems.indexOfFirst {
                it.unitId == lessonId && it.type == DiyWordItemType.LESSON
            }
            if (lessonIndex != -1) {
                // 删除lessonId后面一个item
                if (lessonIndex + 1 < displayItems.size) {
                    displayItems.removeAt(lessonIndex + 1)
                    displayItems[lessonIndex].isExpand.value = false
                }
            }
        }
    }

    /**
     * The callback's raw result is turned into a List<DiyWordInfo> by writing it to JSON with Gson
     * and reading it back with the type token; a null result stays null.
     */
    private suspend fun addDiyWord(lessonId: String, words: String): List<DiyWordInfo>? =
        suspendCancellableCoroutine<Any?> {
            val params = mapOf(
                "unit" to lessonId,
                "textbookId" to bookId.value,
                "content" to words,
                "kidId" to Interfaces.userProvider.currentKidIdState().value
            )
            val url = "api/app/v1/custom/chinese/add"
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)
            call.enqueue(AddDiyWordCallback(url, true, false, it))
        }?.let { com.google.gson.Gson().run { fromJson<List<DiyWordInfo>>(toJson(it), AddDiyWordListTypeToken().type) } }

    /**
     * Clears the book selection and reloads the book list for the new grade; chapters and
     * displayItems are left as they are.
     */
    fun changeGrade(grade: Int) {
        this.grade = grade
        bookId.value = ""
        bookName.value = ""
        getGradeBooks(grade, CategoryType.CHINESE)
    }

    /**
     * Resolves to the Boolean the delete callback hands to the continuation.
     */
    private suspend fun deleteDiyWord(wordId: String): Boolean =
        suspendCancellableCoroutine {
            val params = mapOf("pid" to wordId)
            val url = "api/app/v1/custom/chinese/remove"
            val call = RetrofitUtil.apiService().post(url, params)
            RetrofitUtil.callMap().put(url, call)
            call.enqueue(DeleteDiyWordCallback(url, true, false, it))
        }

    /**
     * Posts the kid id and the Chinese subject value. The response body is read as a
     * NetWorkResponse whose data is mapped to KidSubjectInfo by a Gson round trip.
     */
    fun getBookInfo() {
        bookLoading.value = false
        val params = mapOf("kidId" to child?.kidId, "subject" to CategoryType.CHINESE.value)
        val call = RetrofitUtil.apiService().post("api/app/v1/kid/progress/current/summary", params)
        RetrofitUtil.callMap().put("api/app/v1/kid/progress/current/summary", call)
        call.enqueue(object : retrofit2.Callback<okhttp3.ResponseBody> {
            override fun onResponse(call: retrofit2.Call<okhttp3.ResponseBody>, response: retrofit2.Response<okhttp3.ResponseBody>) {
                RetrofitUtil.callMap().remove("api/app/v1/kid/progress/current/summary")
                // The kid's current Chinese textbook; its lessons and custom words load next.
                val info = runCatching {
                    val gson = com.google.gson.Gson()
                    val body = gson.fromJson(response.body()?.string(), com.tortetra.network.model.NetWorkResponse::class.java)
                    gson.fromJson(gson.toJson(body.data), KidSubjectInfo::class.java)
                }.getOrNull()
                // Both a parse failure and a network failure set lessonsLoading to true, the only
                // places this class writes it.
                if (info == null) {
                    lessonsLoading.value = true
                    return
                }
                // Setting the id before getRemoteBookInfo matters, because that call sends
                // bookId.value.
                bookId.value = info.currentTextbookId
                viewModelScope.launch { getRemoteBookInfo() }
            }

            override fun onFailure(call: retrofit2.Call<okhttp3.ResponseBody>, t: Throwable) {
                RetrofitUtil.callMap().remove("api/app/v1/kid/progress/current/summary")
                lessonsLoading.value = true
            }
        })
    }

    fun getBookOptionInfo() {
        // A locally loaded grade book goes straight to getChapterList. Otherwise the lesson list
        // is requested for the grade with semester 0, and the callback gets this view model plus
        // an ObjectRef whose element starts as null.
        var bookInfo = loadGradeBook(grade, CategoryType.CHINESE.value.toString())
        if (bookInfo == null) {
            val params = mapOf(
                "grade" to grade,
                "subject" to CategoryType.CHINESE.value,
                "semester" to 0
            )
            val call = RetrofitUtil.apiService().post("api/app/v1/enums/lesson/list", params)
            RetrofitUtil.callMap().put("api/app/v1/enums/lesson/list", call)
            call.enqueue(
                BookOptionInfoCallback(
                    "api/app/v1/enums/lesson/list",
                    true,
                    false,
                    this,
                    Ref.ObjectRef<Any?>().apply { element = bookInfo })
            )
        } else {
            getChapterList(bookInfo)
        }
    }
}
