/*
 * Renders the parent-side history list of study plans. The list is driven by PlanHistoryViewModel,
 * whose observable flags (planList, refreshing, pullRefreshing, loadingMore, loadFailed, hasMore,
 * emptyState) decide every branch of the layout. PlanHistoryPage stacks a gradient, an overlay
 * that fades in with list scroll, a transparent title bar and a pull-to-refresh LazyColumn.
 * PlanHistoryEmptyView is the card shown when no plans exist. Gestures, the retry row and the
 * error view all call back into the same ViewModel (pullRefresh, loadMore, loadFirstPage), and a
 * LoadingDialog sits on top for the refreshing state.
 */
package com.drarevik.shm.parent.plan.history

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.drarevik.shm.parent.plan.history.vms.PlanHistoryViewModel
import com.drarevik.shm.parent.plan.home.PlanHomeDataItem
import com.tortetra.base.spacingSize
import com.tortetra.base.views.NetErrorView
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.LoadingDialog
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getStatusBarHeight
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.pullrefresh.rememberMolaPullRefreshState
import com.tortetra.ui.theme.cardBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.pageBackgroundColor
import com.tortetra.ui.theme.primaryTextColor
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.widget.PullRefreshLayout
import com.tortetra.ui.widget.SystemAppearance
import com.tortetra.ui.widget.safeSystemBarsPadding

/**
 * Card with a picture and a centred caption, inset from the page edges by spacingSize and clipped
 * to 12dp corners.
 */
@Composable
internal fun PlanHistoryEmptyView(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .padding(
                start = spacingSize,
                top = 5.dp,
                end = spacingSize,
                bottom = 24.dp,
            )
            .clip(RoundedCornerShape(12.dp))
            .background(cardBackgroundColor),
        contentAlignment = androidx.compose.ui.Alignment.TopCenter,
    ) {
        // The image spans 63dp to 287dp from the card top (63 + 224), so the caption's 307dp top
        // padding below leaves a 20dp gap; resizing the image means moving that offset too.
        Image(
            painter = painterResource(id = com.drarevik.shm.parent.R.mipmap.shm_parent_mipmap_upper_z),
            contentDescription = null,
            modifier = Modifier.padding(top = 63.dp).width(271.dp).height(224.dp),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = "暂无历史学习计划",
            style = customTextStyle(
                color = secondaryTextColor(),
                fontSize = 14.sp,
                lineHeight = 20.sp
            ),
            modifier = Modifier.padding(top = 307.dp),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * 历史学习计划页
 */
@Composable
fun PlanHistoryPage() {
    // The ViewModel key embeds the current user id, so a different user gets a separate ViewModel
    // instance instead of the previous user's list.
    val key = "plan_history_page_${Interfaces.userProvider.userIdState.value}"
    val vm: PlanHistoryViewModel = viewModel(key = key)

    val lazyState = androidx.compose.foundation.lazy.rememberLazyListState()
    // Load-more is enabled only while more pages exist, the last load did not fail, at least one
    // plan is already shown and no full refresh is running.
    val canRefresh = vm.hasMore.value && !vm.loadFailed.value && vm.planList.isNotEmpty() &&
            !vm.refreshing.value

    // Feeds pullRefreshing and loadingMore back into the refresh widget, and routes its pull
    // gesture to pullRefresh and its end-of-list gesture to loadMore.
    val mPullRefreshState = rememberMolaPullRefreshState(
        isRefreshing = vm.pullRefreshing.value,
        isLoadingMore = vm.loadingMore.value,
        canRefresh = canRefresh,
        onRefresh = vm::pullRefresh,
        onLoadMore = vm::loadMore
    )

    // 状态栏高度 + 标题栏高度（dp）
    val titleBarHeight = remember { DensityUtil.pxToDp(getStatusBarHeight()) + 44 }
    // 408dp of backdrop. The overlay below starts under titleBarHeight (status bar height
    // converted from px to dp, plus a 44dp bar, remembered once) and covers the rest of this
    // height.
    val backgroundHeight = 286.dp + 122.dp
    // Overlay opacity follows scroll. Once the first item has scrolled past the top, it is fully
    // opaque. Otherwise it grows linearly over the first 300px of offset: 150px gives 0.5, and
    // 450px is capped at 1. derivedStateOf limits recomposition to changes of this value rather
    // than every scroll tick.
    val titleBg by remember {
        derivedStateOf {
            if (lazyState.firstVisibleItemIndex > 0) 1f
            else minOf(1f, lazyState.firstVisibleItemScrollOffset / 300f)
        }
    }

    // Requests dark system-bar icons for this page.
    SystemAppearance(darkIcons = true)

    // Children draw in order, so the gradient, overlay, content column, error view and loading
    // dialog stack from bottom to top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackgroundColor),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        // 背景渐变
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(backgroundHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFFAEA8F9),
                            pageBackgroundColor
                        )
                    )
                )
        )
        // 标题渐变过渡层
        Spacer(
            modifier = Modifier
                .padding(top = titleBarHeight.dp)
                .fillMaxWidth()
                .height(backgroundHeight - titleBarHeight.dp)
                .background(
                    pageBackgroundColor.copy(alpha = titleBg)
                )
        )

        // safeSystemBarsPadding keeps the title bar and list clear of the system bars, while the
        // two backdrop layers above still extend behind the status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeSystemBarsPadding(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            // 顶部标题栏（完全透明）
            CommonTitleBar(
                title = getString2(Res.R.string.plan_history_title),
                trailingIcon = Res.R.mipmap.title_bar_icon,
                backgroundColor = Color.Unspecified,
                titleStyle = customTextStyle(
                    primaryTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 25.sp
                ),
                onBackClick = {
                    ZNavigator.navigateBack()
                } )
            // weight(1f) gives the refresh area all the height left under the title bar. The same
            // lazyState is shared by the widget, the list and the title fade.
            PullRefreshLayout(
                state = mPullRefreshState,
                scrollableState = lazyState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                LazyColumn(
                    state = lazyState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 5.dp, bottom = 16.dp),
                ) {
                    // The empty card appears only when no plans are loaded, no refresh is running
                    // and emptyState is false. When emptyState is true, NetErrorView below covers
                    // the page instead.
                    if (vm.planList.isEmpty() && !vm.refreshing.value && !vm.emptyState.value) {
                        item(key = "empty") {
                            PlanHistoryEmptyView()
                        }
                    }
                    // Each row is keyed by planId, falling back to an empty string when planId is
                    // null.
                    items(vm.planList, key = { it.planId ?: "" }) { item ->
                        PlanHomeDataItem(item = item, isHistory = true)
                    }
                    if (vm.loadingMore.value) {
                        item(key = "loading_more") { }
                    }
                    // While loadFailed is set, canRefresh above is false. This row is then the way
                    // to request the next page: tapping it calls loadMore without a ripple.
                    if (vm.loadFailed.value) {
                        item(key = "load_more_retry") {
                            Text(
                                text = getString2(Res.R.string.load_more_retry),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickableNoRipple(vm::loadMore)
                                    .padding(vertical = 16.dp),
                                textAlign = TextAlign.Center,
                                style = customTextStyle(secondaryTextColor(), 14.sp, lineHeight = 20.sp),
                            )
                        }
                    }
                }
            }
        }

        // 网络错误页
        if (vm.emptyState.value) {
            // Drawn after the content column, so it covers it. Back leaves the page, and retry
            // restarts from the first page.
            NetErrorView(
                onBack = { ZNavigator.navigateBack() },
                onRetry = { vm.loadFirstPage() }
            )
        }

        // The last child, so it draws above everything. It is handed the refreshing state object
        // itself, not its current value.
        LoadingDialog(vm.refreshing) { }
    }
}
