@file:JvmName("MolaPullRefreshStateKt")

package com.tortetra.ui.pullrefresh

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Creates the state once per coroutine scope and pushes the latest arguments into it after every
 * composition.
 */
@ExperimentalMaterialApi
@Composable
fun rememberPullRefreshState(
    refreshing: Boolean,
    loading: Boolean = false,
    canRefresh: Boolean = true,
    canLoad: Boolean = true,
    onRefresh: () -> Unit,
    onLoad: () -> Unit,
    refreshThreshold: Dp = PullRefreshDefaults.defaultThreshold,
    refreshingOffset: Dp = PullRefreshDefaults.defaultRefreshingOffset,
): MolaPullRefreshState {
    // progress divides by the threshold, so zero or negative values are rejected.
    require(refreshThreshold > 0.dp) { "The refresh trigger must be greater than zero!" }
    val scope = rememberCoroutineScope()
    // Lets the state call the newest lambdas without being recreated when callers pass new ones.
    val onRefreshState = rememberUpdatedState(onRefresh)
    val onLoadState = rememberUpdatedState(onLoad)
    val thresholdPx: Float
    val refreshingOffsetPx: Float
    with(LocalDensity.current) {
        thresholdPx = refreshThreshold.toPx()
        refreshingOffsetPx = refreshingOffset.toPx()
    }
    // Keyed only on scope, so threshold and offset changes reach the state through SideEffect
    // rather than through a new instance.
    val state =
        remember(scope) {
            MolaPullRefreshState(
                scope, onRefreshState, onLoadState, refreshingOffsetPx,
                thresholdPx
            )
        }
    // Runs after each successful composition, so the state never holds values from a discarded
    // composition.
    SideEffect {
        /**
         * @param refreshing 刷新状态
         * @param loading 加载状态
         * @param canRefresh 是否可以刷新
         * @param canLoad 是否可以加载
         * @param refreshThreshold 刷新触发距离
         * @param refreshingOffset 刷新完成后，顶部刷新控件停留的距离
         */
        state.onRefresh(refreshing)
        state.onLoadMore(loading)
        state.apply {
            this.canRefresh = canRefresh
            this.canLoad = canLoad
            // These are configurable parameters but they are not a trigger for running
            // side effects / restarting the current drag gesture or animation, so we just
            // assign their value when they change here instead of passing them as keys
            // above
            thresholdOffset = thresholdPx
            onRefreshingOffset(refreshingOffsetPx)
        }
    }
    return state
}

internal const val defaultDragFactor = 0.5f

/** [rememberPullRefreshState] with the parameter names some screens use. */
@ExperimentalMaterialApi
@Composable
fun rememberMolaPullRefreshState(
    isRefreshing: Boolean,
    isLoadingMore: Boolean = false,
    canRefresh: Boolean = true,
    canLoad: Boolean = true,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit = {},
): MolaPullRefreshState = rememberPullRefreshState(isRefreshing, isLoadingMore, canRefresh, canLoad, onRefresh, onLoadMore)
