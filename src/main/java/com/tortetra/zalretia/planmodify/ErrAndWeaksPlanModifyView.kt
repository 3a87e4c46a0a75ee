/*
 * Builds the Compose screen for adjusting an existing plan, with all data and actions going
 * through a ShareUiErrAndWeaksPlanModifyController. The root view reads the controller's detail,
 * option groups, selections and preview flags, and sends user actions back through controller
 * methods. On each resume it calls onPageResume, and a loop polls refreshPreviewIfDateChanged
 * every 30 seconds. While detail is null it shows a loading or retry state; otherwise it shows a
 * summary card and an editor card. Submit and stop only open confirmation dialogs, and the
 * controller is called once the user confirms. Every text style goes through modifyTextStyle so
 * the controller's resolved font family is applied.
 */
package com.tortetra.zalretia.planmodify

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.tortetra.zalretia.base.ext.clickableNoRipple
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_111
import com.tortetra.zalretia.base.ui.color_333
import com.tortetra.zalretia.base.ui.color_666
import com.tortetra.zalretia.base.ui.color_999
import com.tortetra.zalretia.base.ui.color_bg
import com.tortetra.zalretia.base.ui.color_primary
import com.tortetra.zalretia.base.views.CommonButton
import com.tortetra.zalretia.base.views.CommonVerifyDialog
import com.tortetra.zalretia.errnotebook.ShareUiErrNotebookCategory
import com.tortetra.zalretia.plancreate.planCreateGroupName
import com.tortetra.zalretia.plancreate.planCreateOptionName
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateBrief
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroup
import com.tortetra.zalretia.plancreate.ShareUiPlanCreateGroupOption
import com.tortetra.zalretia.plandetail.resolvePlanProgressLagStatus
import com.tortetra.zalretia.plandetail.ShareUiPlanProgressLagStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.Res_2
import zalretia.shareui.generated.resources.share_ui_create_plan_brief_title
import zalretia.shareui.generated.resources.share_ui_create_plan_expected_finish_date
import zalretia.shareui.generated.resources.share_ui_create_plan_minute_unit
import zalretia.shareui.generated.resources.share_ui_create_plan_selected
import zalretia.shareui.generated.resources.share_ui_create_plan_unselected
import zalretia.shareui.generated.resources.share_ui_ic_back
import zalretia.shareui.generated.resources.share_ui_plan_detail_adjust_plan
import zalretia.shareui.generated.resources.share_ui_plan_detail_loading
import zalretia.shareui.generated.resources.share_ui_plan_detail_retry
import zalretia.shareui.generated.resources.share_ui_plan_modify_current_progress
import zalretia.shareui.generated.resources.share_ui_plan_modify_cycle_count
import zalretia.shareui.generated.resources.share_ui_plan_modify_dialog_cancel
import zalretia.shareui.generated.resources.share_ui_plan_modify_dialog_confirm
import zalretia.shareui.generated.resources.share_ui_plan_modify_dialog_title
import zalretia.shareui.generated.resources.share_ui_plan_modify_finish_time
import zalretia.shareui.generated.resources.share_ui_plan_modify_preview_failed
import zalretia.shareui.generated.resources.share_ui_plan_modify_preview_pending
import zalretia.shareui.generated.resources.share_ui_plan_modify_remaining_sessions
import zalretia.shareui.generated.resources.share_ui_plan_modify_session_question_count
import zalretia.shareui.generated.resources.share_ui_plan_modify_session_time
import zalretia.shareui.generated.resources.share_ui_plan_modify_session_unit
import zalretia.shareui.generated.resources.share_ui_plan_modify_status_light_delay
import zalretia.shareui.generated.resources.share_ui_plan_modify_status_normal_simple
import zalretia.shareui.generated.resources.share_ui_plan_modify_status_serious_delay_simple
import zalretia.shareui.generated.resources.share_ui_plan_modify_stop_confirm
import zalretia.shareui.generated.resources.share_ui_plan_modify_stop_plan
import zalretia.shareui.generated.resources.share_ui_plan_modify_submit_confirm

/**
 * Root of the screen; the only state it owns is the visibility of the two confirmation dialogs,
 * and everything else is read from the controller on each recomposition.
 */
@Composable
fun ErrAndWeaksPlanModifyView(
    controller: ShareUiErrAndWeaksPlanModifyController,
    modifier: Modifier = Modifier,
) {
    // The MutableState objects themselves are handed to CommonVerifyDialog, not their values, so
    // the dialog reads the flag directly; nothing in this file sets them back to false, which
    // leaves closing to the dialog.
    val submitDialogVisible = remember { mutableStateOf(false) }
    val stopDialogVisible = remember { mutableStateOf(false) }

    // This runs every time the lifecycle owner reaches ON_RESUME, not only on first composition,
    // so returning to the screen also reaches the controller.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        controller.onPageResume()
    }
    // Re-check every 30 seconds whether the date has changed so the preview stays current
    LaunchedEffect(controller) {
        // The loop ends when the effect's coroutine is cancelled, which happens when this view
        // leaves composition or a different controller instance is passed, since the controller is
        // the effect key.
        while (isActive) {
            // The first check comes 30 seconds after the effect starts, not at once; an immediate
            // check on showing the screen is left to the resume callback above.
            delay(30_000L)
            controller.refreshPreviewIfDateChanged()
        }
    }

    // The Box stacks its children in declaration order: the gradient backdrop, the main column,
    // the preview tip and then the dialogs, so each one draws over the ones before it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color_bg),
    ) {
        // This 244dp tinted-to-background gradient sits behind the top bar and the top of the
        // first card, because the column is declared after it and draws on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(244.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0x669991F2),
                            color_bg,
                        ),
                    ),
                ),
        )

        // The top bar and bottom actions take their natural height, and the middle part uses
        // weight(1f) to fill whatever height is left between them.
        Column(modifier = Modifier.fillMaxSize()) {
            ErrAndWeaksPlanModifyTopBar(controller = controller)

            // A null detail covers both "still loading" and "load failed"; the state view tells
            // the two apart through isLoadingFailed. The bottom actions are composed in both
            // branches.
            if (controller.detail == null) {
                ErrAndWeaksPlanModifyStateView(
                    controller = controller,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            } else {
                // Only this middle section scrolls, so the top bar and the submit button stay
                // fixed while the cards move.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp),
                ) {
                    ErrAndWeaksPlanModifySummaryCard(controller = controller)
                    ErrAndWeaksPlanModifyEditorCard(controller = controller)
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            // The callbacks only raise the dialog flags; onSubmitModifyClick and onStopPlanClick
            // are reached only through the dialogs' confirm buttons.
            ErrAndWeaksPlanModifyBottomActions(
                controller = controller,
                modifier = Modifier.fillMaxWidth(),
                onSubmit = { submitDialogVisible.value = true },
                onStop = { stopDialogVisible.value = true },
            )
        }
        // The tip floats over the content at the bottom centre. Navigation bar padding plus 96dp
        // lifts it above the bottom action area instead of covering it. When both flags are true,
        // the failed text and the retry tap win.
        if (controller.isPreviewPending || controller.isPreviewFailed) {
            ErrAndWeaksPlanModifyPreviewTip(
                controller = controller,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 96.dp),
            )
        }

        // Submit confirmation has no title and passes isWarning = false; cancelling does nothing
        // beyond what the dialog itself does.
        CommonVerifyDialog(
            showDialog = submitDialogVisible,
            content = stringResource(Res_2.string.share_ui_plan_modify_submit_confirm),
            confirmText = stringResource(Res_2.string.share_ui_plan_modify_dialog_confirm),
            cancelText = stringResource(Res_2.string.share_ui_plan_modify_dialog_cancel),
            isWarning = false,
            onConfirm = { controller.onSubmitModifyClick() },
            onCancel = {},
        )
        // Stop confirmation adds a title and leaves isWarning at the dialog's default; confirming
        // calls onStopPlanClick.
        CommonVerifyDialog(
            showDialog = stopDialogVisible,
            content = stringResource(Res_2.string.share_ui_plan_modify_stop_confirm),
            title = stringResource(Res_2.string.share_ui_plan_modify_dialog_title),
            confirmText = stringResource(Res_2.string.share_ui_plan_modify_dialog_confirm),
            cancelText = stringResource(Res_2.string.share_ui_plan_modify_dialog_cancel),
            onConfirm = { controller.onStopPlanClick() },
            onCancel = {},
        )
    }
}

/**
 * Top bar of fixed 44dp height below the status bar, with a back tap area on the left and the
 * title centred over the full width.
 */
@Composable
private fun ErrAndWeaksPlanModifyTopBar(
    controller: ShareUiErrAndWeaksPlanModifyController,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp),
    ) {
        // The tap area is 44dp wide and the full bar height, much larger than the 20dp icon, so
        // the back action is easier to hit.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(44.dp)
                .fillMaxHeight()
                .clickableNoRipple { controller.onBackClick() },
        ) {
            Image(
                painter = painterResource(Res.drawable.share_ui_ic_back),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(20.dp),
                colorFilter = ColorFilter.tint(color_333),
            )
        }
        Text(
            text = stringResource(Res.string.share_ui_plan_detail_adjust_plan),
            modifier = Modifier.align(Alignment.Center),
            style = modifyTextStyle(
                controller = controller,
                fontSize = 18.sp,
                color = color_111,
                lineHeight = 25.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/**
 * A single Text serves as both the loading label and the retry button, switching text, colour and
 * weight on isLoadingFailed.
 */
@Composable
private fun ErrAndWeaksPlanModifyStateView(
    controller: ShareUiErrAndWeaksPlanModifyController,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (controller.isLoadingFailed) {
                stringResource(Res_2.string.share_ui_plan_detail_retry)
            } else {
                stringResource(Res_2.string.share_ui_plan_detail_loading)
            },
            modifier = Modifier.clickableNoRipple(enabled = controller.isLoadingFailed) {
                controller.requestInitialData()
            },
            style = modifyTextStyle(
                controller = controller,
                fontSize = 14.sp,
                color = if (controller.isLoadingFailed) {
                    color_primary
                } else {
                    color_666
                },
                lineHeight = 20.sp,
                fontWeight = if (controller.isLoadingFailed) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}

/**
 * Summary card showing the plan name, a status chip, a progress bar, the cycle count and the
 * finish date, all read from controller.detail.
 */
@Composable
private fun ErrAndWeaksPlanModifySummaryCard(
    controller: ShareUiErrAndWeaksPlanModifyController,
) {
    // detail is read into a local because controller.detail is a property and cannot be
    // smart-cast; the caller already checked for null, so this return is only a guard.
    val detail = controller.detail ?: return
    val status = controller.status()
    // The lag level from the detail decides the chip first. The controller's status is consulted
    // only when resolvePlanProgressLagStatus returns null. For example, an unresolved lag level
    // with status Paused gives the orange colour and the light-delay text.
    val progressStatus = resolvePlanProgressLagStatus(detail.progressLagLevel)
    // Null and negative counts are clamped to zero before reaching the progress bar, which also
    // treats a zero total as an empty bar.
    val currentDay = (detail.completedSessions ?: 0).coerceAtLeast(0)
    val totalDay = (detail.masterTarget ?: 0).coerceAtLeast(0)
    // Both branches map to the same green, orange and red ARGB values, held as Long literals for
    // the Color(Long) constructor. Any other status falls back to green.
    val progressColor = when (progressStatus) {
        ShareUiPlanProgressLagStatus.Normal -> 0xFF85D64E
        ShareUiPlanProgressLagStatus.LightDelay -> 0xFFFF9552
        ShareUiPlanProgressLagStatus.SeriousDelay -> 0xFFFF5656
        null -> when (status) {
            ShareUiErrAndWeaksPlanModifyStatus.Completed -> 0xFF85D64E
            ShareUiErrAndWeaksPlanModifyStatus.Paused -> 0xFFFF9552
            ShareUiErrAndWeaksPlanModifyStatus.Stopped -> 0xFFFF5656
            else -> 0xFF85D64E
        }
    }
    // This mapping mirrors the colour mapping branch for branch, so the chip text and its colour
    // always describe the same state.
    val progressText = when (progressStatus) {
        ShareUiPlanProgressLagStatus.Normal -> stringResource(Res_2.string.share_ui_plan_modify_status_normal_simple)
        ShareUiPlanProgressLagStatus.LightDelay -> stringResource(Res_2.string.share_ui_plan_modify_status_light_delay)
        ShareUiPlanProgressLagStatus.SeriousDelay -> stringResource(Res_2.string.share_ui_plan_modify_status_serious_delay_simple)
        null -> when (status) {
            ShareUiErrAndWeaksPlanModifyStatus.Completed -> stringResource(Res_2.string.share_ui_plan_modify_status_normal_simple)
            ShareUiErrAndWeaksPlanModifyStatus.Paused -> stringResource(Res_2.string.share_ui_plan_modify_status_light_delay)
            ShareUiErrAndWeaksPlanModifyStatus.Stopped -> stringResource(Res_2.string.share_ui_plan_modify_status_serious_delay_simple)
            else -> stringResource(Res_2.string.share_ui_plan_modify_status_normal_simple)
        }
    }

    Column(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null plan name shows as empty. weight(1f) gives the name the space left after the
            // chip, so a long name is ellipsized on one line and the chip keeps its full width.
            Text(
                text = detail.planName.orEmpty(),
                modifier = Modifier.weight(1f),
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 20.sp,
                    color = color_111,
                    lineHeight = 28.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The chip uses the status colour for its text and the same colour at 20% alpha for
            // its background.
            Text(
                text = progressText,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(progressColor).copy(alpha = 0.2f))
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = Color(progressColor),
                    lineHeight = 17.sp,
                ),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 72dp label width makes the progress bar start at the same horizontal
            // position whatever the localized label length is.
            Text(
                text = stringResource(Res_2.string.share_ui_plan_modify_current_progress),
                modifier = Modifier.width(72.dp),
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 14.sp,
                    color = color_666,
                    lineHeight = 20.sp,
                    fontWeight = null,
                ),
            )
            // For example, 3 completed sessions against a target of 10 fills 30% of the bar.
            PlanModifyProgressView(
                currentDay = currentDay,
                totalDay = totalDay,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        // The cycle count formats the raw masterTarget with null shown as 0; unlike totalDay it is
        // not clamped, so a negative target would appear as is.
        Text(
            text = stringResource(
                Res_2.string.share_ui_plan_modify_cycle_count,
                detail.masterTarget ?: 0,
            ),
            modifier = Modifier.padding(top = 10.dp),
            style = modifyTextStyle(
                controller = controller,
                fontSize = 14.sp,
                color = color_666,
                lineHeight = 20.sp,
                fontWeight = null,
            ),
        )
        // The estimated end date is preferred, then the expected finish date, then an empty
        // string.
        Text(
            text = stringResource(
                Res_2.string.share_ui_plan_modify_finish_time,
                detail.estimatedEndDate ?: detail.expectedFinishDate.orEmpty(),
            ),
            modifier = Modifier.padding(top = 6.dp),
            style = modifyTextStyle(
                controller = controller,
                fontSize = 14.sp,
                color = color_666,
                lineHeight = 20.sp,
                fontWeight = null,
            ),
        )
    }
}

/**
 * Editor card holding the session-size group, the practice-date group and, for non-math plans, the
 * brief panel.
 */
@Composable
private fun ErrAndWeaksPlanModifyEditorCard(
    controller: ShareUiErrAndWeaksPlanModifyController,
) {
    Column(
        modifier = Modifier
            .padding(top = 15.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(top = 2.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The single selected id is wrapped in a set so the same group composable can render both
        // single-choice and multi-choice groups.
        PlanModifyOptionsGroup(
            controller = controller,
            group = controller.dailyPracticeGroup,
            selectedOptionIds = setOf(controller.selectedDailyPracticeId),
            onOptionClick = { option -> controller.selectDailyPracticeOption(option.id) },
        )
        // Practice dates use four columns, and each tap toggles the id in the controller rather
        // than replacing the selection.
        PlanModifyOptionsGroup(
            controller = controller,
            group = controller.practiceDateGroup,
            gridColumns = 4,
            selectedOptionIds = controller.selectedPracticeDateIds.toSet(),
            onOptionClick = { option -> controller.togglePracticeDateOption(option.id) },
        )
        // The brief panel is left out for math plans, as decided by isMathPlan from either the
        // detail's subject or the controller's category.
        if (!isMathPlan(controller)) {
            PlanModifyBriefPanel(
                controller = controller,
                brief = controller.planBrief,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
    }
}

@Composable
private fun ErrAndWeaksPlanModifyBottomActions(
    controller: ShareUiErrAndWeaksPlanModifyController,
    modifier: Modifier = Modifier,
    onSubmit: () -> Unit,
    onStop: () -> Unit,
) {
    // CommonButton takes a MutableState for its enabled flag, so the controller's answer is
    // mirrored into one. Seeding it inside remember makes the first frame correct without waiting
    // for the effect.
    val enableState = remember {
        mutableStateOf(controller.isSubmitEnabled())
    }
    // The effect is keyed on the current boolean, so it restarts and copies the new value whenever
    // a recomposition sees isSubmitEnabled change.
    LaunchedEffect(controller.isSubmitEnabled()) {
        enableState.value = controller.isSubmitEnabled()
    }

    Column(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The button only opens the submit dialog through onSubmit; its enabled state comes from
        // the mirrored enableState.
        CommonButton(
            modifier = Modifier.fillMaxWidth(),
            56,
            4,
            16,
            text = stringResource(Res.string.share_ui_plan_detail_adjust_plan),
            textStyle = commonTextStyle(
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = controller.resolvedFontFamily,
            ),
            backgroundColor = Color(0xFF9087F2),
            foregroundColor = Color(0xFFA7A3F1),
            enableState = enableState,
            onClick = onSubmit,
        )
        // The stop link appears only when canStopPlan is true; tapping it opens the stop dialog,
        // not the stop action itself.
        if (controller.canStopPlan()) {
            Text(
                text = stringResource(Res_2.string.share_ui_plan_modify_stop_plan),
                modifier = Modifier
                    .padding(top = 16.dp)
                    .clickableNoRipple(onClick = onStop),
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = color_primary,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}

/**
 * Pill-shaped notice for a pending or failed preview request; only the failed state reacts to
 * taps.
 */
@Composable
private fun ErrAndWeaksPlanModifyPreviewTip(
    controller: ShareUiErrAndWeaksPlanModifyController,
    modifier: Modifier = Modifier,
) {
    val text = if (controller.isPreviewFailed) {
        stringResource(Res_2.string.share_ui_plan_modify_preview_failed)
    } else {
        stringResource(Res_2.string.share_ui_plan_modify_preview_pending)
    }
    // A 999dp corner radius is clamped to half the height, which turns the box into a pill
    // whatever its size.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color(0xCC333333))
            .clickableNoRipple(onClick = {
                if (controller.isPreviewFailed) {
                    // Tapping while the preview is only pending is ignored, so a retry is never
                    // stacked on a request that is still running.
                    controller.retryCurrentRequest()
                }
            })
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = modifyTextStyle(
                controller = controller,
                fontSize = 12.sp,
                color = Color.White,
                lineHeight = 17.sp,
            ),
        )
    }
}

/**
 * Renders one titled option group as a fixed-height, non-scrolling grid. The selection lives with
 * the caller through selectedOptionIds and onOptionClick.
 */
@Composable
private fun PlanModifyOptionsGroup(
    controller: ShareUiErrAndWeaksPlanModifyController,
    group: ShareUiPlanCreateGroup,
    modifier: Modifier = Modifier,
    gridColumns: Int = 2,
    selectedOptionIds: Set<String> = emptySet(),
    onOptionClick: (ShareUiPlanCreateGroupOption) -> Unit = {},
) {
    // A null options list is treated as empty, which skips the grid entirely.
    val options = group.options.orEmpty()
    // A null isMultiple counts as single-choice. The flag only controls the corner check icon;
    // what a tap does is up to onOptionClick.
    val allowMultiSelect = group.isMultiple == true
    // Clamping to at least one column avoids dividing by zero below and passing an invalid count
    // to GridCells.Fixed.
    val columns = gridColumns.coerceAtLeast(1)
    // Ceiling division gives the row count: 5 options in 2 columns gives (5 + 1) / 2 = 3 rows.
    val rowCount = if (options.isEmpty()) 0 else ((options.size + columns - 1) / columns)
    // The height is 31dp per row (the item height) plus a 9dp gap between rows. For 3 rows that is
    // 93 + 18 = 111dp. A fixed height is needed because a lazy grid cannot take unbounded height
    // inside the scrolling parent column.
    val gridHeight = if (rowCount == 0) {
        0.dp
    } else {
        31.dp * rowCount + 9.dp * (rowCount - 1)
    }
    Column(
        modifier = modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(16.dp)
                    .background(
                        color = color_primary,
                        shape = RoundedCornerShape(2.dp),
                    ),
            )
            Text(
                text = if (group.id == "daily_practice") {
                    stringResource(Res_2.string.share_ui_plan_modify_session_question_count)
                } else {
                    planCreateGroupName(
                        group = group,
                        category = controller.category,
                    )
                },
                modifier = Modifier.padding(start = 8.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = color_333,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        if (options.isNotEmpty()) {
            // User scrolling is off because the computed height already fits every row, so the
            // grid lays out all items and the page column does the scrolling.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(gridHeight),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                userScrollEnabled = false,
            ) {
                // Lazy grid keys must be unique, so option ids cannot repeat within one group.
                items(options, key = { it.id }) { option ->
                    PlanModifyDataItem(
                        text = planCreateOptionName(group, option),
                        showIcon = allowMultiSelect,
                        isSelected = selectedOptionIds.contains(option.id),
                        onClick = { onOptionClick(option) },
                    )
                }
            }
        }
    }
}

/**
 * Selectable 31dp chip shared inside this package. Its colours, border and text all switch on
 * isSelected, and an optional sub text and corner icon can be added.
 */
@Composable
internal fun PlanModifyDataItem(
    text: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    subText: String = "",
    showIcon: Boolean = false,
    onClick: () -> Unit = {},
) {
    val borderColor = if (isSelected) Color(0xFF9991F2) else Color(0xFFDCDCDC)
    val backgroundColor = if (isSelected) Color(0x1A9991F2) else Color(0x1ADCDCDC)
    val textColor = if (isSelected) Color(0xFF9991F2) else Color(0xFF464646)
    val subTextColor = if (isSelected) Color(0xFF9087F2) else Color(0xFF666666)
    Box(
        modifier = modifier
            .height(31.dp)
            .background(backgroundColor, RoundedCornerShape(8.dp))
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .clickableNoRipple(onClick = onClick),
    ) {
        // A blank sub text gives a centred single label. Otherwise the main text takes the
        // weighted space and the sub text trails it on the right.
        if (subText.isBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = commonTextStyle(
                        color = textColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    ),
                )
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = commonTextStyle(
                        color = textColor,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    ),
                )
                Text(
                    text = subText,
                    modifier = Modifier.padding(start = 8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = commonTextStyle(
                        color = subTextColor,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    ),
                )
            }
        }
        // The check icon is declared last so it draws over the text in the chip's bottom-end
        // corner, with the selected or unselected artwork chosen by isSelected.
        if (showIcon) {
            Image(
                painter = painterResource(
                    if (isSelected) {
                        Res.drawable.share_ui_create_plan_selected
                    } else {
                        Res.drawable.share_ui_create_plan_unselected
                    },
                ),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .width(18.dp)
                    .height(10.dp),
            )
        }
    }
}

/**
 * Panel summarizing the planned outcome from the brief: a title row with the expected finish date
 * above three equal-width metrics.
 */
@Composable
private fun PlanModifyBriefPanel(
    controller: ShareUiErrAndWeaksPlanModifyController,
    brief: ShareUiPlanCreateBrief,
    modifier: Modifier = Modifier,
) {
    // The fixed 120dp height is exactly the 47dp header plus the 73dp metric row.
    Column(
        modifier = modifier
            .padding(top = 30.dp)
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF3F2FF)),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(47.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.share_ui_create_plan_brief_title),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 16.sp,
                    color = color_primary,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Text(
                text = stringResource(
                    Res.string.share_ui_create_plan_expected_finish_date,
                    brief.expectedFinishDate,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 12.sp,
                    color = color_999,
                    lineHeight = 17.sp,
                    fontWeight = null,
                ),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(73.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFE1DEFF),
                            Color(0xFFF0EEFF),
                        ),
                    ),
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each metric has weight(1f), so the three share the row in equal thirds.
            PlanModifyBriefMetric(
                controller = controller,
                value = brief.practiceDays.toString(),
                unit = stringResource(Res_2.string.share_ui_plan_modify_session_unit),
                label = stringResource(Res_2.string.share_ui_plan_modify_remaining_sessions),
                modifier = Modifier.weight(1f),
            )
            // The question count arrives as preformatted text with an empty unit, and the metric
            // view skips blank units, so no unit label is drawn.
            PlanModifyBriefMetric(
                controller = controller,
                value = brief.dailyQuestionCountText,
                unit = "",
                label = stringResource(Res_2.string.share_ui_plan_modify_session_question_count),
                modifier = Modifier.weight(1f),
            )
            PlanModifyBriefMetric(
                controller = controller,
                value = brief.estimatedDailyMinutes.toString(),
                unit = stringResource(Res.string.share_ui_create_plan_minute_unit),
                label = stringResource(Res_2.string.share_ui_plan_modify_session_time),
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Shows a large value with an optional small unit aligned to its bottom, and a caption below.
 */
@Composable
private fun PlanModifyBriefMetric(
    controller: ShareUiErrAndWeaksPlanModifyController,
    value: String,
    unit: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                style = modifyTextStyle(
                    controller = controller,
                    fontSize = 20.sp,
                    color = Color(0xFF9087F2),
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // A blank unit adds no Text node, so the value stays centred on its own.
            if (unit.isNotBlank()) {
                Text(
                    text = unit,
                    style = modifyTextStyle(
                        controller = controller,
                        fontSize = 10.sp,
                        color = color_666,
                        lineHeight = 14.sp,
                        fontWeight = null,
                    ),
                )
            }
        }
        Text(
            text = label,
            style = modifyTextStyle(
                controller = controller,
                fontSize = 10.sp,
                color = color_666,
                lineHeight = 14.sp,
                fontWeight = null,
            ),
        )
    }
}

/**
 * Horizontal progress bar with a grey track and a gradient fill whose width is a fraction of the
 * track.
 */
@Composable
private fun PlanModifyProgressView(
    currentDay: Int,
    totalDay: Int,
    modifier: Modifier = Modifier,
) {
    // The ratio is clamped to 0..1, and a zero or negative total gives an empty bar instead of
    // dividing by zero. For example, 12 of 10 gives 1.2, clamped to a full bar.
    val progress = if (totalDay > 0) {
        (currentDay.toFloat() / totalDay.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFE0E4ED)),
    ) {
        // fillMaxWidth(progress) sizes the fill as that fraction of the track width, and the same
        // 4dp clip keeps its ends rounded.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress)
                .clip(RoundedCornerShape(4.dp))
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFA59CF6),
                            Color(0xFF8C82F1),
                        ),
                    ),
                ),
        )
    }
}

/**
 * Either signal is enough: the detail's subject string equal to Math's value, or the controller's
 * category being Math. With a null detail only the category is checked.
 */
private fun isMathPlan(controller: ShareUiErrAndWeaksPlanModifyController): Boolean {
    return controller.detail?.subject == ShareUiErrNotebookCategory.Math.value ||
        controller.category == ShareUiErrNotebookCategory.Math
}

/**
 * Wraps commonTextStyle so every text on this screen uses the controller's resolved font family. A
 * null fontWeight and an unspecified lineHeight are passed through unchanged.
 */
@Composable
private fun modifyTextStyle(
    controller: ShareUiErrAndWeaksPlanModifyController,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
): TextStyle = commonTextStyle(
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    fontFamily = controller.resolvedFontFamily,
    lineHeight = lineHeight,
)
