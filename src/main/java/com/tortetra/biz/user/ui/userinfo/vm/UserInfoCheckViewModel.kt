/*
 * Backs a multi-step child-profile form: Compose state fields hold the role, nickname, area, grade
 * and, for each of math, Chinese and English, a correct rate, check value, combine id, books and
 * lessons. On creation it applies cached check options and fetches them remotely only when the
 * cache lacks areas or grades. Every request goes through RetrofitUtil, is stored in its call map
 * under a tag and then enqueued with a callback. Callbacks receive either this view model or a
 * suspended continuation. refreshButtonState must be called after inputs or step change, because
 * button and title state are not derived automatically.
 */
package com.tortetra.biz.user.ui.userinfo.vm

import android.content.res.Resources
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tortetra.base.loadCheckOptions
import com.tortetra.base.model.BookInfoBean
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.CheckOptionsData
import com.tortetra.base.model.GradeBookData
import com.tortetra.base.model.KVBean
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.base.saveCheckOptions
import com.tortetra.base.views.common.AreaSelectionState
import com.tortetra.common.util.getString2
import com.tortetra.network.util.RetrofitUtil
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class UserInfoCheckViewModel(
    val resources: Resources,
    val isAddKid: Boolean
) : ViewModel() {

    companion object {
        const val NICKNAME_CHECK_PATH = "api/app/v1/kid/nickname/check"
        const val NICKNAME_CHECK_TAG = "userInfoCheckNickname"
        const val COMMON_ENUM_LIST_PATH = "api/app/v1/enums/common/list"
    }

    /**
     * refreshButtonState gives step values 0, 1 and 4 their own handling.
     */
    val totalSteps = 5
    val step = mutableIntStateOf(0) // 0 初次进入
    val submitEnabled = mutableStateOf(true)
    val titleText = mutableStateOf(getString2(Res.R.string.rf))
    val buttonEnabled = mutableStateOf(false)
    val visibleFlag = mutableStateOf(true)
    val errorShown = mutableStateOf(false)
    /**
     * -1 means no role is chosen; isStepValid accepts only 0 or 1, and addChild sends the value
     * plus one as gender.
     */
    val selectedIndex = mutableIntStateOf(-1)
    val nicknameInput = mutableStateOf(TextFieldValue(""))

    val secondaryInput = mutableStateOf(TextFieldValue(""))
    val areaSelection = AreaSelectionState()
    /**
     * -1 means no grade; on step 1 the button stays disabled until this changes.
     */
    val gradeSelection = mutableIntStateOf(-1) // 选中的年级
    val semesterIndex = mutableIntStateOf(0)

    val gradeOptions = mutableStateListOf<KVBean>()
    val submitting = mutableStateOf(false)

    // ---------- 数据存储 ----------
    // ① 数学
    val mathGradeBook = mutableStateOf<GradeBookData?>(null)
    /**
     * Stays -1 until applyOptions copies the first correctRate option's key into all three
     * subjects.
     */
    val mathCorrectRate = mutableIntStateOf(-1)
    val mathCheckValue = mutableStateOf("")
    val mathCombineId = mutableStateOf("")
    val mathBooks = mutableStateListOf<BookInfoBean>()
    val mathLessons = mutableStateListOf<LessonInfoBean>()

    // ② 语文
    val chineseGradeBook = mutableStateOf<GradeBookData?>(null)
    val chineseCorrectRate = mutableIntStateOf(-1)
    val chineseCheckValue = mutableStateOf("")
    val chineseCombineId = mutableStateOf("")
    val chineseLessons = mutableStateListOf<LessonInfoBean>()
    val chineseBooks = mutableStateListOf<BookInfoBean>()

    // ③ 英语
    val englishGradeBook = mutableStateOf<GradeBookData?>(null)
    val englishCorrectRate = mutableIntStateOf(-1)
    val englishCheckValue = mutableStateOf("")
    val englishCombineId = mutableStateOf("")
    val englishBooks = mutableStateListOf<BookInfoBean>()
    val englishLessons = mutableStateListOf<LessonInfoBean>()
    /**
     * Holds the cached options first and is replaced by any successful remote result.
     */
    var checkOptions: CheckOptionsData? = null
    val gradeDataReady = mutableStateOf(false)
    /** The page shows the bind prompt at most once. */
    val bindShown = mutableStateOf(false)
    /** A page step is loading its books. */
    val loadingState = mutableStateOf(false)
    /**
     * Serializes getRemoteOptions so the init load and a retry never run two option requests under
     * the same tag.
     */
    private val mutex = Mutex()
    /**
     * The identity hash keeps each instance's call-map entry apart, so one view model cannot
     * overwrite or remove another's pending request.
     */
    internal val optionsTag = "userInfoCheckOptions@${System.identityHashCode(this)}"

    val optionsReady = mutableStateOf(false)

    init {
        viewModelScope.launch {
            loadOptions()
        }
    }

    /**
     * A null input changes nothing. Areas are always replaced. Correct rates and grades change
     * only for non-empty lists, so an empty list keeps the earlier values.
     */
    private fun applyOptions(data: CheckOptionsData?) {
        if (data == null) return
        areaSelection.setLeafAreas(data.area)
        // ---------- 填充正确率 ----------
        data.correctRate?.takeIf { it.isNotEmpty() }?.let {
            mathCorrectRate.intValue = it[0].key
            chineseCorrectRate.intValue = it[0].key
            englishCorrectRate.intValue = it[0].key
        }
        // ---------- 填充年级 ----------
        data.grade?.takeIf { it.isNotEmpty() }?.let {
            gradeOptions.clear()
            gradeOptions.addAll(it)
        }
    }

    /**
     * Any exception from the cache read becomes null. The remote fetch runs when areas or grades
     * are missing; for example, a cache with areas but an empty grade list still triggers it.
     */
    private suspend fun loadOptions() {
        checkOptions = runCatching { loadCheckOptions() }.getOrNull()
        applyOptions(checkOptions)
        val optionsComplete = areaSelection.hasAreas && (checkOptions?.grade?.isNotEmpty() == true)
        if (optionsComplete) return
        getRemoteOptions()
    }

    /* ========================= 交互逻辑 ========================= */

    suspend fun getRemoteOptions(): Boolean {
        // The province panel stays open for the whole fetch and is collapsed in finally, even on
        // error or cancellation. The result is true only when options arrive. If 30 seconds pass,
        // TimeoutCancellationException propagates instead of false being returned.
        mutex.withLock {
            areaSelection.openProvincePanel()
            try {
                val parsed = withTimeout(30_000) {
                    suspendCancellableCoroutine<CheckOptionsData?> { cont ->
                        val request =
                            RetrofitUtil.apiService().post(COMMON_ENUM_LIST_PATH, emptyMap<String, Any>())
                        // The call is registered before enqueue, and cancellation removes the
                        // entry so no stale call stays in the map.
                        RetrofitUtil.callMap()[optionsTag] = request
                        request.enqueue(RemoteOptionsCallback(optionsTag, true, false, cont))
                        cont.invokeOnCancellation { RetrofitUtil.callMap().remove(optionsTag) }
                    }
                }
                parsed?.let {
                    checkOptions = it
                    applyOptions(it)
                    saveCheckOptions(it)
                }
                return parsed != null
            } finally {
                areaSelection.collapseProvincePanel()
            }
        }
    }

    // 科目：1 语文，2 数学，3 英语
    fun selectBookLessons(subject: Int, bookId: String) {
        // Uses literal subject codes, unlike getBooksForSubject. It finds the first lesson entry
        // whose key equals bookId and flattens all its non-null groups into one list. The combine
        // id takes the first lesson's id, or "" if that id is null. When nothing matches, the list
        // is emptied but the previous combine id is kept.
        when (subject) {
            2 -> {
                this.mathLessons.clear()
                mathGradeBook.value?.lesson?.firstOrNull { it.key == bookId }?.value?.forEach {
                    it.value?.let { lessons -> this.mathLessons.addAll(lessons) }
                }
                if (mathLessons.isNotEmpty()) {
                    mathCombineId.value = mathLessons[0].combineId ?: ""
                }
            }

            1 -> {
                this.chineseLessons.clear()
                chineseGradeBook.value?.lesson?.firstOrNull { it.key == bookId }?.value?.forEach {
                    it.value?.let { lessons -> this.chineseLessons.addAll(lessons) }
                }
                if (chineseLessons.isNotEmpty()) {
                    chineseCombineId.value = chineseLessons[0].combineId ?: ""
                }
            }

            3 -> {
                this.englishLessons.clear()
                englishGradeBook.value?.lesson?.firstOrNull { it.key == bookId }?.value?.forEach {
                    it.value?.let { lessons -> this.englishLessons.addAll(lessons) }
                }
                if (englishLessons.isNotEmpty()) {
                    englishCombineId.value = englishLessons[0].combineId ?: ""
                }
            }
        }
    }

    fun isStepValid(): Boolean {
        // Step 0 needs a role, a non-blank nickname (whitespace alone fails) and a complete area
        // selection.
        val isRoleSelected = selectedIndex.intValue in 0..1
        val isNicknameFilled = nicknameInput.value.text.isNotBlank()
        val isAreaValid = areaSelection.isSelectionComplete
        return isRoleSelected && isNicknameFilled && isAreaValid
    }

    fun retryOptions() {
        // The panel is open exactly while getRemoteOptions runs, so this stops a second retry
        // while one is in progress.
        if (areaSelection.isProvincePanelOpen) return
        viewModelScope.launch {
            getRemoteOptions()
        }
    }

    ///////////////////////////////////////////////////////////////
    // 提交所有信息
    //////////////////////////////////////////////////////////////
    fun submitCheckInfoForModel(kidId: String) = submitCheckInfo(kidId)

    private fun submitCheckInfo(kidId: String) {
        // The current values are sent unchanged, so a subject never filled in goes out with rate
        // -1 and empty strings.
        val body = mapOf(
            "kidId" to kidId,
            "chinese" to SubjectCheckInfo(
                chineseCorrectRate.intValue,
                chineseCheckValue.value,
                chineseCombineId.value
            ),
            "math" to SubjectCheckInfo(
                mathCorrectRate.intValue,
                mathCheckValue.value,
                mathCombineId.value
            ),
            "english" to SubjectCheckInfo(
                englishCorrectRate.intValue,
                englishCheckValue.value,
                englishCombineId.value
            )
        )
        val request = RetrofitUtil.apiService().post("api/app/v1/kid/survey", body)
        // The path itself serves as the tag, so a second submit replaces the stored call.
        RetrofitUtil.callMap()["api/app/v1/kid/survey"] = request
        request.enqueue(SubmitCheckInfoCallback("api/app/v1/kid/survey", true, false, this))
    }


    /////////////////////////////////////////////////////////////////////////////////
    // 新增孩子
    ////////////////////////////////////////////////////////////////////////////////
    fun addChild() {
        // Marks the form as busy before the request is sent.
        submitting.value = true
        val nickName = nicknameInput.value.text
        // Role 0 becomes gender 1 and role 1 becomes gender 2. Without a role this sends 0.
        val gender = selectedIndex.intValue + 1
        val grade = gradeSelection.intValue
        // Province and city codes are null when nothing is selected and are passed to
        // buildAddKidParams as they are.
        val province =
            areaSelection.selectedProvince?.code
        val city =
            areaSelection.selectedCity?.code
        val body = buildAddKidParams(nickName, gender, grade, province, city)
        val request = RetrofitUtil.apiService().post("api/app/v1/kid/add", body)
        RetrofitUtil.callMap()["api/app/v1/kid/add"] = request
        request.enqueue(AddChildCallback("api/app/v1/kid/add", true, false, this))
    }

    fun refreshButtonState() {
        // 设置按钮可用状态：根据 step 不同校验不同字段
        submitEnabled.value = when (step.intValue) {
            0 -> isStepValid()
            1 -> gradeSelection.intValue != -1
            else -> true
        }
        buttonEnabled.value = submitEnabled.value

        // 标题文字设置：根据 step 设置判断
        if (step.intValue == 4) {
            titleText.value =
                if (isAddKid) getString2(Res.R.string.Lb)
                else getString2(Res.R.string.yf)
        } else {
            titleText.value = getString2(Res.R.string.rf)
        }
    }

    /**
     * Has no timeout, so it suspends until NicknameCheckCallback resumes the continuation. On
     * cancellation the tag is cleared from the call map.
     */
    suspend fun checkNickname(nickname: String): NicknameCheckResult {
        return suspendCancellableCoroutine { cont ->
            val body = mapOf("nickname" to nickname)
            val request = RetrofitUtil.apiService().post(NICKNAME_CHECK_PATH, body)
            RetrofitUtil.callMap()[NICKNAME_CHECK_TAG] = request
            request.enqueue(NicknameCheckCallback(NICKNAME_CHECK_TAG, false, false, cont))
            cont.invokeOnCancellation { RetrofitUtil.callMap().remove(NICKNAME_CHECK_TAG) }
        }
    }

    suspend fun getBooks(grade: Int, subject: Int, semester: Int): Boolean {
        // GetBooksCallback receives subject, grade, this view model and the continuation. The
        // Boolean result comes from the callback resuming the continuation.
        return suspendCancellableCoroutine { cont ->
            val body = mapOf("grade" to grade, "subject" to subject, "semester" to semester)
            val path = "api/app/v1/enums/lesson/list"
            val request = RetrofitUtil.apiService().post(path, body)
            RetrofitUtil.callMap()[path] = request
            request.enqueue(GetBooksCallback(path, true, false, subject, this, grade, cont))
        }
    }

    /**
     * Maps CategoryType values to the live state lists rather than copies. Unknown subjects yield
     * an empty list.
     */
    fun getBooksForSubject(subject: Int): List<BookInfoBean> =
        when (subject) {
            CategoryType.MATH.value -> mathBooks
            CategoryType.ENGLISH.value -> englishBooks
            CategoryType.CHINESE.value -> chineseBooks
            else -> emptyList()
        }

}
