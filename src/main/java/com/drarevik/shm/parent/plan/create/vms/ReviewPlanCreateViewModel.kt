/*
 * Holds the Compose state for a screen that builds a review plan for one kid and subject, and
 * reaches the plan API through Retrofit calls whose callbacks receive this ViewModel. On creation
 * it loads the kid's textbook progress and then the textbook's units and lessons, in that order,
 * setting loadFailed if either step reports false. Unit selection, the date range and
 * subject-specific settings feed requestPlanOptions, which fetches intensity options for the
 * current dates. updatePreview then turns the option that matches the seek bar into rounds, word
 * counts and minutes, and decides canSubmit. submitPlan reruns that preview before posting the
 * plan.
 */
package com.drarevik.shm.parent.plan.create.vms

import Res.R
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.shm.parent.plan.ket.review.vms.buildPlanPreview
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.LessonInfoBean
import com.tortetra.base.model.OneBookInfo
import com.tortetra.base.model.PlanType
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString
import com.tortetra.network.util.RetrofitUtil
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

/**
 * A blank kidId is allowed; resolveKidId then falls back to the current kid from the user
 * provider.
 */
class ReviewPlanCreateViewModel(
  val category: CategoryType,
  private val kidId: String,
) : ViewModel() {
  /**
   * Bumped by every options request and by onCleared. Each request carries the new value as
   * requestId, so comparing a requestId with this tells whether a newer request or teardown has
   * happened since.
   */
  internal var requestCount = 0
  /**
   * requestPlanOptions clears these two. updatePreview builds nothing unless both equal the
   * current startDate and endDate, so a preview only uses options fetched for the dates now shown.
   */
  internal var lastStartDate: String? = null
  internal var lastEndDate: String? = null
  /**
   * Cleared on each options request. updatePreview returns early while it is null.
   */
  internal var previewLimit: Int? = null
  /**
   * Set before the create call is posted. submitPlan posts nothing more while it is true, and no
   * code here resets it.
   */
  internal var isSubmitting = false

  var selectedStep = 0
  val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.CHINESE)

  val loading = mutableStateOf(false)
  val loadFailed = mutableStateOf(false)
  /**
   * 1 makes refreshSelectedUnitIds pick the first half of the chapters, any other value picks all
   * of them. It is also sent as planSubtype.
   */
  val selectionMode = mutableStateOf(1)
  val dialogVisible = mutableStateOf(false)
  val hasSelectedUnits = mutableStateOf(true)
  /**
   * Chooses which lesson counts recalculateQuestionCount adds up. It is sent only for Chinese.
   */
  val chineseSettingType = mutableIntStateOf(2)
  val englishScopeLevel = mutableIntStateOf(2)
  val excludedOptions = androidx.compose.runtime.mutableStateListOf(2, 3, 4)
  val refreshing = mutableStateOf(false)
  val canSubmit = mutableStateOf(false)
  val startDate = mutableStateOf(LocalDate.now().format(dateFormatter))
  /**
   * Today plus 9 days gives a ten-day inclusive range, matching dayCount's starting value of 10.
   */
  val endDate = mutableStateOf(LocalDate.now().plusDays(9L).format(dateFormatter))
  /**
   * Holds the seek bar value 0 to 3. The API intensity is this plus one, so the default 1 is sent
   * as intensity 2.
   */
  val intensityLevel = mutableIntStateOf(1)
  val seekBarPoints = androidx.compose.runtime.mutableStateListOf(
    CustomSeekBarPoint(
      position = 0f,
      value = 0,
      pointName = getString(R.string.M4),
    ),
    CustomSeekBarPoint(
      position = 0.33f,
      value = 1,
      pointName = getString(R.string.K4),
    ),
    CustomSeekBarPoint(
      position = 0.66f,
      value = 2,
      pointName = getString(R.string.P4),
    ),
    CustomSeekBarPoint(
      position = 1f,
      value = 3,
      pointName = getString(R.string.N4),
    ),
  )
  val stopRegular = mutableStateOf(false)

  val reviewWordCount = mutableIntStateOf(0)
  val rounds = mutableIntStateOf(0)
  val dailyWordCount = mutableIntStateOf(0)
  val estimatedMinutes = mutableIntStateOf(0)
  val suggestAdjustment = mutableStateOf(false)
  val dayCount = mutableLongStateOf(10L)
  val intensityOptions: MutableList<PlanIntensityBean> = arrayListOf()
  /**
   * identityHashCode gives each instance its own key in RetrofitUtil's call map, so cancelling by
   * this tag targets this ViewModel's options call.
   */
  private val optionsRequestTag = "review_create_options_${System.identityHashCode(this)}"

  internal var planName: String = ""

  val pendingRefresh = mutableStateOf(false)

  // The page's names: hasNotice shows step 2, tooFew (isRefreshInitFromNav once the options have
  // loaded) shows step 3, showCreating the creating view whose step is createStatus.
  val hasNotice = mutableStateOf(false)
  val isWarning = mutableStateOf(false)
  val showCreating = mutableStateOf(false)
  /**
   * These getters hand back the same state objects, so writing through either name changes both.
   */
  val isRefreshInitFromNav get() = tooFew
  val createStatus get() = questionMode
  val selectedFilterType get() = chineseSettingType
  val selectedTabIndex get() = englishScopeLevel
  val reviewDays get() = dayCount
  val seekBarValue get() = intensityLevel
  val showTip get() = dialogVisible
  val canCreate get() = canSubmit
  val canNext get() = hasSelectedUnits

  fun getPlanOptions() = requestPlanOptions()
  fun recalculatePlan() = updatePreview()

  private fun resolveKidId(): String {
    return if (kidId.isNotBlank()) kidId else Interfaces.getUserProvider().getCurrentKidId().value
  }

  /**
   * A start date in the past is moved to today, and an end date also in the past is pulled up to
   * it. For example, with both dates yesterday, both become today before the request goes out.
   */
  fun requestPlanOptions() {
    val today = LocalDate.now()
    val startDateValue = LocalDate.parse(startDate.value)
    if (startDateValue.isBefore(today)) {
      startDate.value = today.format(dateFormatter)
      if (LocalDate.parse(endDate.value).isBefore(today)) {
        endDate.value = startDate.value
      }
    }

    val requestId = ++requestCount
    // Only the latest options call stays live. An earlier one in flight is cancelled before the
    // replacement is registered under the same tag.
    RetrofitUtil.cancelCall(optionsRequestTag)
    // The dates are captured now so the callback learns which range these options belong to, even
    // if the user changes the dates meanwhile.
    val requestStartDate = startDate.value
    val requestEndDate = endDate.value
    loading.value = true
    canSubmit.value = false
    // Options, limit and matched dates are wiped, so updatePreview keeps canSubmit false until the
    // new response fills them.
    intensityOptions.clear()
    previewLimit = null
    lastStartDate = null
    lastEndDate = null
    val url = "api/app/v2/plan/intensity/options"
    val call = RetrofitUtil.getApiService().post(
      url,
      mapOf(
        "kidId" to resolveKidId(),
        "planStartDate" to requestStartDate,
        "planEndDate" to requestEndDate,
        "textbookId" to textbookId.value,
        "subject" to category.value,
        "unitIdList" to selectedUnitIds.toList(),
      ) + if (category == CategoryType.CHINESE) {
        mapOf("settingType" to chineseSettingType.intValue)
      } else {
        emptyMap()
      } + if (category == CategoryType.ENGLISH) {
        mapOf(
          "scopeLevel" to englishScopeLevel.intValue,
          "excludeOptions" to excludedOptions.toList(),
        )
      } else {
        emptyMap()
      },
    )
    RetrofitUtil.getCallMap()[optionsRequestTag] = call
    call.enqueue(
      PlanOptionsCallback(
        optionsRequestTag,
        clearSession = true,
        extractDataString = false,
        requestId = requestId,
        viewModel = this,
        startDate = requestStartDate,
        endDate = requestEndDate,
      ),
    )
  }

  val bookLoaded = mutableStateOf(false)
  val questionMode = mutableIntStateOf(1)

  val tooFew = mutableStateOf(false)

  val textbookId = mutableStateOf("")
  val bookName = mutableStateOf("")
  val coverUrl = mutableStateOf("")
  val chapters = androidx.compose.runtime.mutableStateListOf<ChapterInfoBean>()
  val lessons = androidx.compose.runtime.mutableStateListOf<LessonInfoBean>()
  val selectedUnitIds = androidx.compose.runtime.mutableStateListOf<String>()
  val questionCount = mutableIntStateOf(0)

  init {
    loadInitialData()
  }

  /**
   * Suspends until the callback resumes the continuation. The Boolean it resumes with becomes the
   * result, and loadInitialData treats false as a failed load.
   */
  suspend fun fetchBookInfo(needRefreshDefault: Boolean = true): Boolean {
    return suspendCancellableCoroutine { continuation ->
      val url = "api/app/v1/enums/textbook/lesson"
      val call = RetrofitUtil.getApiService().post(
        url,
        mapOf("textbookId" to textbookId.value),
      )
      // Keyed by url, so a second fetch replaces the first call's entry in the call map.
      RetrofitUtil.getCallMap()[url] = call
      call.enqueue(ReviewPlanCreateViewModelRemoteBookInfoCallback(url, true, false, this, needRefreshDefault, continuation))
    }
  }

  private suspend fun fetchTextbookProgress(): Boolean {
    return suspendCancellableCoroutine { continuation ->
      val url = "api/app/v1/kid/progress/current/listall"
      val call = RetrofitUtil.getApiService().post(
        url,
        mapOf("kidId" to resolveKidId()),
      )
      RetrofitUtil.getCallMap()[url] = call
      call.enqueue(TextbookProgressCallback(url, true, false, this, continuation))
    }
  }

  /**
   * Bumping requestCount makes every requestId handed out earlier stale before the pending options
   * call is cancelled.
   */
  override fun onCleared() {
    requestCount++
    RetrofitUtil.cancelCall(optionsRequestTag)
    super.onCleared()
  }

  internal fun applyBookInfoFor(bookData: OneBookInfo, needRefreshDefault: Boolean = true) = applyBookInfo(bookData, needRefreshDefault)

  /**
   * Chapters are replaced only when units is non-null. Lessons are always cleared, so a book
   * without units leaves the old chapters but no lessons. Passing false for needRefreshDefault
   * keeps the current unit selection.
   */
  private fun applyBookInfo(bookData: OneBookInfo, needRefreshDefault: Boolean = true) {
    bookName.value = bookData.name
    coverUrl.value = bookData.coverImageUrl
    bookData.units?.let { units ->
      chapters.clear()
      chapters.addAll(units.map { ChapterInfoBean(it.unitName, it.lessons.orEmpty()) })
    }
    lessons.clear()
    bookData.units?.let { units ->
      units.forEach { unit ->
        lessons.addAll(unit.lessons.orEmpty())
      }
    }
    if (needRefreshDefault) {
      refreshSelectedUnitIds()
    }
  }

  /**
   * In mode 1, integer division halves the chapter count, so 5 chapters select the lessons of the
   * first 2. Lessons with a null combineId are skipped.
   */
  fun refreshSelectedUnitIds() {
    selectedUnitIds.clear()
    val size = if (selectionMode.value == 1) {
      chapters.size / 2
    } else {
      chapters.size
    }
    for (i in 0 until size) {
      chapters[i].value?.forEach { lesson ->
        lesson.combineId?.let { selectedUnitIds.add(it) }
      }
    }
  }

  /**
   * English counts come from the server, so that case hands off to refreshEnglishQuestionCount.
   * Other subjects sum local lesson counts over the selected units, with null counts treated as 0.
   */
  fun recalculateQuestionCount() {
    if (category == CategoryType.ENGLISH) {
      refreshEnglishQuestionCount()
      return
    }
    val count = lessons.filter { selectedUnitIds.contains(it.combineId) }.sumOf { lesson ->
      if (category == CategoryType.CHINESE) {
        // For example, a selected lesson with chnPhraseCount 4 and chnCustomPhraseCount null adds
        // 4 under setting 2 and also 4 under setting 3.
        when (chineseSettingType.intValue) {
          1 -> (lesson.chnPhraseCount ?: 0) + (lesson.chnIndieWordCount ?: 0)
          2 -> (lesson.chnPhraseCount ?: 0) + (lesson.chnCustomPhraseCount ?: 0)
          3 -> lesson.chnPhraseCount ?: 0
          else -> 0
        }
      } else {
        lesson.count ?: 0
      }
    }
    questionCount.intValue = count
    Logger.error(
      "step2CalculateQuestionCount",
      "-------count = $count------selectedQCount:::${questionCount.intValue}",
    )
    hasSelectedUnits.value = selectedUnitIds.isNotEmpty()
  }

  /**
   * An end date before the start is pulled up to the start. The day count is then recomputed and
   * fresh options are requested for the new range.
   */
  fun updateDateRange() {
    val start = startDate.value
    val end = endDate.value
    if (start.isNotEmpty() && end.isNotEmpty()) {
      val startDate = LocalDate.parse(start)
      val endDate = LocalDate.parse(end)
      if (startDate.isAfter(endDate)) {
        this.endDate.value = start
      }
    }
    dayCount.longValue = calculateDayCount()
    requestPlanOptions()
  }

  fun refreshEnglishQuestionCount() {
    if (category != CategoryType.ENGLISH) {
      return
    }
    // With no units selected, the count drops to 0 with no request sent.
    if (selectedUnitIds.isEmpty()) {
      questionCount.intValue = 0
      hasSelectedUnits.value = false
      return
    }
    val url = "api/app/v2/plan/scope/statistics"
    val call = RetrofitUtil.getApiService().post(
      url,
      mapOf(
        "kidId" to resolveKidId(),
        "textbookId" to textbookId.value,
        "unitIdList" to selectedUnitIds.toList(),
        "subject" to category.value,
        "scopeLevel" to englishScopeLevel.intValue,
        "excludeOptions" to excludedOptions,
      ),
    )
    RetrofitUtil.getCallMap()[url] = call
    call.enqueue(
      RefreshEngQuestionCountCallback(
        apiPath = url,
        clearUser = true,
        dataIsRaw = false,
        viewModel = this,
      ),
    )
  }

  /**
   * Any date change since the options arrived, or a request still loading, blocks submission.
   */
  fun updatePreview() {
    if (lastStartDate != startDate.value || lastEndDate != endDate.value || loading.value) {
      canSubmit.value = false
      return
    }

    // The seek bar is 0-based and option intensities are 1-based, so seek bar value 2 selects the
    // option with intensity 3.
    val selectedOption = intensityOptions.firstOrNull { it.intensity == intensityLevel.intValue + 1 }
    val preview = if (selectedOption == null) {
      null
    } else {
      // With a matching option but no limit yet, this returns without touching canSubmit or the
      // figures.
      val limit = previewLimit ?: return
      selectedOption.buildPlanPreview(limit)
    }
    // A missing option gives a null preview, which sets canSubmit to false and leaves the previous
    // figures on screen.
    canSubmit.value = preview?.canSubmit == true
    preview?.let {
      rounds.intValue = it.rounds
      reviewWordCount.intValue = it.reviewWordCount
      dailyWordCount.intValue = it.dailyWordCount
      estimatedMinutes.intValue = it.estimatedMinutes
      suggestAdjustment.value = it.suggestAdjustment
      isWarning.value = it.isTooFew
    }
  }

  /**
   * The preview is rebuilt first so canSubmit reflects the current dates and intensity.
   */
  fun submitPlan() {
    updatePreview()
    if (!canSubmit.value) {
      return
    }
    if (isSubmitting) {
      return
    }
    if (planName.isNotBlank()) {
      return
    }

    // Subject-specific fields fall back to 0 or an empty list for the other subject, so the body
    // always has the same keys.
    isSubmitting = true
    val url = "api/app/v2/plan/create"
    val call = RetrofitUtil.getApiService().post(
      url,
      mapOf(
        "kidId" to resolveKidId(),
        "textbookId" to textbookId.value,
        "subject" to category.value,
        "planType" to PlanType.REVIEW.type,
        "planSubtype" to selectionMode.value,
        "unitIdList" to selectedUnitIds.toList(),
        "intensity" to (intensityLevel.intValue + 1),
        "planStartDate" to startDate.value,
        "planEndDate" to endDate.value,
        "stopRegular" to stopRegular.value,
        "settingType" to if (category == CategoryType.CHINESE) chineseSettingType.intValue else 0,
        "scopeLevel" to if (category == CategoryType.ENGLISH) englishScopeLevel.intValue else 0,
        "excludeOptions" to if (category == CategoryType.ENGLISH) excludedOptions.toList() else emptyList<Int>(),
      ),
    )
    RetrofitUtil.getCallMap()[url] = call
    call.enqueue(CreateReviewPlanCallback(url, clearUser = true, rawData = false, viewModel = this))
  }

  /**
   * The range is inclusive: today through today plus 9 days gives 9 + 1 = 10. Equal dates give 1.
   */
  fun calculateDayCount(): Long {
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    val start = LocalDate.parse(startDate.value, formatter)
    val end = LocalDate.parse(endDate.value, formatter)
    return ChronoUnit.DAYS.between(start, end) + 1
  }

  /**
   * Progress is fetched before book info. If progress fails, the book request is never sent.
   */
  fun loadInitialData() {
    viewModelScope.launch {
      val progressLoaded = fetchTextbookProgress()
      if (!progressLoaded) {
        loadFailed.value = true
        return@launch
      }
      val bookLoaded = fetchBookInfo()
      if (!bookLoaded) {
        loadFailed.value = true
      }
    }
  }
}
