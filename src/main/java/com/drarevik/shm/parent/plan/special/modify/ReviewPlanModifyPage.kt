/*
 * Renders the edit screen for an existing review plan as a Compose page that is driven entirely by
 * state held in ReviewPlanDetailViewModel. The page has a fading header, a progress summary card,
 * an end-date picker, a review-scope picker and an intensity selector, plus save and delete
 * actions and a stack of confirmation dialogs. Each control writes back into the view model's
 * state holders, and the private helpers either flip those flags or call view model operations
 * such as modifyPlanStatus, getModifiedPlanStress and submitPlanUpdate. The builder functions turn
 * view model counters into display models and styled text on every recomposition. answeredCount
 * doubles as the plan's day count: onEndDateSelected recomputes it, and a value of zero or less
 * hides the stress result and the save button.
 */
package com.drarevik.shm.parent.plan.special.modify

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.shm.parent.R
import com.drarevik.shm.parent.plan.create.LabelItem
import com.drarevik.shm.parent.plan.create.ReviewScopePickView
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.review.ReviewPlanPreviewRefreshEffect
import com.drarevik.shm.parent.plan.special.ReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.view.PlanProgressSummaryCard
import com.drarevik.shm.parent.plan.view.PlanProgressSummaryCardData
import com.drarevik.shm.parent.plan.view.PlanStatusAction
import com.drarevik.shm.parent.plan.view.PlanStressAdjustResult
import com.drarevik.shm.parent.plan.view.PlanStressAdjustView
import com.drarevik.shm.parent.plan.view.PlanStressMetric
import com.drarevik.shm.parent.plan.view.PlanDateEditView
import com.tortetra.base.model.CategoryType
import com.tortetra.base.pageHorizontalPadding
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.simpleClickable
import com.tortetra.ui.theme.appColors
import com.tortetra.ui.theme.appFontFamily
import com.tortetra.ui.theme.highlightTextColor
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.theme.surfaceColor
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.theme.titleTextColor
import com.tortetra.ui.widget.safeStatusBarPadding

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

import kotlin.math.max
import kotlin.math.min

/**
 * Entry composable; it reads view model state directly, so any change to those state holders
 * recomposes the page, and the page is closed by setting showModifyPage to false.
 */
@Composable
fun ReviewPlanModifyPage(categoryType: CategoryType, vm: ReviewPlanDetailViewModel) {
    BackHandler {
        onBackPressed(vm)
    }
    val scrollState = rememberScrollState()
    // The preview refresh is keyed on the view model paired with a new list copy of unitIdList,
    // and getModifiedPlanStress is passed as the refresh action; the same unitIdList is handed to
    // the scope picker further down.
    ReviewPlanPreviewRefreshEffect(vm to vm.unitIdList.toList(), vm::getModifiedPlanStress)
    // Opacity of the header mask; it starts at 1 and is replaced by the scroll-derived value as
    // soon as the effect below first runs.
    val maskAlpha = remember { mutableFloatStateOf(1f) }

    // Restarts on every scroll position change. The offset is pixels divided by 360 minus 1,
    // clamped to 0..1: at 0 px it is -1 and clamps to 0, at 540 px it is 0.5, and from 720 px on
    // the mask is fully opaque.
    LaunchedEffect(scrollState.value) {
        val offset = scrollState.value / 360f - 1f
        maskAlpha.floatValue = max(0f, min(1f, offset))
    }

    // The two Spacers are background layers stacked at the top of the Box: a 408 dp gradient, then
    // a 400 dp surface-colored block that starts below the status bar and uses maskAlpha as its
    // alpha. The content column is declared after them so it is drawn over them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceColor)
            .simpleClickable { onMaskClicked() }, contentAlignment = Alignment.TopCenter
    ) {
        // 顶部蓝色背景范围
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x99AEA8F9), surfaceColor.copy(alpha = 0.4f))
                    )
                )
        )
        // 头部背景
        Spacer(
            modifier = Modifier
                .padding(top = DensityUtil.px2dp(getStatusBarHeight()).dp)
                .fillMaxWidth()
                .height(400.dp)
                .background(surfaceColor.copy(alpha = maskAlpha.value))
        )

        // A fixed title bar sits on top, then a scrolling middle column weighted to take the
        // remaining height, then the save button and delete link pinned below it outside the
        // scroll.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeStatusBarPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This back arrow and the system BackHandler above do the same thing: both only set
            // showModifyPage to false.
            CommonTitleBar(
                title = getString2(R.string.n4),
                titleStyle = textStyle(titleTextColor, 18.sp, FontWeight.Medium, lineHeight = 25.sp),
                backIcon = R.mipmap.l,
                backgroundColor = Color.Transparent,
                onBackClick = {
                    onTitleBarBack(vm)
                }
            )
            // weight(1f) gives this column the height left over after the title bar, button and
            // delete link, and verticalScroll uses the shared scrollState that also drives the
            // header mask.
            Column(
                modifier = Modifier
                    .padding(horizontal = pageHorizontalPadding)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The card is rebuilt from view model counters on each recomposition; its action
                // opens the pause or resume confirmation depending on the current plan status.
                PlanProgressSummaryCard(
                    data = buildProgressSummaryData(vm),
                    onActionClick = { onPlanStatusActionClicked(vm) }
                )
                // Today is passed as the earliest allowed date; choosing a date recomputes the day
                // count and requests a new stress preview.
                PlanDateEditView(
                    label = getString2(R.string.A7),
                    pickerLabel = getString2(R.string.A7),
                    minDate = vm.today.value,
                    date = vm.planEndDate.value,
                    supportingText = buildDayCountText(vm),
                    onDateSelected = { selected ->
                        onEndDateSelected(vm, selected)
                    }
                )
                // categoryType only decides whether the scope picker works in chapter mode.
                ReviewPlanModifyScopeModify(categoryType, vm)
                // A result is built only while the day count is positive; with zero or fewer days
                // the view gets null as its result, alongside the expired-end-date hint text.
                PlanStressAdjustView(
                    label = getString2(R.string.C7),
                    stressPoints = vm.intensityPoints,
                    selectedValue = vm.intensity.intValue,
                    result = if (vm.answeredCount.intValue > 0) {
                        buildStressAdjustResult(vm)
                    } else null,
                    expiredHint = "练习计划已超出原定结束时间，请修改结束时间后重新调整计划。",
                    onStressSelected = vm::onPlanStressSelected
                )
            }
            // Save appears only when the day count is positive, and isModifyMode decides whether
            // it can be pressed.
            if (vm.answeredCount.intValue > 0) {
                // 操作按钮
                CustomButton(
                    modifier = Modifier.padding(
                        start = pageHorizontalPadding,
                        end = pageHorizontalPadding,
                        bottom = 20.dp
                    ),
                    59,
                    text = getString2(R.string.n4),
                    textStyle = textStyle(surfaceColor, 20.sp, FontWeight.Medium, lineHeight = 28.sp),
                    backgroundColorDisabled = Color(0xFFD0D5E1),
                    backgroundColor = Color(0xFFE0E4ED),
                    isEnable = vm.isModifyMode,
                    onClick = {
                        saveModifiedPlan(vm)
                    }
                )
            }
            // Delete link; tapping it raises the flag that shows the delete confirmation dialog
            // declared below.
            Text(
                text = getString2(R.string.r4),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 20.dp)
                    .drawBehind {
                        // The underline is drawn in the background layer, so it sits behind the
                        // text glyphs.
                        drawBottomDivider()
                    }
                    .simpleClickable { onDeleteRequested(vm) },
                style = textStyle(appColors.primary, 16.sp, FontWeight.Medium, lineHeight = 16.sp)
            )
        }
        // 暂停练习计划确认弹窗
        CommonVerifyDialog(
            showDialog = vm.isDeleteNoticeShown,
            content = getString2(R.string.D7),
            cancelText = getString2(R.string.C),
            confirmText = getString2(R.string.X),
            dismissOnClickOutside = false,
            onCancel = { onPauseDialogDismissed() },
            onConfirm = { onPausePlanConfirmed(vm) }
        )
        // 继续练习计划确认弹窗
        CommonVerifyDialog(
            showDialog = vm.isNoticeShown,
            content = getString2(R.string.E7),
            cancelText = getString2(R.string.C),
            confirmText = getString2(R.string.X),
            dismissOnClickOutside = false,
            onCancel = { onResumeDialogDismissed() },
            onConfirm = { onResumePlanConfirmed(vm) }
        )
        // 删除练习计划确认彈窗
        CommonVerifyDialog(
            showDialog = vm.isSubmitting,
            content = getString2(R.string.F7),
            cancelText = getString2(R.string.C),
            confirmText = getString2(R.string.X),
            onCancel = { onDeleteDialogDismissed() },
            onConfirm = { onDeletePlanConfirmed(vm) }
        )
        // 退出弹窗
        CommonVerifyDialog(
            showDialog = vm.showFewDialog,
            content = getString2(R.string.U4),
            confirmText = getString2(R.string.Z1),
            dismissOnClickOutside = false,
            showCancelButton = false,
            onCancel = { onExitDialogDismissed() },
            onConfirm = { dismissExitDialog(vm) }
        )
        // 旧教材复习弹窗
        CommonVerifyDialog(
            showDialog = vm.isChapterLoading,
            content = getString2(R.string.y7),
            confirmText = getString2(R.string.X),
            dismissOnClickOutside = false,
            showCancelButton = false,
            dismissOnBackPress = false,
            onCancel = { onDeprecatedTextbookDialogDismissed() },
            onConfirm = vm::confirmDeprecatedTextbookDialog
        )
        // Loading
        LoadingDialog(showDialog = vm.isLoading,
            onUserClick = { show ->
                onLoadingStateChanged(show)
            }
        )
    }
}

/**
 * Same effect as the title bar back arrow: the page is hidden by clearing showModifyPage.
 */
private fun onBackPressed(viewModel: ReviewPlanDetailViewModel) {
    viewModel.showModifyPage.value = false
}

private fun onMaskClicked() {

}

private fun onTitleBarBack(viewModel: ReviewPlanDetailViewModel) {
    viewModel.showModifyPage.value = false
}

/**
 * isSubmitting is the flag that shows the delete confirmation dialog; nothing is deleted until
 * that dialog is confirmed.
 */
private fun onDeleteRequested(viewModel: ReviewPlanDetailViewModel) {
    //删除计划
    viewModel.isSubmitting.value = true
}

/**
 * Confirming the pause dialog, which isDeleteNoticeShown controls, sends the Pause status; resume
 * and delete below send Doing and Delete the same way through modifyPlanStatus.
 */
private fun onPausePlanConfirmed(viewModel: ReviewPlanDetailViewModel) {
    //暂停计划
    viewModel.modifyPlanStatus(PlanStatus.Pause)
}

private fun onResumePlanConfirmed(viewModel: ReviewPlanDetailViewModel) {
    //恢复计划
    viewModel.modifyPlanStatus(PlanStatus.Doing)
}

private fun onDeletePlanConfirmed( viewModel: ReviewPlanDetailViewModel) {
    //删除计划
    viewModel.modifyPlanStatus(PlanStatus.Delete)
}

/**
 * The exit dialog offers only a confirm button, so clearing showFewDialog here is how it closes.
 */
private fun dismissExitDialog(viewModel: ReviewPlanDetailViewModel) {
    viewModel.showFewDialog.value = false
}

private fun onResumeDialogDismissed() {
}

private fun onPauseDialogDismissed() {
}

private fun onDeleteDialogDismissed() {
}

private fun onExitDialogDismissed() {
}

private fun onDeprecatedTextbookDialogDismissed() {
}

/**
 * Scope section: a label, then either a reload card or the picker, chosen by isChapterEmpty.
 */
@Composable
fun ReviewPlanModifyScopeModify(
    categoryType: CategoryType,
    vm: ReviewPlanDetailViewModel
) {
    Column(
        modifier = Modifier
            .padding(top = 30.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LabelItem(label = getString2(R.string.B7), 0.dp)
        // When the chapter list is flagged empty, the picker is replaced by an error card whose
        // reload action calls getChapterInfo.
        if (vm.isChapterEmpty.value) {
            ReviewPlanScopeLoadError(
                onReload = vm::getChapterInfo
            )
        } else {
            // isChapter is true only for CategoryType.CHINESE, and every other category uses the
            // picker's non-chapter mode. selectedItems is the view model's unitIdList, the same
            // list the refresh effect at the top of the page is keyed on.
            ReviewScopePickView(
                modifier = Modifier.fillMaxWidth(),
                dataSource = vm.chapters,
                isChapter = categoryType == CategoryType.CHINESE,
                selectedItems = vm.unitIdList
            )
        }
    }
}

@Composable
private fun ReviewPlanScopeLoadError(onReload: () -> Unit) {
    // Modifier order matters here: clip comes before background so the fill stays inside the
    // rounded corners, the border is drawn on the same shape, and the final padding(16.dp) becomes
    // inner spacing because it comes after background and border.
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(8.dp))
            .fillMaxWidth()
            .background(Color(0xFFFFF5F2))
            .border(1.dp, Color(0xFFFF9D87), RoundedCornerShape(8.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "当前计划的教材信息暂时无法加载，复习范围将保持原设置。",
            style = textStyle(secondaryTextColor(), 12.sp, lineHeight = 20.sp)
        )
        Text(
            text = getString2(R.string.pb),
            style = textStyle(appColors.primary, 14.sp, FontWeight.Medium, lineHeight = 20.sp),
            modifier = Modifier
                .padding(top = 8.dp)
                .simpleClickable(onClick = onReload)
        )
    }
}

/**
 * Builds the supporting text under the date picker from answeredCount, enlarging the part after
 * the first full-width colon.
 */
private fun buildDayCountText(viewModel: ReviewPlanDetailViewModel): AnnotatedString {
    // Negative counts, which occur when the end date is before today, are shown as 0.
    val days = max(viewModel.answeredCount.intValue, 0)
    val text = getString2(R.string.x7, days)
    // Styling starts one character after the first full-width colon, or at 0 when the text has no
    // colon.
    val start = text.indexOf("：").let { if (it >= 0) it + 1 else 0 }
    // The last character is left unstyled; for a 10-character text with the colon at index 4, the
    // styled range is 5 until 9.
    val end = (text.length - 1).coerceAtLeast(start)
    return buildAnnotatedString {
        append(text)
        // Skipped when the colon is the last or second-to-last character, so addStyle never gets
        // an empty or reversed range.
        if (start < end) {
            addStyle(
                style = SpanStyle(
                    color = if (viewModel.answeredCount.intValue > 0) appColors.primary else Color(0xFFFD5D5E),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = appFontFamily
                ), start = start, end = end
            )
        }
    }
}

/**
 * Maps progressStatus 0, 2 and any other value to three text and color variants, and adds a pause
 * or resume action only for plans that are running or paused.
 */
private fun buildProgressSummaryData(viewModel: ReviewPlanDetailViewModel): PlanProgressSummaryCardData {
    val planStatus = viewModel.progressStatus.intValue
    val topColor = when (planStatus) {
        0 -> Color(0xFF85D64E)
        2 -> Color(0xFFFF5656)
        else -> Color(0xFFFF9552)
    }
    // Each background color reuses the matching text color's RGB with the alpha byte 0x33.
    val bottomColor = when (planStatus) {
        0 -> Color(0x3385D64E)
        2 -> Color(0x33FF5656)
        else -> Color(0x33FF9552)
    }
    val planActionStatus = viewModel.planStatus.intValue
    // Any plan status other than Doing or Pause leaves statusAction null.
    val action = if ((planActionStatus == PlanStatus.Doing.value) || (planActionStatus == PlanStatus.Pause.value)) {
        val actionText = if (planActionStatus == PlanStatus.Doing.value) getString2(R.string.U6) else getString2(R.string.S6)
        // Formats R6 with the status word and keeps only the text before that word as the label,
        // while the word itself is passed as value; if the formatted text does not contain the
        // word, substringBefore returns the whole text.
        val desc = getString2(R.string.R6, actionText).substringBefore(actionText)
        PlanStatusAction(
            label = desc,
            value = actionText,
            valueColor = Color(if (planActionStatus == PlanStatus.Doing.value) 0xFF6FBE0F else 0xFFE86E2C),
            actionText = if (planActionStatus == PlanStatus.Doing.value) getString2(R.string.S6) else getString2(R.string.T6),
            actionBackgroundColor = Color(if (planActionStatus == PlanStatus.Doing.value) 0xFFFDBE88 else 0xFFB4D83E),
            actionForegroundColor = Color(if (planActionStatus == PlanStatus.Doing.value) 0xFFF2AD74 else 0xFF93B525)
        )
    } else null
    // A missing planDetail falls back to an empty name, an empty end date and 0 sessions. Practice
    // progress shows completedSessions against completedSessions plus remainCount, so 3 done and 7
    // remaining gives 3 of 10.
    return PlanProgressSummaryCardData(
        title = viewModel.planDetail.value?.planName ?: "",
        progressStatusText = when (planStatus) {
            0 -> getString2(R.string.P7)
            2 -> getString2(R.string.S7)
            else -> getString2(R.string.N7)
        },
        progressStatusTextColor = topColor,
        progressStatusBackgroundColor = bottomColor,
        progressLabel = getString2(R.string.d7),
        currentProgress = viewModel.selectedCount.intValue,
        expectedProgress = viewModel.unitCount.intValue,
        progressLagLevel = planStatus,
        expectedEndDateText = getString2(R.string.z7, viewModel.planDetail.value?.endDate ?: ""),
        practiceProgressText = getString2(
            R.string.Y7,
            viewModel.planDetail.value?.completedSessions ?: 0,
            (viewModel.planDetail.value?.completedSessions ?: 0) + (viewModel.planDetail.value?.remainCount ?: 0)
        ),
        statusAction = action
    )
}

/**
 * Builds the stress preview panel from the view model's preview counters; dailyMinutes drives both
 * the time bucket in the title and the minutes metric.
 */
private fun buildStressAdjustResult(viewModel: ReviewPlanDetailViewModel): PlanStressAdjustResult {
    val value = viewModel.dailyMinutes.intValue
    val isLoading = viewModel.isPreviewLoading.value
    // There are three buckets: 0 to 5 minutes, 6 to 10, and everything else, including negatives.
    // For example, 8 minutes falls in the middle bucket.
    val timeSection = when (value) {
        in 0..5 -> getString2(R.string.L4)
        in 6..10 -> getString2(R.string.Q4)
        else -> getString2(R.string.O4)
    }
    val errorDesc = getString2(R.string.h5, timeSection)
    val bodyText = buildAnnotatedString {
        // The first phrase is used only when the selected intensity is the first entry of
        // intensityPoints; a value that is not found gives -1 and picks the second phrase.
        val rangeScopeText = if (viewModel.intensityPoints.indexOfFirst { it.value == viewModel.intensity.intValue } == 0) {
            "仅针对历史错题进行"
        } else {
            "针对所有题目进行"
        }
        append(rangeScopeText)
        withStyle(style = SpanStyle(color = highlightTextColor, fontWeight = FontWeight.Medium, fontFamily = appFontFamily)) {
            append("${viewModel.roundCount.intValue}次")
        }
        append("复习。总复习范围为")
        withStyle(style = SpanStyle(color = highlightTextColor, fontWeight = FontWeight.Medium, fontFamily = appFontFamily)) {
            append("${viewModel.reviewWordCount.intValue}个")
        }
        append("词，每天平均复习")
        withStyle(style = SpanStyle(color = highlightTextColor, fontWeight = FontWeight.Medium, fontFamily = appFontFamily)) {
            append("${viewModel.dailyWordCount.intValue}个词")
        }
        append("，预计每日用时")
        withStyle(style = SpanStyle(color = highlightTextColor, fontWeight = FontWeight.Medium, fontFamily = appFontFamily)) {
            append("${value}分钟")
        }
        append("。")
    }
    // isPreviewLoading switches the title and metric color between a fixed color and
    // appColors.primary.
    val errorColor = if (isLoading) Color(0xFFE93131) else appColors.primary
    // Each metric text is formatted once here and styled below.
    val scopeText = getString2(R.string.Y6, viewModel.scopeLevel.intValue)
    val dailyWordText = getString2(R.string.s4, viewModel.dailyWordCount.intValue)
    val dailyTimeText = getString2(R.string.q7, value)
    val maxTimeText = getString2(R.string.g5)
    return PlanStressAdjustResult(
        title = errorDesc,
        titleColor = errorColor,
        isRefreshing = isLoading,
        alarmText = maxTimeText,
        description = bodyText,
        metrics = listOf(
            PlanStressMetric(
                value = buildAnnotatedString {
                    append(scopeText)
                    // Everything but the last character is styled, so for a 4-character text the
                    // range is 0 until 3; a 1-character text gives end 0 and stays plain.
                    val end = (scopeText.length - 1).coerceAtLeast(0)
                    if (end > 0) {
                        addStyle(
                            style = SpanStyle(
                                color = errorColor,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = appFontFamily
                            ),
                            start = 0,
                            end = end
                        )
                    }
                },
                label = getString2(R.string.d5)
            ),
            PlanStressMetric(
                value = buildAnnotatedString {
                    // The daily word text is styled as one whole span.
                    withStyle(style = SpanStyle(color = errorColor, fontSize = 20.sp, fontWeight = FontWeight.Medium)) {
                        append(dailyWordText)
                    }
                },
                label = getString2(R.string.b5)
            ),
            PlanStressMetric(
                value = buildAnnotatedString {
                    append(dailyTimeText)
                    // Color and weight cover the whole minutes text; the size span below then
                    // covers all but the last two characters, so a 5-character text enlarges its
                    // first 3.
                    addStyle(
                        style = SpanStyle(color = errorColor, fontWeight = FontWeight.Medium),
                        start = 0,
                        end = dailyTimeText.length
                    )
                    // 数字部分（去掉末尾单位）放大显示
                    val numberEnd = (dailyTimeText.length - 2).coerceAtLeast(0)
                    // Texts of two characters or fewer keep the base size.
                    if (numberEnd > 0) {
                        addStyle(
                            style = SpanStyle(fontSize = 20.sp, fontFamily = appFontFamily),
                            start = 0,
                            end = numberEnd
                        )
                    }
                },
                label = getString2(R.string.c5)
            )
        ),
        showAlarm = viewModel.canSubmit.value,
        refreshingText = getString2(R.string.G7)
    )
}

/**
 * Stores the new end date and recomputes the day count, counting both ends. An end date three days
 * after today gives 3 + 1 = 4, the same day gives 1, and yesterday gives 0, which hides the stress
 * result and the save button.
 */
private fun onEndDateSelected(viewModel: ReviewPlanDetailViewModel, endDate: String) {
    viewModel.planEndDate.value = endDate
    // Both today and the picked date must be in yyyy-MM-dd form; any other form makes
    // LocalDate.parse throw a DateTimeParseException.
    var dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    viewModel.answeredCount.intValue = ChronoUnit.DAYS.between(
        LocalDate.parse(viewModel.today.value, dateFormatter),
        LocalDate.parse(endDate, dateFormatter)
    ).toInt() + 1
    // Runs only after planEndDate and answeredCount have both been updated.
    viewModel.getModifiedPlanStress()
}

/**
 * Save button handler; whether the button can be pressed comes from isModifyMode.
 */
private fun saveModifiedPlan(viewModel: ReviewPlanDetailViewModel) {
    viewModel.submitPlanUpdate()
}

private fun onLoadingStateChanged(shown: Boolean) {
}

/**
 * A running plan opens the pause confirmation through isDeleteNoticeShown; any other status,
 * including Pause, opens the resume confirmation through isNoticeShown.
 */
private fun onPlanStatusActionClicked(viewModel: ReviewPlanDetailViewModel) {
    if (viewModel.planStatus.intValue == PlanStatus.Doing.value) {
        //暂停计划
        viewModel.isDeleteNoticeShown.value = true
    } else {
        //继续计划
        viewModel.isNoticeShown.value = true
    }
}

private fun DrawScope.drawBottomDivider() {
    // The line spans the full width of the text's bounds, 3 dp above their bottom edge, with a 1
    // dp stroke.
    drawLine(
        color = appColors.primary,
        start = Offset(0f, size.height - 3.dp.toPx()),
        end = Offset(size.width, size.height - 3.dp.toPx()),
        strokeWidth = 1.dp.toPx()
    )
}
