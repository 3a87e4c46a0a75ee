/*
 * Shows a pull-to-refresh list that also asks for the next page as the user nears its end.
 * SwipeRefresh gets a SwipeRefreshState from rememberSwipeRefreshState and sends pull gestures to
 * it through the pullRefresh modifier extension. It reads the state's position to shift the
 * LazyColumn down and to size a looping Lottie indicator drawn over the gap. The caller's
 * refreshing flag is pushed into the state after every composition. onLoad is fired by effects in
 * the last rows of the list.
 */
package com.tortetra.ui.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.platform.inspectable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.ui.R
import com.tortetra.ui.pullrefresh.PullRefreshDefaults
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * SwipeRefresh — 下拉刷新/分页加载容器。
 */

// ── 扩展函数：pullRefresh Modifier ─────────────────────────────────────────

/**
 * 下拉刷新 Modifier
 */
@ExperimentalMaterialApi
fun Modifier.pullRefresh(
    state: SwipeRefreshState,
    enabled: Boolean = true
): Modifier {
    // inspectable gives the layout inspector a name and the state and enabled values. The gesture
    // handling itself comes from Material's callback-based pullRefresh.
    return inspectable(
        inspectorInfo = debugInspectorInfo {
            name = "pullRefresh"
            properties["state"] = state
            properties["enabled"] = enabled
        }
    ) {
        // Method references bind to this state instance, so pull deltas and the release go to the
        // same SwipeRefreshState the list later reads its position from.
        Modifier.pullRefresh(
            onPull = state::onPull,
            onRelease = state::onRelease,
            enabled = enabled
        )
    }
}

// ── SwipeRefresh Composable ───────────────────────────────────────────────

/**
 * 下拉刷新 + 滑动分页加载列表
 *
 * @param refreshing 是否正在刷新
 * @param loading    是否正在加载更多
 * @param canLoadMore 是否可上拉加载
 * @param refreshEnabled 是否支持下拉刷新
 * @param message    非加载状态下列表底部的提示文字（为空时不显示）
 * @param list       数据列表（为空时不显示列表）
 * @param itemContent item 渲染
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun <T> SwipeRefresh(
    modifier: Modifier = Modifier,
    boxModifier: Modifier? = null,
    state: LazyListState = rememberLazyListState(),
    values: PaddingValues = PaddingValues(0.dp),
    vertical: Arrangement.Vertical = Arrangement.Top,
    refreshing: Boolean,
    loading: Boolean,
    canLoadMore: Boolean,
    refreshEnabled: Boolean = true,
    message: String? = null,
    onRefresh: () -> Unit,
    onLoad: () -> Unit,
    onEmptyAction: (() -> Unit)? = { },
    list: List<T>?,
    loadingText: String? = R.string.loading.getString2(),
    style: TextStyle? = null,
    connection: NestedScrollConnection? = null,
    itemType: ((Int, T) -> Any?)? = { _: Int, _: T -> null },
    showEmptyAction: Boolean = false,
    header: @Composable (LazyItemScope.() -> Unit)? = null,
    itemContent: @Composable() LazyItemScope.(Int, T) -> Unit
) {
    // When refresh is disabled, a no-op lambda stands in for onRefresh. Pulls still reach the
    // state, because the pullRefresh call below is not given refreshEnabled, but a release then
    // starts nothing.
    val swipeRefreshState = rememberSwipeRefreshState(
        refreshing = refreshing,
        onRefresh = if (refreshEnabled) onRefresh else { {} }
    )
    // The composition is loaded from the assets folder, with its images looked up under
    // loading/images. It is shared by the progress animation and the indicator below.
    val composition = rememberLottieComposition(spec = LottieCompositionSpec.Asset("loading/loading.json"), imageAssetsFolder = "loading/images")
    // Progress advances only while refreshing is true and loops without end. When refreshing turns
    // false, the indicator stops on its current frame.
    val progress by animateLottieCompositionAsState(
        composition = composition.value,
        isPlaying = refreshing,
        iterations = LottieConstants.IterateForever
    )
    // 未传入 connection 时使用的默认嵌套滚动连接，不消费任何滚动
    val nestedConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                return Offset.Zero
            }
        }
    }
    // Rows composed in the same frame share one request per list size, loading and refreshing change.
    var loadRequested by remember(list?.size, loading, refreshing) { mutableStateOf(false) }
    // A null or empty list renders nothing at all: no pull area, no footer and no empty
    // placeholder.
    if (list?.isNotEmpty() == true) {
        // boxModifier falls back to a bare Modifier, so the pull gesture is attached to the outer
        // Box and not to the list's own modifier.
        Box(modifier = (boxModifier ?: Modifier).pullRefresh(swipeRefreshState)) {
            LazyColumn(
                modifier = modifier
                    .graphicsLayer {
                        // Without refresh, the list is never translated, so a pull leaves the
                        // content in place.
                        if (refreshEnabled) {
                            translationY = swipeRefreshState.position
                        }
                    }
                    .nestedScroll(connection ?: nestedConnection),
                state = state,
                contentPadding = values,
                verticalArrangement = vertical
            ) {
                // The header is a separate first item that itemsIndexed does not count, so index 0
                // in itemContent is still the first list element.
                if (header != null) {
                    item {
                        header.invoke(this)
                    }
                }
                // contentType comes from itemType. The default itemType and a null itemType both
                // give null, so every row shares one type.
                itemsIndexed(list, contentType = { index, item -> itemType?.invoke(index, item) }) { index, item ->
                    itemContent(index, item)
                    // The first item drawn among the last five rows (for 20 items, indices 16 to 19)
                    // triggers a load while more can be loaded and none is running; loadRequested
                    // stops the rest of the same frame. The effect is keyed on list.size, so it runs
                    // again only after the list size changes.
                    if (canLoadMore && !loading && (list.size - index) < 5) {
                        // Each qualifying row starts its own effect. Because the key is only
                        // list.size, a row that already launched does not launch again when
                        // loading goes back to false with the same size.
                        LaunchedEffect(list.size, block = {
                            if (!loadRequested) {
                                // Set before onLoad is called, so other effects started in the
                                // same pass see the flag and skip their call.
                                loadRequested = true
                                onLoad()
                            }
                        })
                    }
                }
                // Only one footer row is added: the loading text while loading, otherwise the
                // message. Nothing is added when the message is null, empty or only whitespace.
                if (loading) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)
                        ) {
                            // loadingText can be passed as null, and then the literal fallback is
                            // shown. A caller-supplied style replaces the theme hint style
                            // entirely.
                            Text(
                                text = loadingText ?: "Loading...",
                                modifier = Modifier.align(Alignment.Center),
                                style = style ?: customTextStyle(
                                    color = getAppTheme().hintTextColor,
                                    fontSize = 12.sp
                                )
                            )
                        }
                    }
                } else {
                    if (message?.isNotBlank() == true) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp)
                            ) {
                                // The message row always uses the theme hint color and size; the
                                // style parameter is not applied here.
                                Text(
                                    text = message,
                                    modifier = Modifier.align(Alignment.Center),
                                    color = getAppTheme().hintTextColor,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                // An empty trailing item, added after the footer.
                if (showEmptyAction) {
                    item {}
                }
            }
            // The indicator is drawn after the list, so it sits on top of it at the top of the
            // Box. Its height follows the same position that translates the list.
            if (refreshEnabled) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(DensityUtil.px2dp(swipeRefreshState.position).dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The animation is fixed at 28.dp and centered, so its placement depends on
                    // the Box height growing with the pull.
                    LottieAnimation(
                        composition = composition.value,
                        progress = { progress },
                        modifier = Modifier.size(28.dp)
                    )
                }
            }
        }
    }

}

/**
 * 创建并记住下拉刷新状态
 */
@ExperimentalMaterialApi
@Composable
fun rememberSwipeRefreshState(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    refreshThreshold: Dp = PullRefreshDefaults.defaultThreshold,
    refreshingOffset: Dp = PullRefreshDefaults.defaultRefreshingOffset
): SwipeRefreshState {
    // Throws IllegalArgumentException for a zero or negative threshold, before any state is
    // created.
    require(refreshThreshold > 0.dp) { "The refresh trigger must be greater than zero!" }

    val scope = rememberCoroutineScope()
    // The state object is created once, but through this holder it always calls the latest
    // onRefresh passed in, including the no-op from SwipeRefresh.
    val onRefreshState = rememberUpdatedState(onRefresh)
    val density = LocalDensity.current
    // Dp values become pixels with the current density. For example, at density 2.0 a threshold of
    // 80.dp becomes 160f.
    val thresholdPx = with(density) { refreshThreshold.toPx() }
    val refreshingOffsetPx = with(density) { refreshingOffset.toPx() }

    // Keyed only on the coroutine scope, so later changes to the threshold, the offset or the
    // density do not rebuild the state. The first pixel values stay in use.
    val state = remember(scope) {
        SwipeRefreshState(scope, onRefreshState, refreshingOffsetPx, thresholdPx)
    }

    // Runs after each successful composition, so the state picks up the caller's current
    // refreshing flag without being recreated.
    SideEffect {
        state.setRefreshing(refreshing)
    }

    return state
}
