/*
 * Keeps the Compose state for one review plan's detail screen and its modify flow, and starts the
 * network requests that fill it. Each request is stored in RetrofitUtil.callMap() under its tag
 * and enqueued with a callback that receives this model. The flags isLoading and isPreviewLoading
 * guard re-entry. When editing, loadIntensityOptions resets intensityBeans, planDays and
 * originalEndDate before its request, and updatePreview uses them to work out the preview figures
 * and canSubmit, which submitPlanUpdate needs. The detail list is built by loadDetailItems from
 * planStatus, wrongQuestions and scopeQuestions.
 */
package com.drarevik.shm.parent.plan.special

import Res.R
import com.google.gson.JsonParser
import android.graphics.Bitmap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drarevik.shm.parent.plan.create.vms.PlanIntensityBean
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.review.vms.buildPlanPreview
import com.tortetra.base.model.CategoryType
import com.tortetra.base.model.ChapterInfoBean
import com.tortetra.base.model.PlanType
import com.tortetra.base.util.BookInfoLookupStatus
import com.tortetra.base.util.BookManager
import com.tortetra.base.views.CustomSeekBarPoint
import com.tortetra.base.views.print.HighRateErrItemBean
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getCurrentTimestamp
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.navigation.compose.globaldialog.GlobalDialogContent
import com.tortetra.navigation.compose.globaldialog.GlobalDialogController
import com.tortetra.network.util.RetrofitUtil
import com.tortetra.ui.theme.LinkTextColor
import com.tortetra.ui.theme.roundedFontFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate
import retrofit2.Call

fun String?.parseIntListSafely(): List<Int> {
    // Gives the same result as parseIntList.
    return parseIntList()
}

// Parses a JSON array of integers, an empty list when blank or invalid
fun String?.parseIntList(): List<Int> {
    if (isNullOrBlank()) {
        return emptyList()
    }
    // Parsing is all-or-nothing: "[1,2]" gives [1, 2], but "[1,\"a\"]" or "{}" gives an empty list
    // rather than a partial one.
    return runCatching {
        JsonParser.parseString(this).asJsonArray.map { it.asInt }
    }.getOrDefault(emptyList())
}

/**
 * A blank kidId falls back to the current kid in getKidId. isUpdate sets the first value of
 * isModifyMode and is the showLoading flag of the first detail load.
 */
class ReviewPlanDetailViewModel(
    internal val kidId: String,
    val planId: String,
    val isUpdate: Boolean = false,
) : ViewModel() {

    /**
     * This is the 44 dp bar converted to pixels, plus the status bar height.
     */
    val topBarHeight = DensityUtil.dp2px(44) + getStatusBarHeight()

    /// 背景头部高度
    val headerHeight = DensityUtil.dp2px(225)

    /// 加载状态
    val isLoading = mutableStateOf(false)

    /// 刷新状态
    val isRefreshing = mutableStateOf(false)

    /// 课堂报告状态
    val isPrintDialogShown = mutableStateOf(false)
    /**
     * While this is true, printReport does nothing.
     */
    val isPrinting = mutableStateOf(false)

    /// 计划详情
    val planDetail = mutableStateOf<ReviewPlanDetailBean?>(null)

    /// 计划状态
    val planStatus = mutableIntStateOf(PlanStatus.Delete.value)

    /// 计划名称
    val planName = mutableStateOf("")

    /// 当前日期（用于状态描述计算天数）
    val today = mutableStateOf("")

    /// 选择智能类型
    val selectedIndex = mutableIntStateOf(0)

    /// 备注
    val note = mutableStateOf("")

    val selectedCount = mutableIntStateOf(0)

    /// 单元数量
    val unitCount = mutableIntStateOf(0)

    /// 复习阶段
    val reviewStage = mutableIntStateOf(0)

    /// 复习范围
    val scopeType = mutableIntStateOf(0)

    /// 计划错题
    val wrongQuestions = mutableStateListOf<ReviewQuestionBean>()

    /// 范围错题
    val scopeQuestions = mutableStateListOf<ReviewQuestionBean>()

    /// 计划状态描述
    val statusText = mutableStateOf(AnnotatedString(""))

    /// 已做题目数量
    val answeredCount = mutableIntStateOf(0)

    /// 具体内容详情
    val detailItems = mutableStateListOf<PlanDetailItemData>()

    /// 状态显示类型（1: 未开始 2: 异常 3: 待强化 4: 待更新）
    val statusType = mutableIntStateOf(0)

    /// 加载中
    val isChapterLoading = mutableStateOf(false)

    /**
     * Only CHINESE and ENGLISH change the request extras in loadIntensityOptions. In
     * loadChapterInfo, any other value is looked up as CHINESE.
     */
    var subject = CategoryType.CHINESE.value

    /// 教材id
    val textbookId = mutableStateOf("")

    /// 课本id
    val bookId = mutableIntStateOf(0)

    /**
     * Both the options request and the update request send a copy of this list made with toList.
     */
    val unitIdList = mutableStateListOf<String>()

    /// 章节列表
    val chapters = mutableStateListOf<ChapterInfoBean>()

    /// 是否有章节
    val isChapterEmpty = mutableStateOf(false)

    /// 智能强度
    val intensity = mutableIntStateOf(1)

    /**
     * Sent only when subject is CHINESE.
     */
    val settingType = mutableIntStateOf(0)

    /**
     * Sent, together with excludeOptions, only when subject is ENGLISH.
     */
    val scopeLevel = mutableIntStateOf(0)

    /// 不含生词
    val excludeOptions = mutableStateListOf<Int>()

    /**
     * There are four stops, at 0, 0.33, 0.66 and 1, with values 0 to 3. selectIntensityPoint
     * accepts a point only if an enabled entry here has the same value.
     */
    val intensityPoints: SnapshotStateList<CustomSeekBarPoint> = mutableStateListOf(
        CustomSeekBarPoint(
            0f,
            0,
            getString2(R.string.M4)
        ),
        CustomSeekBarPoint(
            0.33f,
            1,
            getString2(R.string.K4)
        ),
        CustomSeekBarPoint(
            0.66f,
            2,
            getString2(R.string.P4)
        ),
        CustomSeekBarPoint(
            1f,
            3,
            getString2(R.string.N4)
        ),
    )

    /**
     * This is sent with the options and update requests. updatePreview allows submit only while it
     * equals originalEndDate.
     */
    val planEndDate = mutableStateOf("")

    val intensityOptions = mutableStateListOf<PlanIntensityBean>()

    val isDirty = mutableStateOf(false)

    val isSubmitting = mutableStateOf(false)

    val isNoticeShown = mutableStateOf(false)

    val isDeleteNoticeShown = mutableStateOf(false)

    /**
     * Built from this instance's identity hash, so the intensity-options call is stored, looked up
     * and cancelled under a key for this model rather than a shared path.
     */
    val requestTag = "review_modify_options_${System.identityHashCode(this)}"

    /// 是否正在停止计划
    var isStopping = false

    /**
     * Cleared at the start of every options load. updatePreview picks the entry whose intensity
     * equals the selected intensity.
     */
    val intensityBeans = mutableListOf<PlanIntensityBean>()

    /**
     * Forced to false when an options load starts and when no preview can be built, and
     * recalculated in updatePreview. submitPlanUpdate refuses to send while it is false.
     */
    val canSubmit = mutableStateOf(false)

    /// 智能预览
    var requestSeq = 0
    /**
     * Reset to null on each options load. Submit stays disabled until it matches planEndDate
     * again.
     */
    var originalEndDate: String? = null
    /**
     * While this is null, updatePreview returns before touching any state, so canSubmit keeps its
     * value.
     */
    var planDays: Int? = null

    /// 轮次
    val roundCount = mutableIntStateOf(0)

    /// 复习任务
    val reviewWordCount = mutableIntStateOf(0)

    /// 每日复习任务
    val dailyWordCount = mutableIntStateOf(0)

    /// 预估耗时
    val estimatedMinutes = mutableIntStateOf(0)

    /// 时间周期
    val periodDays = mutableIntStateOf(0)

    /// 加载中
    val isPreviewLoading = mutableStateOf(false)

    /// 是否超出时间限制
    val isLongPlan = mutableStateOf(false)

    /// 题量太少
    val showFewDialog = mutableStateOf(false)

    /// 是否处于修改状态
    val isModifyMode = mutableStateOf(isUpdate)

    val isProcessing = mutableStateOf(false)

    init {
        // The request starts as soon as the model is built.
        loadPlanDetail(isUpdate)
    }

    // The names the callbacks, the applier and the modify/update pages use for the members here.
    val loadFailed get() = isRefreshing
    val loadingState get() = isLoading
    val updateState get() = isModifyMode
    val showModifyPage get() = isModifyMode
    val planStatusState get() = planStatus
    val progressStatus get() = planStatus
    val settingTypeState get() = settingType
    val scopeLevelState get() = scopeLevel
    val dailyMinutes get() = estimatedMinutes
    val dailyProblemCount get() = selectedIndex
    /**
     * Writes go straight to this model's planStatus, because PlanStatusStore is an inner class.
     */
    val planStatusStore = PlanStatusStore()

    inner class PlanStatusStore {
        fun setStatus(value: Int) {
            planStatus.intValue = value
        }
    }

    /**
     * A var named subject already produces a JVM setter setSubject(int), so this function needs
     * another JVM name to avoid a signature clash.
     */
    @JvmName("updateSubject")
    fun setSubject(value: Int) {
        subject = value
    }

    fun refreshDetail(showLoading: Boolean) = loadPlanDetail(showLoading)
    fun callFillListBlank() = fillListBlank()
    fun callInitDetailItemList() = loadDetailItems()
    fun callUpdatePreview(newView: Boolean) = updatePreview(newView)
    fun getModifiedPlanStress() = loadIntensityOptions()
    fun getChapterInfo() = loadChapterScope()
    fun onPlanStressSelected(point: CustomSeekBarPoint) = selectIntensityPoint(point)
    fun confirmDeprecatedTextbookDialog() = stopDeprecatedPlan()
    fun confirmUpdate() = loadPlanSuggestion()

    /** Leaves the update suggestion for the plan detail. */
    fun onBottomTextClick() {
        isModifyMode.value = false
    }

    fun getKidId(): String {
        // Every request map in this class gets the kid id from here.
        return kidId.ifBlank { Interfaces.userService().currentKidId().value }
    }

    /**
     * 加载计划详情
     */
    fun loadPlanDetail(showLoading: Boolean = true) {
        // isLoading is also raised by the status, update, stop and suggestion requests, so a
        // detail load is dropped while any of them is running.
        if (isLoading.value) return
        // With showLoading false, the request still goes out but the flag stays down, so a later
        // silent refresh is not blocked.
        if (showLoading) {
            isLoading.value = true
        }
        isRefreshing.value = false
        val tag = "api/app/v2/plan/detail"
        val map = mapOf(
            "kidId" to getKidId(),
            "planId" to planId
        )
        val call = RetrofitUtil.apiService().postBody(tag, map)
        // A second request with the same tag replaces the stored call.
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            LoadPlanDetailCallback(
                tag, // 标记
                true,
                false,
                this
            )
        )
    }

    /**
     * 暂停/完成/删除计划
     */
    fun modifyPlanStatus(targetStatus: PlanStatus) {
        // Only Pause, Doing and Delete are sent. Any other target returns without touching the
        // loading flag.
        if (targetStatus != PlanStatus.Pause &&
            targetStatus != PlanStatus.Doing &&
            targetStatus != PlanStatus.Delete
        ) {
            return
        }
        isLoading.value = true
        val tag = "api/app/v2/plan/status"
        val map = mapOf(
            "kidId" to getKidId(),
            "planId" to planId,
            "planStatus" to if (targetStatus == PlanStatus.Delete) -2 else if (targetStatus == PlanStatus.Pause) 0 else 1
        )
        val call = RetrofitUtil.apiService().postBody(tag, map)
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            ModifyPlanStatusCallback(
                tag, // 标记
                true,
                false,
                this,
                targetStatus,
            )
        )
    }

    fun submitPlanUpdate() {
        // The order matters: no submit while any load or preview load is running, and none until
        // updatePreview has set canSubmit.
        if (isLoading.value || isPreviewLoading.value) return
        if (!canSubmit.value) return

        isLoading.value = true
        val tag = "api/app/v2/plan/update"
        val map = mapOf(
            "planType" to PlanType.REVIEW.type,
            "planId" to planId,
            "kidId" to getKidId(),
            "intensity" to intensity.intValue,
            "planEndDate" to planEndDate.value,
            "unitIdList" to unitIdList.toList()
        )
        val call = RetrofitUtil.apiService().postBody(tag, map)
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            ModifyPlayCallback(
                tag, // 标记
                true,
                false,
                this
            )
        )
    }

    fun selectIntensityPoint(point: CustomSeekBarPoint) {
        if (intensityPoints.isNotEmpty()) {
            // A point with a matching value that is disabled is ignored, so intensity and the
            // preview stay unchanged.
            val isSelected = intensityPoints.any { it.value == point.value && it.enabled }
            if (isSelected) {
                intensity.intValue = point.value
                // Passing true lets the too-few dialog appear if the new preview has too few
                // items.
                updatePreview(true)
            }
        }
    }

    fun printReport(bitmaps: List<Bitmap>) {
        if (!isPrinting.value) {
            // The print dialog is closed even when the list is empty, but the global print dialog
            // opens only when there are bitmaps.
            isPrintDialogShown.value = false
            if (bitmaps.isNotEmpty()) {
                GlobalDialogController.show(
                    GlobalDialogContent.PrintDialogContent(
                        bitmaps,
                        {}
                    )
                )
            }
        }
    }

    /**
     * 加载计划强度等级选项（复习计划）
     */
    fun loadIntensityOptions() {
        // The new number goes to the callback. Any later load or onCleared raises requestSeq, so
        // an older callback then carries a number that no longer matches.
        val seq = ++requestSeq
        (RetrofitUtil.callMap()[requestTag] as Call<*>?)?.cancel()
        // Submit stays off from here until a preview is built from the new options.
        isPreviewLoading.value = true
        canSubmit.value = false

        // The end date is read once and handed to the callback with the request, so a later change
        // to planEndDate does not alter what is sent.
        val endDate = planEndDate.value

        intensityBeans.clear()
        originalEndDate = null
        planDays = null
        val tag = requestTag
        val params = mutableMapOf<String, Any?>(
            "kidId" to getKidId(),
            "planEndDate" to endDate,
            "subject" to subject,
            "textbookId" to textbookId.value,
            "unitIdList" to unitIdList.toList()
        )
        // Example: subject ENGLISH adds scopeLevel and excludeOptions but not settingType. Any
        // subject other than CHINESE or ENGLISH adds neither extra.
        if (subject == CategoryType.CHINESE.value) {
            params["settingType"] = settingType.intValue
        }
        if (subject == CategoryType.ENGLISH.value) {
            params["scopeLevel"] = scopeLevel.intValue
            params["excludeOptions"] = excludeOptions.toList()
        }
        val map = params.toMap()
        val call = RetrofitUtil.apiService().postBody("api/app/v2/plan/intensity/options", map)
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            ModifiedPlanStressCallback(
                tag,
                true,
                false,
                seq,
                this,
                endDate,
            )
        )
    }

    fun loadChapterScope() {
        // The shown code never sets this back to false after loadChapterInfo ends; reload does.
        isChapterLoading.value = true
        loadChapterInfo()
    }

    /**
     * 课堂内容变更，停止该计划
     */
    fun stopDeprecatedPlan() {
        // The checks run in order: a stop already in progress, then a notice already showing, then
        // a plan that is already deleted, which only raises the notice.
        if (isStopping) return
        if (isDeleteNoticeShown.value) return
        if (planStatus.intValue == PlanStatus.Delete.value) {
            isDeleteNoticeShown.value = true
            return
        }

        isStopping = true
        isLoading.value = true
        val tag = "api/app/v2/plan/status"
        val map = mapOf(
            "kidId" to getKidId(),
            "planId" to planId,
            "planStatus" to -2
        )
        val call = RetrofitUtil.apiService().postBody(tag, map)
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            StopPlanCallback(
                tag,
                true,
                false,
                this
            )
        )
    }

    /**
     * 更新状态文本及显示类型
     */
    fun updateStatusText() {
        // 根据状态和复习阶段决定显示哪些元素
        // statusType: 1=未开始, 2=异常, 3=待强化, 4=待更新
        if (planStatus.intValue == PlanStatus.Wait.value) {
            // A waiting plan counts as not started, whatever its review stage.
            statusType.intValue = 1
        } else {
            // Stage 0 maps to 2, stage 1 to 4, and stage 2 to 3. Any other stage leaves statusType
            // at its previous value.
            if (reviewStage.intValue == 0) {
                statusType.intValue = 2
            } else if (reviewStage.intValue == 1) {
                statusType.intValue = 4
            } else if (reviewStage.intValue == 2) {
                statusType.intValue = 3
            }
        }

        // 计划状态为「已完成」或「已删除」时，计划状态为异常
        if (planStatus.intValue == PlanStatus.Delete.value || planStatus.intValue == PlanStatus.Done.value) {
            // This runs after the mapping above, so a done or deleted plan shows as abnormal even
            // when it is waiting.
            statusType.intValue = 2
        }

        val content = buildAnnotatedString {
            var days = 0
            val statusString = when (statusType.intValue) {
                1 -> {
                    // Both dates go through LocalDate.parse in ISO form. A start three days after
                    // today gives 3, and a start already past gives a negative number. Without
                    // both dates, the count stays 0.
                    if (planDetail.value?.startDate != null && today.value.isNotEmpty()) {
                        val startDate = LocalDate.parse(planDetail.value?.startDate)
                        val todayDate = LocalDate.parse(today.value)
                        days = (startDate.toEpochDay() - todayDate.toEpochDay()).toInt()
                    }
                    getString2(R.string.T7, days)
                }

                2 -> getString2(R.string.O7)
                3 -> getString2(R.string.R7)
                else -> getString2(R.string.M7)
            }

            append(statusString)

            // The link spans are fixed offsets from the end of the text. For type 3 the span is
            // [length-5, length-1), so a 20-character text is linked at characters 15 to 18. The
            // positions therefore depend on the wording of the R7 and M7 strings.
            if (statusType.intValue == 3) {
                addStringAnnotation(
                    tag = "modify_plan", annotation = statusString,
                    start = statusString.length - 5, end = statusString.length - 1
                )
                addStyle(
                    style = SpanStyle(
                        color = LinkTextColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textDecoration = TextDecoration.Underline,
                        fontFamily = roundedFontFamily,
                    ),
                    start = statusString.length - 5, end = statusString.length - 1
                )
            } else if (statusType.intValue == 4) {
                // For type 4 the span is [length-7, length-3). On a 20-character text that covers
                // characters 13 to 16, tagged update_plan.
                addStringAnnotation(
                    tag = "update_plan", annotation = statusString,
                    start = statusString.length - 7, end = statusString.length - 3
                )
                addStyle(
                    style = SpanStyle(
                        color = LinkTextColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textDecoration = TextDecoration.Underline,
                        fontFamily = roundedFontFamily,
                    ),
                    start = statusString.length - 7,
                    end = statusString.length - 3
                )
            }
        }

        statusText.value = content
    }

    /**
     * The caller decides whether the too-few dialog may show. selectIntensityPoint passes true.
     */
    fun updatePreview(showFewDialog: Boolean) {
        val intensityItem = intensityBeans.firstOrNull { it.intensity == intensity.intValue }
        // The early return on a null planDays leaves the function entirely. If no bean matches the
        // selected intensity, preview is null and submit is turned off.
        val preview = intensityItem?.let { it.buildPlanPreview(planDays ?: return) }
        if (preview == null) {
            canSubmit.value = false
            return
        }

        // 预计轮次
        roundCount.intValue = preview.rounds

        // 复习任务
        reviewWordCount.intValue = preview.reviewWordCount

        // 计划时长
        periodDays.intValue = preview.periodDays

        // 每日复习任务
        dailyWordCount.intValue = preview.dailyWordCount

        // 预计耗时
        estimatedMinutes.intValue = preview.estimatedMinutes

        // The cutoff is 20 minutes: 25 sets the flag, 19 clears it.
        isLongPlan.value = preview.estimatedMinutes >= 20

        // All three conditions must hold. For example, a preview that allows submit still fails if
        // planEndDate has changed since the options were loaded, or if no questions have been
        // answered yet.
        canSubmit.value = preview.canSubmit && originalEndDate == planEndDate.value &&
                answeredCount.intValue > 0

        this.showFewDialog.value = showFewDialog && preview.isTooFew
    }

    fun loadPlanSuggestion() {
        // On success, UpdatePlanCallback either pops back or leaves modify mode and reloads the
        // detail.
        if (isLoading.value) return

        isLoading.value = true
        val tag = "api/app/v2/plan/sug"
        val map = mapOf(
            "kidId" to getKidId(),
            "planId" to planId
        )
        val call = RetrofitUtil.apiService().postBody(tag, map)
        RetrofitUtil.callMap()[tag] = call
        call.enqueue(
            UpdatePlanCallback(
                tag, // 标记
                true,
                false,
                this
            )
        )
    }

    /**
     * Only scopeQuestions are used. Items with null or empty content are skipped, and each kept
     * item has subject type 2 for CHINESE and 1 for any other category.
     */
    fun buildHighRateErrItems(categoryType: CategoryType): List<HighRateErrItemBean> {
        val items = mutableListOf<HighRateErrItemBean>()

        for (item in scopeQuestions) {
            val question = item.content
            val answer = item.displayText

            if (!question.isNullOrEmpty()) {
                val subjectType = if (categoryType == CategoryType.CHINESE) 2 else 1
                items.add(
                    HighRateErrItemBean(
                        item.content,
                        0,
                        0f,
                        answer,
                        subjectType,
                    )
                )
            }
        }

        return items
    }

    /**
     * Raising the sequence makes any pending options callback carry an outdated number. The call
     * is also cancelled by its tag.
     */
    override fun onCleared() {
        // 使未返回的强度选项请求失效并取消
        requestSeq++
        RetrofitUtil.cancel(requestTag)
        super.onCleared()
    }

    /**
     * The row order is: Header, Status (left out for deleted or done plans), SummaryCard,
     * RateCard, WrongQuestionsCard (always, even when empty), then the scope rows, then Footer.
     */
    fun loadDetailItems() {
        viewModelScope.launch {
            detailItems.clear()

            detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.Header))

            if (planStatus.intValue != PlanStatus.Delete.value &&
                planStatus.intValue != PlanStatus.Done.value
            ) {
                detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.Status))
            }

            detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.SummaryCard))
            detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.RateCard))

            // 计划错题
            detailItems.add(
                PlanDetailItemData(
                    wrongQuestions,
                    PlanDetailItemType.WrongQuestionsCard,
                )
            )

            // 答案解析
            if (scopeQuestions.isNotEmpty()) {
                detailItems.add(
                    PlanDetailItemData(
                        emptyList(),
                        PlanDetailItemType.ScopeHeader
                    )
                )

                // This is the ceiling of size / 3. For 7 questions it gives 3 rows, covering
                // [0,3), [3,6) and [6,7).
                val length = (scopeQuestions.size / 3) + (if (scopeQuestions.size % 3 > 0) 1 else 0)
                for (i in 0 until length) {
                    val start = i * 3
                    var end = start + 3
                    if (end > scopeQuestions.size) {
                        end = scopeQuestions.size
                    }

                    val subList = scopeQuestions.subList(start, end)
                    detailItems.add(
                        PlanDetailItemData(
                            subList,
                            PlanDetailItemType.ScopeData
                        )
                    )
                }

                detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.ScopeFooter))
            }

            detailItems.add(PlanDetailItemData(emptyList(), PlanDetailItemType.Footer))
        }
    }

    fun reload() {
        // The delete notice, chapter loading and refresh flags are cleared before a load that
        // shows the loading flag.
        isDeleteNoticeShown.value = false
        isChapterLoading.value = false
        isRefreshing.value = false
        loadPlanDetail(true)
    }

    fun fillListBlank() {
        viewModelScope.launch {
            // This pads wrongQuestions to a multiple of 3. A size of 4 adds 2, while a size of 6
            // gives 3, which returns at once.
            val fillCount = 3 - wrongQuestions.size % 3
            if (fillCount >= 3) return@launch
            for (i in 0 until fillCount) {
                val wrong = ReviewQuestionBean(
                    getCurrentTimestamp().toString(), "", ""
                )
                wrongQuestions.add(wrong)
                delay(10)
            }
        }
    }

    fun loadChapterInfo() {
        viewModelScope.launch {
            // Cleared before the lookup. Each result branch then sets it again unless chapters
            // were replaced.
            isChapterEmpty.value = false
            val result = BookManager.getBookInfoResult(
                bookId.intValue,
                when (subject) {
                    CategoryType.CHINESE.value -> CategoryType.CHINESE
                    CategoryType.ENGLISH.value -> CategoryType.ENGLISH
                    else -> CategoryType.CHINESE
                },
                textbookId.value,
            )
            when (result.status) {
                BookInfoLookupStatus.Success -> {
                    // Only a non-empty chapter list replaces the current one. A success with no
                    // chapters keeps the old list and reports empty only if the old list was
                    // already empty.
                    result.bookInfo?.chapters?.takeIf { it.isNotEmpty() }?.let {
                        chapters.clear()
                        chapters.addAll(it)
                        return@launch
                    }

                    isChapterEmpty.value = chapters.isEmpty()
                }

                BookInfoLookupStatus.TextbookNotFound -> {
                    isChapterEmpty.value = chapters.isEmpty()
                    // A missing textbook also stops the plan, through the same guarded path as
                    // confirmDeprecatedTextbookDialog.
                    stopDeprecatedPlan()
                }

                BookInfoLookupStatus.RequestFailed -> {
                    // A failed request keeps any chapters already shown.
                    isChapterEmpty.value = chapters.isEmpty()
                }
            }
        }
    }

}
