/*
 * Draws the detail screen of a mistake or weak-point plan from a controller's state. It has a top
 * bar with a back arrow and title, then either a loading hint or retry button while detail is
 * null, or a lazy list of a summary card, the focus groups and the full-range groups, above a row
 * of two action buttons. Every text takes its font from the controller through
 * planDetailTextStyle, and rows that show question content prefer the controller's HanZi font.
 * Missing response values fall back field by field to other fields or to zero, and blank info rows
 * and empty sections are left out.
 */
package com.tortetra.zalretia.plandetail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.zalretia.base.ShareUiBackHandler
import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.ui.color_primary
import com.tortetra.zalretia.base.views.CommonButton
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_plan_detail_adjust_plan
import zalretia.shareui.generated.resources.share_ui_plan_detail_daily_problem_count
import zalretia.shareui.generated.resources.share_ui_plan_detail_expected_finish_date
import zalretia.shareui.generated.resources.share_ui_plan_detail_focus_title
import zalretia.shareui.generated.resources.share_ui_plan_detail_full_range_title
import zalretia.shareui.generated.resources.share_ui_plan_detail_full_record
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading
import zalretia.shareui.generated.resources.share_ui_plan_detail_practice
import zalretia.shareui.generated.resources.share_ui_plan_detail_practice_progress
import zalretia.shareui.generated.resources.share_ui_plan_detail_retry
import zalretia.shareui.generated.resources.share_ui_plan_detail_start_date
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_completed
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_delay
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_normal
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_paused
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_pending
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_running
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_serious_delay
import zalretia.shareui.generated.resources.share_ui_plan_detail_status_stopped
import zalretia.shareui.generated.resources.share_ui_plan_detail_title
import zalretia.shareui.generated.resources.share_ui_plan_detail_unconquered

/**
 * Plan detail for a mistake or weak-point plan: status and progress, the focus groups, the full
 * range, and the actions (adjust, then practise or view the full study record).
 */
@Composable
fun ErrOrWeaksPlanDetailView(
    controller: ShareUiErrOrWeaksPlanDetailController,
    modifier: Modifier = Modifier,
    bottomActionTye: ShareUiErrOrWeaksPlanDetailBottomActionType? = ShareUiErrOrWeaksPlanDetailBottomActionType.ViewFullStudyRecord,
) {
    // One handler serves both the system back gesture and the arrow in the top bar, so both leave
    // the screen the same way.
    val onBack = ErrOrWeaksPlanDetailViewOnBackClick(controller)
    ShareUiBackHandler(enabled = true, onBack = onBack)
    // The detail is read once per composition; the rest of the screen branches on whether it is
    // null.
    val detail = controller.detail
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color_bg)
            .systemBarsPadding(),
    ) {
        // The bar is a Box, so the back button sits at the start and the title stays centred
        // whatever the back button's width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 16.dp),
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp, 44.dp)
                    .clickableNoRipple(enabled = true, onClick = onBack),
                contentAlignment = Alignment.CenterStart,
            ) {
                Image(
                    painter = painterResource(Res.drawable.share_ui_ic_back),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp, 20.dp),
                )
            }
            Text(
                text = stringResource(Res_2.string.share_ui_plan_detail_title),
                modifier = Modifier.align(Alignment.Center),
                style = planDetailTextStyle(controller, 18.sp, color_333, FontWeight.Bold),
            )
        }
        // A null detail covers both "still loading" and "failed"; isLoadingFailed tells them
        // apart.
        if (detail == null) {
            // Nothing loaded yet: a loading hint, or a retry button after a failure.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // After a failure the retry button calls requestInitialData, and the screen stays
                // in this branch until a detail arrives.
                if (controller.isLoadingFailed) {
                    CommonButton(
                        modifier = Modifier.width(188.dp),
                        size = 47,
                        cornerRadius = 12,
                        text = stringResource(Res_2.string.share_ui_plan_detail_retry),
                        textStyle = planDetailTextStyle(controller, 16.sp, Color.White, FontWeight.Bold),
                        onClick = controller::requestInitialData,
                    )
                } else {
                    Text(
                        text = stringResource(Res_2.string.share_ui_plan_detail_loading),
                        style = planDetailTextStyle(controller, 14.sp, color_999),
                    )
                }
            }
            // Leaving the Column early hides the list and both bottom buttons until a detail
            // exists, and past this point detail is known non-null.
            return@Column
        }
        // Null lists become empty ones, so a missing section drops its title as well as its rows.
        val focusGroups = detail.focusItems.orEmpty()
        val fullRangeGroups = detail.groupRanges.orEmpty()
        // weight(1f) lets the list take the height left between the top bar and the bottom button
        // row.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp),
        ) {
            // The summary card is always the first list item once a detail exists.
            item { ErrOrWeaksPlanDetailSummaryCard(controller, detail) }
            if (focusGroups.isNotEmpty()) {
                item { ErrOrWeaksPlanDetailSectionTitle(controller, Res_2.string.share_ui_plan_detail_focus_title) }
                // Keys are built as "focus_<index>_<groupCode>"; the "focus_" and "range_"
                // prefixes keep the two sections from sharing a key in this one list, and the
                // index keeps keys apart when group codes repeat. When no key comes back, the
                // plain index is used instead.
                val focusKey = ErrOrWeaksPlanDetailFocusKey({ index, group -> "focus_${index}_${(group as ShareUiErrOrWeaksPlanDetailFocusGroup).groupCode}" }, focusGroups)
                val focusItem = ErrOrWeaksPlanDetailFocusItem(focusGroups, controller, focusGroups)
                // Each group gets its own lazy item, so a long plan is composed only as it scrolls
                // into view.
                items(
                    count = focusGroups.size,
                    key = { index -> focusKey(index) ?: index },
                    contentType = ErrOrWeaksPlanDetailFocusContentType(focusGroups),
                ) { index -> focusItem(this, index) }
            }
            if (fullRangeGroups.isNotEmpty()) {
                item { ErrOrWeaksPlanDetailSectionTitle(controller, Res_2.string.share_ui_plan_detail_full_range_title) }
                // Same scheme as the focus keys, with the "range_" prefix and the range's
                // groupCode.
                val rangeKey = ErrOrWeaksPlanDetailRangeKey({ index, range -> "range_${index}_${(range as ShareUiErrOrWeaksPlanDetailGroupRange).groupCode}" }, fullRangeGroups)
                val rangeItem = ErrOrWeaksPlanDetailRangeItem(fullRangeGroups, controller, fullRangeGroups)
                items(
                    count = fullRangeGroups.size,
                    key = { index -> rangeKey(index) ?: index },
                    contentType = ErrOrWeaksPlanDetailRangeContentType(fullRangeGroups),
                ) { index -> rangeItem(this, index) }
            }
            item(content = ComposableSingletonsErrOrWeaksPlanDetailViewKt.lambdaBottomSpacer)
        }
        // Adjust is offered for running and paused plans; the second button practises (running
        // plans only) or opens the full study record, as the host asks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The enabled flag is read from canAdjustPlan() during this composition and wrapped in
            // a fresh state, so it follows the controller only as this screen recomposes.
            CommonButton(
                modifier = Modifier.weight(1f),
                size = 56,
                text = stringResource(Res.string.share_ui_plan_detail_adjust_plan),
                textStyle = planDetailTextStyle(controller, 16.sp, Color.White, FontWeight.Bold),
                enableState = mutableStateOf(controller.canAdjustPlan()),
                backgroundColor = Color(0xFFE2AD63),
                foregroundColor = Color(0xFFFCC76B),
                onClick = controller::onAdjustPlanClick,
            )
            // Only Practice shows the practise button; ViewFullStudyRecord and a null type both
            // fall to the full-record button.
            if (bottomActionTye == ShareUiErrOrWeaksPlanDetailBottomActionType.Practice) {
                CommonButton(
                    modifier = Modifier.weight(1f),
                    size = 56,
                    text = stringResource(Res_2.string.share_ui_plan_detail_practice),
                    textStyle = planDetailTextStyle(controller, 16.sp, Color.White, FontWeight.Bold),
                    enableState = mutableStateOf(controller.canPractice()),
                    onClick = controller::onPracticeClick,
                )
            } else {
                // No enable state is passed here, so this button uses CommonButton's default.
                CommonButton(
                    modifier = Modifier.weight(1f),
                    size = 56,
                    text = stringResource(Res_2.string.share_ui_plan_detail_full_record),
                    textStyle = planDetailTextStyle(controller, 16.sp, Color.White, FontWeight.Bold),
                    onClick = controller::onViewFullStudyRecordClick,
                )
            }
        }
    }
}

/**
 * Every text style on the screen goes through this, so the controller's resolvedFontFamily applies
 * everywhere. fontWeight null leaves the weight to commonTextStyle.
 */
private fun planDetailTextStyle(
    controller: ShareUiErrOrWeaksPlanDetailController,
    fontSize: TextUnit,
    color: Color,
    fontWeight: FontWeight? = null,
): TextStyle = commonTextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight, fontFamily = controller.resolvedFontFamily)

@Composable
private fun ErrOrWeaksPlanDetailSectionTitle(controller: ShareUiErrOrWeaksPlanDetailController, title: StringResource) {
    Text(
        text = stringResource(title),
        modifier = Modifier.padding(top = 20.dp, bottom = 10.dp),
        style = planDetailTextStyle(controller, 16.sp, color_333, FontWeight.Bold),
    )
}

@Composable
private fun ErrOrWeaksPlanDetailSummaryCard(
    controller: ShareUiErrOrWeaksPlanDetailController,
    detail: ShareUiErrOrWeaksPlanDetailResponse,
) {
    // The when covers all five statuses, so each status maps to exactly one label.
    val statusText = stringResource(
        when (controller.status()) {
            ShareUiErrOrWeaksPlanDetailStatus.Pending -> Res_2.string.share_ui_plan_detail_status_pending
            ShareUiErrOrWeaksPlanDetailStatus.Running -> Res_2.string.share_ui_plan_detail_status_running
            ShareUiErrOrWeaksPlanDetailStatus.Paused -> Res_2.string.share_ui_plan_detail_status_paused
            ShareUiErrOrWeaksPlanDetailStatus.Completed -> Res_2.string.share_ui_plan_detail_status_completed
            ShareUiErrOrWeaksPlanDetailStatus.Stopped -> Res_2.string.share_ui_plan_detail_status_stopped
        }
    )
    // A lag level that resolves to null gives an empty text, which the blank filter in the header
    // row then drops.
    val lagText = when (resolvePlanProgressLagStatus(detail.progressLagLevel)) {
        ShareUiPlanProgressLagStatus.Normal -> stringResource(Res_2.string.share_ui_plan_detail_status_normal)
        ShareUiPlanProgressLagStatus.LightDelay -> stringResource(Res_2.string.share_ui_plan_detail_status_delay)
        ShareUiPlanProgressLagStatus.SeriousDelay -> stringResource(Res_2.string.share_ui_plan_detail_status_serious_delay)
        null -> ""
    }
    // A non-blank currentProgressText is shown as given; otherwise progress is completed/total
    // with null counted as 0, e.g. completedSessions 3 and totalSessions null give "3/0".
    val progressText = detail.currentProgressText?.takeIf { it.isNotBlank() }
        ?: "${detail.completedSessions ?: 0}/${detail.totalSessions ?: 0}"
    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = detail.planName.orEmpty(),
                modifier = Modifier.weight(1f),
                style = planDetailTextStyle(controller, 18.sp, color_333, FontWeight.Bold),
            )
            // Status and lag are joined with " · "; with no lag text only the status shows, with
            // no separator.
            Text(
                text = listOf(statusText, lagText).filter { it.isNotBlank() }.joinToString(" · "),
                style = planDetailTextStyle(controller, 14.sp, color_primary, FontWeight.Medium),
            )
        }
        // The info rows hide themselves when their value is blank, so the card's height changes
        // with the data.
        ErrOrWeaksPlanDetailInfoRow(controller, Res_2.string.share_ui_plan_detail_practice_progress, progressText)
        ErrOrWeaksPlanDetailInfoRow(controller, Res_2.string.share_ui_plan_detail_start_date, detail.startDate.orEmpty())
        // expectedFinishDate wins when non-null; estimatedEndDate is used only when it is null.
        ErrOrWeaksPlanDetailInfoRow(
            controller,
            Res_2.string.share_ui_plan_detail_expected_finish_date,
            (detail.expectedFinishDate ?: detail.estimatedEndDate).orEmpty(),
        )
        // The chosen daily count wins over the plan's default; with both null the value is empty
        // and the row is hidden.
        ErrOrWeaksPlanDetailInfoRow(
            controller,
            Res_2.string.share_ui_plan_detail_daily_problem_count,
            (detail.selectedDailyProblemCount ?: detail.dailyProblemCount)?.toString().orEmpty(),
        )
        // A null count becomes "0", which is never blank, so this row always shows.
        ErrOrWeaksPlanDetailInfoRow(controller, Res_2.string.share_ui_plan_detail_unconquered, (detail.unconqueredCount ?: 0).toString())
    }
}

@Composable
private fun ErrOrWeaksPlanDetailInfoRow(controller: ShareUiErrOrWeaksPlanDetailController, label: StringResource, value: String) {
    // A blank value drops the label too, so rows never show a label with nothing after it.
    if (value.isBlank()) return
    Row {
        Text(text = stringResource(label), style = planDetailTextStyle(controller, 14.sp, color_666))
        Spacer(Modifier.width(8.dp))
        Text(text = value, style = planDetailTextStyle(controller, 14.sp, color_333, FontWeight.Medium))
    }
}

/** White card part: the first card rounds its top corners, the last its bottom corners. */
private fun Modifier.planDetailCard(isFirst: Boolean, isLast: Boolean): Modifier =
    this
        .fillMaxWidth()
        .clip(
            RoundedCornerShape(
                topStart = if (isFirst) 16.dp else 0.dp,
                topEnd = if (isFirst) 16.dp else 0.dp,
                bottomStart = if (isLast) 16.dp else 0.dp,
                bottomEnd = if (isLast) 16.dp else 0.dp,
            )
        )
        .background(Color.White)
        .padding(horizontal = 20.dp, vertical = 12.dp)

/**
 * The rows come from items unless it is null, so an empty items list still wins over mistakes;
 * sections follow the same rule with subGroups.
 */
@Composable
internal fun ErrOrWeaksPlanDetailFocusGroupCard(
    controller: ShareUiErrOrWeaksPlanDetailController,
    group: ShareUiErrOrWeaksPlanDetailFocusGroup,
    isFirst: Boolean,
    isLast: Boolean,
) {
    val rows = group.items ?: group.mistakes.orEmpty()
    val sections = group.sections ?: group.subGroups.orEmpty()
    Column(
        modifier = Modifier.planDetailCard(isFirst, isLast),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = (group.title ?: group.groupName).orEmpty(),
                style = planDetailTextStyle(controller, 14.sp, Color(0xFFA69FF3), FontWeight.SemiBold),
            )
            // The count falls back from mistakeCount to count to total and then 0, e.g.
            // mistakeCount null and count 4 shows 4.
            Text(
                text = "\uff08" + (group.mistakeCount ?: group.count ?: group.total ?: 0) + "\uff09",
                style = planDetailTextStyle(controller, 14.sp, color_999),
            )
        }
        // The group's own rows come before its sections, each section under its own smaller title.
        rows.forEach { row -> ErrOrWeaksPlanDetailFocusRowText(controller, row) }
        sections.forEach { section ->
            Text(
                text = (section.title ?: section.subTypeName).orEmpty(),
                modifier = Modifier.padding(top = 4.dp),
                style = planDetailTextStyle(controller, 13.sp, color_666, FontWeight.Medium),
            )
            (section.rows ?: section.mistakes.orEmpty()).forEach { row -> ErrOrWeaksPlanDetailFocusRowText(controller, row) }
        }
    }
}

@Composable
private fun ErrOrWeaksPlanDetailFocusRowText(controller: ShareUiErrOrWeaksPlanDetailController, row: ShareUiErrOrWeaksPlanDetailFocusRow) {
    // The row shows the first non-blank of title, question, content, problemContent and
    // displayText in that order, e.g. title blank and question "x" shows "x"; if all are blank the
    // text is empty.
    val text = listOf(row.title, row.question, row.content, row.problemContent, row.displayText)
        .firstOrNull { !it.isNullOrBlank() }.orEmpty()
    // The error count takes the first non-null of the three counts; a count of 0 still shows as
    // "×0", and only all-null hides it.
    val errors = row.mistakeCount ?: row.errorTotal ?: row.knowledgeErrorCount
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = commonTextStyle(color = color_333, fontSize = 16.sp, fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily),
        )
        if (errors != null) {
            Text(text = "×$errors", style = planDetailTextStyle(controller, 12.sp, Color(0xFFE9695A)))
        }
    }
}

@Composable
internal fun ErrOrWeaksPlanDetailFullRangeGroupItem(
    controller: ShareUiErrOrWeaksPlanDetailController,
    range: ShareUiErrOrWeaksPlanDetailGroupRange,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // planDetailCard rounds the top corners only for the first group and the bottom corners only
    // for the last, so neighbouring groups read as one white block.
    Column(
        modifier = Modifier.planDetailCard(isFirst, isLast),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = range.groupName.orEmpty(),
                modifier = Modifier.weight(1f),
                style = planDetailTextStyle(controller, 14.sp, Color(0xFFA69FF3), FontWeight.SemiBold),
            )
            // Mastered and total both count null as 0, e.g. mastered 2 and total null show "2/0".
            Text(
                text = "${range.mastered ?: 0}/${range.total ?: 0}",
                style = planDetailTextStyle(controller, 14.sp, color_999),
            )
        }
        // Mastered entries are drawn in the primary colour, open ones in grey.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = if (range.singleColumn == true) 1 else Int.MAX_VALUE,
        ) {
            // An item counts as mastered only when completed is exactly true, so null shows as
            // open.
            range.items.orEmpty().forEach { item ->
                ErrOrWeaksPlanDetailRangeChip(controller, (item.content ?: item.displayText).orEmpty(), item.completed == true)
            }
            // Knowledge points invert this: a point is mastered unless unconquered is exactly
            // true, so null shows as mastered.
            range.knowledgePoints.orEmpty().forEach { point ->
                ErrOrWeaksPlanDetailRangeChip(controller, point.name.orEmpty(), point.unconquered != true)
            }
        }
    }
}

/**
 * The mastered flag picks both the background and the text colour of the chip, and content text
 * prefers the HanZi font.
 */
@Composable
private fun ErrOrWeaksPlanDetailRangeChip(controller: ShareUiErrOrWeaksPlanDetailController, text: String, mastered: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (mastered) Color(0xFFEDEBFF) else color_bg)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = commonTextStyle(
            color = if (mastered) color_primary else color_666,
            fontSize = 14.sp,
            fontFamily = controller.resolvedHanZiFontFamily ?: controller.resolvedFontFamily,
        ),
    )
}
