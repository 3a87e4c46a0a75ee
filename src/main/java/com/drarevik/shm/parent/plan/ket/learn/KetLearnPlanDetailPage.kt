/*
 * Shows a KET learning plan's detail screen and its edit overlay, all driven by one
 * KetLearnPlanDetailViewModel kept per kid and plan. The plan is loaded again on every lifecycle
 * start. The screen then shows either the summary and practice days or a network error view with a
 * retry. The edit page slides up over the detail content, and its buttons call requestStopPlan and
 * requestModifyPlan. The dialogs bound to exitPrompt and submitPrompt call stopPlan and modifyPlan
 * when confirmed. A loading dialog appears only while the page is resumed and a request has been
 * running for more than 200 ms.
 */
package com.drarevik.shm.parent.plan.ket.learn

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarevik.shm.parent.R
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import Res.R as RR
import com.drarevik.shm.parent.plan.home.PlanStatus
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanDetailVMFactory
import com.drarevik.shm.parent.plan.ket.learn.vms.KetLearnPlanDetailViewModel
import com.drarevik.shm.parent.plan.view.PlanSummaryCard
import com.drarevik.shm.parent.plan.view.PlanSummaryStat
import com.drarevik.shm.parent.plan.view.PlanSummaryStatus
import com.drarevik.shm.parent.plan.view.PracticeDayCard
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.SurfaceLight
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Full-width header image 225 dp tall; Crop scales it to fill that box and clips whatever
 * overflows.
 */
@Composable
fun LazyItemScope.renderHeaderImage() {
    Image(
        painter = painterResource(id = R.mipmap.shm_parent_mipmap_upper_u),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(225.dp),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun KetLearnPlanDetailPage(planId: String, kidId: String = "") {
    val factory = KetLearnPlanDetailVMFactory(planId, kidId)
    // planId and kidId go into the key, so each plan gets its own ViewModel in the store
    // instead of reusing another plan's.
    val key = "KetLearnPlanDetailPage_${kidId}_$planId"
    val viewModel: KetLearnPlanDetailViewModel = viewModel(key = key, factory = factory)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read as state so the loading effect and the loading check below rerun when the lifecycle
    // changes state.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Keyed on the ViewModel, so a different ViewModel instance starts with the loading dialog
    // hidden.
    var canShowLoading by remember(viewModel) { mutableStateOf(false) }

    // Only show the loading dialog when a request lasts longer than 200 ms
    LaunchedEffect(lifecycleState, viewModel.requesting.value) {
        // The flag is cleared each time the lifecycle state or requesting changes, and a pending
        // delay from an earlier run is cancelled. So a request that ends after 150 ms restarts
        // this effect with requesting false, and the dialog never appears.
        canShowLoading = false
        if (lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && viewModel.requesting.value) {
            delay(200L)
            canShowLoading = true
        }
    }

    // Runs on every ON_START, so coming back to this page reloads the plan; there is nothing to
    // clean up on stop.
    LifecycleStartEffect(viewModel) {
        viewModel.loadPlanDetail()
        onStopOrDispose {}
    }

    Box(
        modifier = Modifier.fillMaxSize().background(PageBackground)
    ) {
        // Content and error view are mutually exclusive on loadFailed; retry from the error view
        // calls loadPlanDetail again.
        if (!viewModel.loadFailed.value) {
            KetLearnPlanDetailContent(viewModel)
        }
        if (viewModel.loadFailed.value) {
            NetErrorView(onBack = { ZNavigator.pop() }) {
                viewModel.loadPlanDetail()
            }
        }
        // Declared after the content in the Box, so the edit page draws on top; it slides in from
        // one full height below over 300 ms and slides back out the same way.
        AnimatedVisibility(
            visible = viewModel.settingsOpen.value,
            enter = slideInVertically(animationSpec = tween(300)) { it },
            exit = slideOutVertically(animationSpec = tween(300)) { it }
        ) {
            KetLearnPlanEditPage(viewModel)
        }
        // Confirming calls stopPlan; cancelling does nothing here.
        CommonVerifyDialog(
            showDialog = viewModel.exitPrompt,
            content = getString2(RR.string.F7),
            cancelText = getString2(RR.string.C),
            confirmText = getString2(RR.string.X),
            onCancel = {},
            onConfirm = { viewModel.stopPlan() }
        )
        // Tapping outside can't dismiss this dialog, so the submit prompt ends only through cancel
        // or confirm.
        CommonVerifyDialog(
            showDialog = viewModel.submitPrompt,
            content = getString2(RR.string.i5),
            cancelText = getString2(RR.string.C),
            confirmText = getString2(RR.string.X),
            dismissOnClickOutside = false,
            onCancel = {},
            onConfirm = { viewModel.modifyPlan() }
        )
        // requesting and the lifecycle are checked again here because canShowLoading is cleared
        // only after the effect runs. Without this check, the dialog could show for one frame
        // after a request ends.
        if (canShowLoading && lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && viewModel.requesting.value) {
            LoadingDialog(viewModel.requesting) {}
        }
    }
}

/**
 * The list takes the height left over by the footer. The footer, with the overview link and an
 * optional edit button, appears only once the plan has loaded. A transparent title bar is drawn
 * over the top of the list.
 */
@Composable
fun KetLearnPlanDetailContent(model: KetLearnPlanDetailViewModel) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().safeNavigationBarsPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            // weight(1f) gives the list the space left after the footer, so the footer stays
            // pinned at the bottom.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                buildLazyContent(model)
            }
            if (model.loaded.value) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = spacingSize,
                            top = 14.dp,
                            end = spacingSize,
                            bottom = 30.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        modifier = Modifier.clickableNoRipple {
                            model.showLearningOverview()
                        },
                        text = getString2(RR.string.Ie),
                        style = customTextStyle(
                            color = Color(0xFF9087F2),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline
                        )
                    )
                    // The edit button is shown only when the ViewModel reports the plan as
                    // editable.
                    if (model.isEditable) {
                        Spacer(modifier = Modifier.height(20.dp))
                        CustomButton(
                            modifier = Modifier,
                            height = 59,
                            text = getString2(RR.string.a2),
                            textStyle = customTextStyle(
                                color = SurfaceLight,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 25.sp
                            ),
                            onClick = { model.showEditPage() }
                        )
                    }
                }
            }
        }
        // Declared after the Column, so the title bar floats over the scrolling list rather than
        // pushing it down.
        Box(modifier = Modifier.fillMaxWidth().safeStatusBarsPadding()) {
            CommonTitleBar(
                backIcon = RR.mipmap.n,
                backgroundColor = Color.Transparent,
                onBackClick = { ZNavigator.pop() }
            )
        }
    }
}

/**
 * The spacer item is always present; the summary and practice-day items are added only after
 * loading succeeds.
 */
private fun LazyListScope.buildLazyContent(model: KetLearnPlanDetailViewModel) {
    item {
        // Room under the overlaid title bar
        Spacer(modifier = Modifier.fillMaxWidth().safeStatusBarsPadding().height(44.dp))
    }
    if (model.loaded.value) {
        item {
            planSummaryItem(model)
        }
        item {
            practiceDaysItem(model)
        }
    }
}

@Composable
private fun planSummaryItem(model: KetLearnPlanDetailViewModel) {
    val practiceText = model.practiceCountState.intValue
    val dailyText = model.dailyProblemCountState.intValue
    val minutesText = model.estimatedMinutesState.intValue
    // The status colour compares the raw value to 1: 1 is green and any other value is orange,
    // separately from the label mapping below.
    val planStatus = model.planStatusState.intValue
    PlanSummaryCard(
        title = model.planNameState.value,
        stats = listOf(
            PlanSummaryStat(
                value = getString2(RR.string.o8, practiceText),
                label = getString2(RR.string.Q6)
            ),
            PlanSummaryStat(
                value = getString2(RR.string.s4, dailyText),
                label = getString2(RR.string.K6)
            ),
            PlanSummaryStat(
                value = getString2(RR.string.q7, minutesText),
                label = getString2(RR.string.P6)
            )
        ),
        status = PlanSummaryStatus(
            label = getString2(RR.string.R6, ""),
            value = getString2(
                when (planStatus) {
                    // Doing and Pause each have their own label; every other status value uses the
                    // same fallback label.
                    PlanStatus.Doing.value -> RR.string.U6
                    PlanStatus.Pause.value -> RR.string.S6
                    else -> RR.string.m7
                }
            ),
            valueColor = if (model.planStatusState.intValue == 1) Color(0xFF6FBE0F) else Color(0xFFE86E2C)
        ),
        modifier = Modifier
            .padding(
                start = spacingSize,
                top = 15.dp,
                end = spacingSize
            )
    )
}

@Composable
private fun practiceDaysItem(model: KetLearnPlanDetailViewModel) {
    // Shows the plan's practice days with the ids in selectedDayIds marked.
    PracticeDayCard(
        days = model.practiceDays,
        selectedDayIds = model.selectedDayIds,
        modifier = Modifier
            .padding(
                start = spacingSize,
                top = 15.dp,
                end = spacingSize,
                bottom = 14.dp
            ),
        title = getString2(RR.string.M6)
    )
}

/**
 * A full-screen overlay for changing or stopping the plan. A gradient header fades under the
 * scrolled settings, and a button row is pinned at the bottom.
 */
@Composable
fun KetLearnPlanEditPage(model: KetLearnPlanDetailViewModel) {
    val scrollState = rememberScrollState()

    // Height in dp of the status bar plus the 44 dp title bar, worked out once. If px2dp returns
    // 24, this is 68, and the mask below then starts at 68 dp and is 340 dp tall.
    val topBackgroundHeight = remember { DensityUtil.px2dp(getStatusBarHeight()) + 44 }
    val maskAlpha = remember { mutableFloatStateOf(0f) }
    // Fade in the mask below the title bar as the settings scroll
    LaunchedEffect(scrollState.value) {
        // Alpha grows with scroll and caps at 1, e.g. 150 px scrolled gives 0.5 and 600 px gives
        // 1.
        maskAlpha.floatValue = min(1f, scrollState.value.toFloat() / 300)
    }
    // While the overlay is composed, system back closes it instead of leaving the page.
    BackHandler {
        model.hideEditPage()
    }

    // The order here matters: the empty click handler comes before the background and covers the
    // whole Box, so taps don't reach the detail page underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Swallow clicks so they don't reach the page below
            .clickableNoRipple {}
            .background(PageBackground)
    ) {
        // A 408 dp gradient sits behind the title bar and the top of the settings.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(408.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFAEA8F9),
                            SurfaceLight
                        )
                    )
                )
        )
        // Covers the gradient below the title area with PageBackground at maskAlpha, so the
        // gradient fades out as the content scrolls.
        Spacer(
            modifier = Modifier
                .padding(top = topBackgroundHeight.dp)
                .fillMaxWidth()
                .height((408 - topBackgroundHeight).dp)
                .background(PageBackground.copy(alpha = maskAlpha.floatValue))
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
            verticalArrangement = Arrangement.Top
        ) {
            CommonTitleBar(
                title = model.planNameState.value,
                backIcon = RR.mipmap.l,
                backgroundColor = Color.Transparent,
                onBackClick = {
                    model.hideEditPage()
                },
                titleStyle = customTextStyle(
                    color = TitleTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp
                )
            )
            // weight(1f) keeps the button row on screen, while only the settings scroll using the
            // shared scrollState that drives maskAlpha.
            KetLearnPlanSettingsContent(
                viewModel = model,
                modifier = Modifier
                    .padding(horizontal = spacingSize)
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
            )
            Row(
                modifier = Modifier
                    .padding(
                        start = spacingSize,
                        end = spacingSize,
                        bottom = 30.dp
                    )
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The stop button is always enabled.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 54,
                    text = getString2(RR.string.r4),
                    backgroundColor = Color(0xFFF2AD74),
                    shadowColor = Color(0xFFFDBE88),
                    onClick = {
                        model.requestStopPlan()
                    }
                )
                Spacer(modifier = Modifier.width(30.dp))
                // The modify button is clickable only while modifyEnabled is true, and it uses the
                // grey colours otherwise.
                CustomButton(
                    modifier = Modifier.weight(1f),
                    height = 54,
                    text = getString2(RR.string.n4),
                    isEnable = model.modifyEnabled,
                    backgroundColorDisabled = Color(0xFFD0D5E1),
                    shadowColorDisabled = Color(0xFFE0E4ED),
                    onClick = {
                        model.requestModifyPlan()
                    }
                )
            }
        }
    }
}
