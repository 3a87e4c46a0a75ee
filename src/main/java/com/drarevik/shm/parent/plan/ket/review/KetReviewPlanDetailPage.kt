package com.drarevik.shm.parent.plan.ket.review

import Res.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanDetailVMFactory
import com.drarevik.shm.parent.plan.ket.review.vms.KetReviewPlanDetailViewModel
import com.drarevik.shm.parent.plan.view.PlanOverviewCard
import com.drarevik.shm.parent.plan.view.PlanPracticeStatusBarChartCard
import com.drarevik.shm.parent.plan.view.planFocusCard
import com.tortetra.base.spacingSize
import com.tortetra.base.util.checkPro
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.toResString
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.theme.ColorWhite
import com.tortetra.ui.theme.PageBackgroundColor
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.toTextStyle
import com.tortetra.ui.widget.safeStatusBarPadding
import com.tortetra.ui.widget.safeSystemBarsPadding
import kotlinx.coroutines.delay

/** Practice status chart item */
@Composable
private fun LazyItemScope.practiceStatusItem(
    model: KetReviewPlanDetailViewModel
) {
    val statusChartData = model.practiceStatusChartData.value
    val chartTitle = R.string.y2.toResString()
    PlanPracticeStatusBarChartCard(
        statusChartData, Modifier
            .padding(
                start = spacingSize, top = 15.dp, end = spacingSize
            ), chartTitle
    )
}

/** Handle bottom button click */
private fun handleButtonClick(
    isRecording: Boolean, model: KetReviewPlanDetailViewModel
) {
    if (isRecording) {
        // Go to the home route on its first tab
        ZNavigator.navigate("home")
        // The tab index is set after navigating, so the home route opens on its first tab.
        ZNavigator.setTabIndex(0)
    } else {
        // Outside recording mode the button confirms the plan instead of leaving the page.
        model.confirmPlan()
    }
}

/** Collapsed title bar shown after the list scrolls past the header */
@Composable
private fun AnimatedVisibilityScope.planTitleBar(model: KetReviewPlanDetailViewModel) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorWhite)
            .safeStatusBarPadding()
    ) {
        CommonTitleBar(
            title = model.planTitle.value,
            backIcon = R.mipmap.l,
            titleStyle = TitleTextColor.toTextStyle(18.sp, FontWeight.Bold, lineHeight = 25.sp),
            onBackClick = { ZNavigator.pop() },
        )
    }
}

@Composable
fun KetReviewPlanDetailPage(planId: String, kidId: String = "", isRecording: Boolean = false) {
    val factory = KetReviewPlanDetailVMFactory(planId, kidId)
    // Each kid and plan pair gets its own ViewModel; revisiting the same pair reuses it.
    val key = "KetReviewPlanDetailPage_${kidId}_${planId}"

    val model: KetReviewPlanDetailViewModel = viewModel(
        key = key,
        factory = factory,
    )

    // Keyed on model so a new ViewModel starts with the dialog hidden.
    val loadingShown = remember(model) { mutableStateOf(false) }
    val lifecycleState = LocalLifecycleOwner.current.lifecycle
        .currentStateAsState()
    // ViewModel loading state still represents the request lifecycle, but it should only appear after
    // the
    // page transition. This avoids showing the loading dialog on top of the incoming route transition.
    LaunchedEffect(lifecycleState.value, model.isLoading.value) {
        // Cleared on every restart so the dialog hides as soon as loading ends or the page leaves
        // RESUMED. A restart also cancels a pending delay below.
        loadingShown.value = false
        if (lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) && model.isLoading.value) {
            // If loading finishes within 200 ms, the key change restarts this effect and the
            // dialog never appears.
            delay(200)
            loadingShown.value = true
        }
    }
    // Runs on every ON_START, including a return from background, so the detail is refetched each
    // time the page becomes visible.
    LifecycleStartEffect(model) {
        // Reload plan detail whenever the page starts.
        model.loadPlanDetail()
        // Nothing is undone on stop; the block is required by LifecycleStartEffect.
        onStopOrDispose { }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackgroundColor)
    ) {
        // Content and the error view are mutually exclusive on isNetError.
        if (!model.isNetError.value) {
            // No network error: display Plan Details content
            KetReviewPlanDetailContent(model, isRecording)
        }

        // Display network error view
        if (model.isNetError.value) {
            NetErrorView(
                onBack = {
                    ZNavigator.pop()
                },
                onRetry = model::loadPlanDetail,
            )
        }

        // Modify page slides in and out horizontally
        AnimatedVisibility(
            visible = model.showModifyPage.value, enter = slideInHorizontally(
                initialOffsetX = { it },
                animationSpec = tween(300),
            ), exit = slideOutHorizontally(
                targetOffsetX = { it },
                animationSpec = tween(300),
            )
        ) {
            // Declared after the content so it draws on top; it enters and leaves from the right
            // edge, offset by its full width.
            KetReviewPlanModifyPage(model)
        }

        // The core principle is to display the dialog box only in the RESUMED state and to destroy it
        // when exiting the foreground.
        if (loadingShown.value && lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED) && model.isLoading.value) {
            LoadingDialog(model.isLoading) {}
        }
    }
}

/** Plan status bar */
@Composable
internal fun KetReviewPlanStatusBar(model: KetReviewPlanDetailViewModel, modifier: Modifier = Modifier) {
    // 状态栏背景色
    val backgroundColor = model.statusBarColor

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        // 状态文案 + 点击跳转（有链接时）
        val statusDisplayText = model.statusText
        val textStyle = ColorWhite.toTextStyle(14.sp, lineHeight = 20.sp)
        ClickableText(
            text = statusDisplayText,
            style = textStyle,
            onClick = { offset ->
                if (model.isStatusLinkClicked(offset)) {
                    // The modify page is opened only through checkPro with the current proStatus.
                    checkPro(model.proStatus) {
                        model.openModifyPage()
                    }
                }
            })
    }
}

/** Plan detail content */
@Composable
private fun KetReviewPlanDetailContent(
    model: KetReviewPlanDetailViewModel,
    isRecording: Boolean,
) {
    val listState = rememberLazyListState()
    // Height of the collapsed title bar including the status bar, in px
    val titleBarHeight = remember { DensityUtil.dp2px(44) + getStatusBarHeight() }

    // Scroll offset (px) at which the collapsed title bar takes over from the header
    val scrollThreshold = remember { DensityUtil.dp2px(225) }

    // Whether the list has scrolled past the header
    val isListScrollThreshold = remember {
        derivedStateOf {
            // Collapses once the list leaves its first item or scrolls far enough that the
            // header's remaining part would sit under the title bar. For example, with a 3x
            // density and a 72 px status bar, titleBarHeight is 132 + 72 = 204 and scrollThreshold
            // is 675, so it switches at an offset above 471 px.
            listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > (scrollThreshold - titleBarHeight)
        }
    }
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
        ) {
            // ====== LazyColumn occupies the remaining space ======
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f), state = listState
            ) {
                // top space
                item(key = "header") {}

                // Without plan data the list holds only the empty header item and no bottom button
                // is shown.
                if (model.hasPlanData.value) {
                    // Status bar
                    item(key = "status") {
                        if (model.showStatusBar) {
                            // Both branches take 40 dp, matching KetReviewPlanStatusBar's height,
                            // so items below don't jump when the bar moves to the pinned overlay.
                            if (!isListScrollThreshold.value) {
                                KetReviewPlanStatusBar(model)
                            } else {
                                // Keep the row's height while the status bar is pinned below the title bar.
                                Spacer(modifier = Modifier.height(40.dp))
                            }
                        }
                    }
                    // Plan overview card
                    item(key = "overview") {
                        PlanOverviewCard(model.overviewCardData) {
                            // Same gate as the status bar link, so both entry points behave alike.
                            checkPro(model.proStatus) {
                                model.openModifyPage()
                            }
                        }
                    }

                    // Practice Status Bar Chart Card
                    item(key = "practice_status") {
                        practiceStatusItem(model)
                    }
                    // components list
                    val components = model.focusGroups
                    // A null or empty list, or groups that all have no items, render no group
                    // rows. Otherwise the full list, empty groups included, is passed on.
                    if (components?.isNotEmpty() == true) {
                        // Determine whether each group contains data
                        val hasValidComponents = components.any { group ->
                            group.items.isNotEmpty()
                        }
                        if (hasValidComponents) {
                            // plan details
                            planFocusCard(
                                model.focusGroups, model.expandedGroupIds
                            ) { groupId ->
                                model.toggleFocusGroup(groupId)
                            }
                        }
                    }

                    // Bottom space
                    item(key = "footer") {}
                }
            }

            // 底部按钮（仅在 hasPlanData 为 true 时显示）
            if (model.hasPlanData.value) {
                CustomButton(
                    Modifier
                        .padding(start = 25.dp, top = 14.dp, end = 25.dp, bottom = 30.dp)
                        .fillMaxWidth(),
                    59,
                    5,
                    16,
                    (if (isRecording) R.string.se else R.string.x2).toResString(),
                    ColorWhite.toTextStyle(20.sp, FontWeight.Bold, lineHeight = 28.sp),
                ) {
                    handleButtonClick(isRecording, model)
                }
            }
        }

        // Header state: shown while the list is at the top
        AnimatedVisibility(
            visible = !isListScrollThreshold.value,
            enter = fadeIn(animationSpec = tween(200), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f),
        ) {
            Spacer(modifier = Modifier)
        }

        // Collapsed title bar: shown once the list scrolls past the header
        AnimatedVisibility(
            visible = isListScrollThreshold.value,
            enter = fadeIn(animationSpec = tween(200), initialAlpha = 0f),
            exit = fadeOut(animationSpec = tween(300), targetAlpha = 0f),
        ) {
            planTitleBar(model)
        }

        // Status bar pinned below the collapsed title bar
        if (isListScrollThreshold.value && model.showStatusBar) {
            // titleBarHeight is in px, so it is converted back to dp to place the pinned bar
            // directly under the collapsed title bar.
            KetReviewPlanStatusBar(model, Modifier.padding(top = DensityUtil.px2dp(titleBarHeight).dp))
        }
    }
}
