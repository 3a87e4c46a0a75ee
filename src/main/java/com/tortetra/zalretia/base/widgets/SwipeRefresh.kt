/*
 * Wraps a LazyColumn with a pull-to-refresh gesture and paging near the end of the list. A pointer
 * handler on the outer Box sends vertical drag deltas into a SwipeRefreshState. That state's
 * position both shifts the list down through graphicsLayer and sets the height of the indicator
 * strip drawn above it. The caller owns the refreshing, loading and hasMore flags; this code only
 * calls onRefresh or onLoad and redraws when those flags change. rememberSwipeRefreshState builds
 * the state once per coroutine scope and pushes new refreshing, threshold and offset values into
 * it through effects.
 */
package com.tortetra.zalretia.base.widgets

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.consumePositionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.shareUiDisableOverscrollForCurrentPlatform
import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.color_333

/**
 * 通用下拉刷新 + 滚动加载更多。
 * 刷新/加载逻辑由业务层异步实现：传入 refreshing/loading/hasMore，用 LaunchedEffect 在请求完成后更新。
 * 内部不依赖 material，支持 material3。
 *
 * @param loading 是否正在加载更多，用于显示“加载中”文案并避免重复触发
 */
@Composable
fun <T> SwipeRefresh(
    modifier: Modifier = Modifier,
    //适用于输入框/评论页，调用方传入容器层 Modifier（例如 background、imePadding、navigationBarsPadding、可见宽度约束）。
    containerModifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    refreshing: Boolean,
    loading: Boolean,
    hasMore: Boolean,
    //适用于页面某些场景（例如已到最后一页后不希望继续刷新）时关闭下拉刷新，而保留滚动到底部加载更多。
    canRefresh: Boolean = true,
    enabled: () -> Boolean = { true },
    endText: String? = null,
    onRefresh: () -> Unit,
    onLoad: () -> Unit,
    data: List<T>,
    loadingText: String = "加载中",
    header: (@Composable LazyItemScope.() -> Unit)? = null,
    itemContent: @Composable LazyItemScope.(index: Int, item: T) -> Unit,
) {
    // Wrapped so the remembered state's isEnabled lambda reads the latest enabled passed in,
    // without rebuilding the state on recomposition.
    val currentEnabled by rememberUpdatedState(enabled)
    // When canRefresh is false the state gets an empty onRefresh, so whatever the state invokes on
    // release reaches nothing in the caller.
    val swipeRefreshState = rememberSwipeRefreshState(
        refreshing = refreshing,
        isEnabled = { currentEnabled() },
        onRefresh = if (canRefresh) onRefresh else ({}),
    )
    val needRefresh = canRefresh
    // Read inside the long-lived pointerInput coroutine, which is keyed only by needRefresh;
    // without this wrapper that coroutine would keep the refreshing value captured when it
    // started.
    val currentRefreshing by rememberUpdatedState(refreshing)
    val listState = state
    // Rows composed in the same frame share one request per list size, loading and refreshing change.
    var loadRequested by remember(data.size, loading, refreshing) { mutableStateOf(false) }
    Box(
        modifier = containerModifier
            .clipToBounds()
            .pointerInput(needRefresh) {
                // With refresh off the handler returns at once and every touch reaches the list
                // unchanged; toggling canRefresh restarts this block because needRefresh is the
                // pointerInput key.
                if (!needRefresh) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets the handler see the down even if the list or
                    // a row already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    // 列表滚动中、不在顶部或正在刷新时不拦截手势。
                    if (listState.isScrollInProgress || listState.canScrollBackward || currentRefreshing) {
                        return@awaitEachGesture
                    }
                    // Only the first pointer of the down event is followed; other fingers are not
                    // tracked by this drag.
                    val pointerId = currentEvent.changes.first().id
                    // Each move's y delta goes to onPull, and the change is consumed when onPull
                    // returns non-zero or the list is still pulled down, so the LazyColumn does
                    // not scroll at the same time; when onPull returns 0 and position is 0, the
                    // change is left for the list.
                    drag(pointerId) { change ->
                        if (swipeRefreshState.onPull(change.positionChange().y) != 0f || swipeRefreshState.position > 0f) {
                            change.consumePositionChange()
                        }
                    }
                    // Called once per gesture after drag returns, whether the finger lifted or the
                    // drag was cancelled, so the state is told about the end of every pull that
                    // got past the checks above.
                    swipeRefreshState.onRelease()
                }
            }
    ) {
        CompositionLocalProvider(
            LocalOverscrollFactory provides if (shareUiDisableOverscrollForCurrentPlatform()) {
                null
            } else {
                LocalOverscrollFactory.current
            }
        ) {
            LazyColumn(
                modifier = modifier
                    .graphicsLayer {
                        // Translation is applied in the layer, so pulling moves the list visually
                        // without remeasuring it, and reading position here limits updates to the
                        // layer step.
                        if (needRefresh) {
                            translationY = swipeRefreshState.position
                        }
                    },
                state = listState,
                contentPadding = contentPadding,
                verticalArrangement = verticalArrangement,
            ) {
                // The header takes LazyColumn index 0, so when a header is given, LazyListState
                // item indexes are one higher than data indexes.
                if (header != null) {
                    item { header() }
                }
                itemsIndexed(data) { index, item ->
                    itemContent(index, item)
                    // Loading starts once a row among the last five is composed. With 20 items,
                    // indexes 16–19 trigger it. The first of them asks; loadRequested stops the
                    // rest of the same frame, the loading flag blocks repeats while a load runs,
                    // and keying by data.size lets it fire again after the list grows.
                    if (hasMore && !loading && data.size - index < 5) {
                        LaunchedEffect(data.size) {
                            if (!loadRequested) {
                                loadRequested = true
                                onLoad()
                            }
                        }
                    }
                }
                // Only one footer shows: the loading text wins over endText, and a null or blank
                // endText shows no footer.
                if (loading) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)
                        ) {
                            Text(
                                text = loadingText,
                                modifier = Modifier.align(Alignment.Center),
                                style = commonTextStyle(color_333, 12.sp)
                            )
                        }
                    }
                } else if (endText != null && endText.isNotBlank()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)
                        ) {
                            Text(
                                text = endText,
                                modifier = Modifier.align(Alignment.Center),
                                style = commonTextStyle(color_333, 12.sp)
                            )
                        }
                    }
                }
            }
        }
        if (needRefresh) {
            // Converts the pixel position to dp so the strip is as tall as the list's shift; at
            // position 0 the strip has height 0 and clipToBounds hides its content.
            val indicatorHeight = with(androidx.compose.ui.platform.LocalDensity.current) {
                swipeRefreshState.position.toDp()
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(indicatorHeight)
                    .clipToBounds(),
                contentAlignment = Alignment.TopCenter
            ) {
                // The indicator is composed while the list is pulled or the caller reports
                // refreshing; the part that shows is bounded by the strip height computed above.
                if (swipeRefreshState.position > 0f || refreshing) {
                    SwipeRefreshIndicator(
                        refreshing = refreshing,
                        showing = swipeRefreshState.position > 0f || refreshing,
                        modifier = Modifier.size(28.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws a spinner with a 2 dp stroke only when showing is true, sized by the caller's modifier.
 */
@Composable
fun SwipeRefreshIndicator(
    refreshing: Boolean,
    showing: Boolean,
    modifier: Modifier = Modifier,
) {
    if (!showing) return
    CircularProgressIndicator(
        modifier = modifier,
        strokeWidth = 2.dp
    )
}

/**
 * Creates one SwipeRefreshState per coroutine scope and keeps it in step with changing inputs:
 * callbacks through rememberUpdatedState, and the refreshing flag, threshold and offset through
 * effects.
 */
@Composable
private fun rememberSwipeRefreshState(
    refreshing: Boolean,
    isEnabled: () -> Boolean,
    onRefresh: () -> Unit,
    threshold: Dp = 80.dp,
    refreshingOffset: Dp = 56.dp,
): SwipeRefreshState {
    val currentOnRefresh by rememberUpdatedState(newValue = onRefresh)
    val currentEnabled by rememberUpdatedState(newValue = isEnabled)
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Dp values become pixels with the current density; at density 2.0, 80 dp gives a threshold of
    // 160 px and 56 dp gives an offset of 112 px.
    val thresholdPx = with(density) { threshold.toPx() }
    val refreshingOffsetPx = with(density) { refreshingOffset.toPx() }

    // Keyed only by the scope, so the state survives recomposition; its lambdas read the
    // updated-state holders, so new callbacks reach it without a rebuild.
    val state = remember(coroutineScope) {
        SwipeRefreshState(
            scope = coroutineScope,
            canRefresh = { currentEnabled() },
            onRefresh = { currentOnRefresh() },
            refreshingOffset = refreshingOffsetPx,
            threshold = thresholdPx,
        )
    }

    // Reruns only when refreshing changes, handing the caller's flag to the state after
    // composition rather than during it.
    LaunchedEffect(refreshing) {
        state.setRefreshing(refreshing)
    }

    // A change in density or in the dp arguments produces new pixel values, which are reapplied
    // here because the constructor only received the values from the first composition.
    LaunchedEffect(thresholdPx, refreshingOffsetPx) {
        state.setThreshold(thresholdPx)
        state.setRefreshingOffset(refreshingOffsetPx)
    }

    return state
}
