package com.tortetra.ui.pullrefresh

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatorMutex
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow

/**
 * Holds the pull gesture, the indicator position and the refresh and load-more flags. The pull is
 * stored as raw finger travel, and the indicator and threshold work on half of it.
 */
@ExperimentalMaterialApi
class MolaPullRefreshState(
    private val animationScope: CoroutineScope,
    private val onRefreshState: State<() -> Unit>,
    private val onLoadMoreState: State<() -> Unit>,
    refreshingOffset: Float,
    threshold: Float
) {
    private var refreshingValue by mutableStateOf(false)//下拉刷新状态
    private var canRefreshValue by mutableStateOf(true)//是否可以刷新
    private var updatingValue by mutableStateOf(false)//更新中状态，上拉加载更多
    private var canLoadMoreValue by mutableStateOf(true)//是否可以加载更多

    var updateOffsetValue by mutableStateOf(0f)//上拉加载开始的偏移量
    private var pullOffsetValue by mutableStateOf(0f)
    private var refreshingTriggerValue by mutableStateOf(threshold)//下拉刷新开始的偏移量
    private var refreshingOffsetPx by mutableStateOf(refreshingOffset)

    /**
     * Finger travel scaled by defaultDragFactor, so 100px of drag gives a pullDistance of 50px.
     */
    private val pullDistance by derivedStateOf {//实时拖动距离
        pullOffsetValue * defaultDragFactor
    }

    private val mutatorMutex = MutatorMutex()
    var hasDragged: Boolean = false

    /**
     * Call this function with the pull delta from a nested scroll connection to update
     * the internal state.
     */
    fun onPull(pullDelta: Float): Float {
        // Once set, this stays true. Until then onRefresh changes the flag without moving the
        // indicator, so an initial refreshing=true does not animate.
        hasDragged = true
        if (refreshingValue) {
            // Already in progress, do nothing and consume the scroll
            // 已在进行中，请不执行任何操作并消费滚动
            return 0f
        }

        // The pull never goes below zero, and only the change actually applied is reported. From
        // 10px, a -30px delta moves to 0 and returns -10, leaving -20 for the list.
        val newOffset = (pullOffsetValue + pullDelta).coerceAtLeast(0f)
        val dragConsumed = newOffset - pullOffsetValue
        pullOffsetValue = newOffset
        // Update the indicator offset to match the new pull offset, applying a custom progression
        // to gradually decrease the indicator velocity the more it's pulled
        indicatorOffsetValue = calculateIndicatorOffset()
        return dragConsumed
    }

    /**
     * Only the refreshing flag gates this; canLoad and isUpdating are not checked here.
     */
    fun onUpdate() {
        if (isRefreshing) {
            // Already in progress, do nothing and consume the scroll
            // 已在进行中，请不执行任何操作并消费滚动
            return
        }
        onLoadMoreState.value.invoke()
    }

    /**
     * Call this function with the release velocity from a nested scroll connection to update
     * the internal state.
     *
     * @return Remaining velocity after processing the release. If this function call triggers a
     * refresh, the entire velocity will be consumed (0f returned).
     */
    fun onRelease(velocity: Float): Float {
        if (isRefreshing) {
            // Already in progress, do nothing
            // 已在进行中，请不执行任何操作
            return 0f
        }
        // Fires only when the scaled distance strictly exceeds the threshold. The callback is
        // expected to flip refreshing through onRefresh, which then retargets the indicator.
        if (pullDistance > thresholdOffset) {
            onRefreshState.value.invoke()
        }
        // Always heads back to 0 first. A later animateIndicatorTo from onRefresh cancels this one
        // through the mutex.
        animateIndicatorTo(0f)
        val consumed = when {
            // We are flinging without having dragged the pull refresh (for example a fling inside
            // a list) - don't consume
            pullOffsetValue == 0f -> 0f
            // If the velocity is negative, the fling is upwards, and we don't want to prevent the
            // list from scrolling
            velocity < 0f -> 0f
            // We are showing the indicator, and the fling is downwards - consume everything
            else -> velocity
        }
        // Cleared only after `consumed` is computed, because that check reads the old offset.
        pullOffsetValue = 0f
        return consumed
    }

    /**
     * Call this function with the current refreshing state when the true value used on
     * rememberPullRefreshState changes.
     */
    fun onRefresh(refreshing: Boolean) {
        if (this.refreshingValue != refreshing) {
            this.refreshingValue = refreshing
            // Reset pull offset to 0f (that allows to drag again when we are refreshing)
            // 将拉取偏移量重置为 0f（允许重新拖动刷新）
            pullOffsetValue = 0f
            // Without a drag, the indicator is left where it is.
            if (hasDragged) {
                animateIndicatorTo(if (refreshing) refreshingOffsetPx else 0f)
            }
        }
    }

    fun onLoadMore(loadMore: Boolean) {
        if (this.updatingValue != loadMore) {
            this.updatingValue = loadMore
        }
    }

    // Updates the offset at which the indicator rests while refreshing
    fun onRefreshingOffset(refreshingOffset: Float) {
        // Guards against restarting the animation on every SideEffect pass with an unchanged
        // value.
        if (refreshingOffsetPx == refreshingOffset) return
        refreshingOffsetPx = refreshingOffset
        if (isRefreshing) animateIndicatorTo(refreshingOffset)
    }

    // The progress of the pull, to be used for drawing the indicator
    // 要用于绘制指示符的拉取的进度
    val progress: Float
        get() = pullDistance / thresholdOffset

    val isRefreshing: Boolean
        get() = refreshingValue
    val isUpdating: Boolean
        get() = updatingValue

    var canRefresh: Boolean
        get() = canRefreshValue
        set(value) {
            if (canRefreshValue != value) {
                canRefreshValue = value
            }
        }

    var canLoad: Boolean
        get() = canLoadMoreValue
        set(value) {
            if (canLoadMoreValue != value) {
                canLoadMoreValue = value
            }
        }

    // The offset from the top, with which the indicator should be drawn
    // 指示器应绘制的顶部偏移量
    val indicatorOffset: Float
        get() = indicatorOffsetValue


    // The height at which the indicator will 'trigger' a refresh if released.
    // 如果释放，指示器将“触发”刷新的高度。
    var thresholdOffset: Float
        get() = refreshingTriggerValue
        set(value) {
            refreshingTriggerValue = value
        }

    private var indicatorOffsetValue by mutableStateOf(0f)

    /**
     * MutatorMutex.mutate cancels any running animation, so the latest target wins. Starting from
     * the current value avoids a jump.
     */
    private fun animateIndicatorTo(offset: Float): Job =
        animationScope.launch {
            mutatorMutex.mutate {
                animate(initialValue = indicatorOffsetValue, targetValue = offset) { value, _ ->
                    indicatorOffsetValue = value
                }
            }
        }

    /**
     * Follows the finger up to the threshold, then eases out and is capped at twice the threshold.
     * With threshold 100 and pullDistance 150: overshoot 0.5, tension 0.5 - 0.0625 = 0.4375,
     * offset 143.75. From pullDistance 300 on it stays at 200.
     */
    private fun calculateIndicatorOffset(): Float {
        return if (pullDistance > thresholdOffset) {
            // 计算超过阈值的系数，限制在 [0, 2] 之间
            val overshoot = abs(progress) - 1.0f
            val linearTension = overshoot.coerceIn(0f, 2f)
            // Maps 0..2 to 0..1 with a falling slope, so extra pull moves the indicator less and
            // less.
            val tensionPercent = linearTension - linearTension.pow(2) / 4

            // 这是可以超出 thresholdOffset 的最大值
            val extraOffset = thresholdOffset * tensionPercent

            // 返回超出 thresholdOffset 的值
            thresholdOffset + extraOffset
        } else {
            // 如果在阈值以内，缩放到[0，thresholdOffset]
            pullDistance
        }
    }
}
