package com.tortetra.ui.pullrefresh

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * 嵌套滚动连接用于停靠事件并将其传送到下拉刷新状态
 */
internal class PullRefreshNestedScrollConnection(
    private val onPull: (pullDelta: Float) -> Float, // Returns the consumed y
    private val onRelease: suspend (velocity: Float) -> Float, // Returns the consumed velocity
    private val enabled: Boolean,
) : NestedScrollConnection {

    /**
     * Only downward delta left over after the child scrolled, meaning the list is at its top,
     * grows the pull. Returning onPull's result keeps any unused part for outer parents.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset =
        if (!enabled) {
            Offset.Zero
        } else {
            when (source) {
                // Only direct drags move the indicator. Fling momentum never pulls it.
                NestedScrollSource.UserInput -> Offset(
                    0f,
                    when {
                        // We've scrolled down - use it for pull to refresh
                        available.y > 0 -> onPull(available.y)
                        else -> 0f
                    }
                )
                // Don't consume any resting fling scrolls - we are using the available
                // offset to pre-load the refresh indicator when the list is at the top
                // 不要消耗任何静止的抛光卷轴 - 我们使用的是可用的
                // 偏移量，用于在列表位于顶部时预加载刷新指示符
                NestedScrollSource.Fling -> Offset.Zero
                else -> Offset.Zero
            }
        }

    /**
     * Delegates to the interface default, which consumes nothing.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return super.onPostFling(consumed, available)
    }

    /**
     * 在[onPreScroll]中处理每个事件。
     *
     * @param available 事件 delta 用户正在尝试滚动。
     * @param source 当前事件 delta 的“来源”。
     * @return 由父项提供的事件 delta 已使用。
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Upward drags first shrink an open indicator before the list scrolls. At zero pull onPull
        // consumes nothing, so the list gets the full delta.
        return if (!enabled) {
            Offset.Zero
        } else {
            when (source) {
                NestedScrollSource.UserInput -> Offset(
                    0f,
                    when {
                        // We've scrolled up - let the pull refresh state consume it first
                        available.y < 0 -> onPull(available.y)
                        else -> 0f
                    }
                )
                // We are flinging whilst the indicator is animating after a refresh -
                // don't consume this as we want to expose this scroll event to the scrolling list
                // after refresh.
                NestedScrollSource.Fling -> Offset.Zero
                else -> Offset.Zero
            }
        }
    }

    // Consume all the remaining fling velocity - either we just triggered a refresh, or
    // the content didn't scroll and we are now dragging the indicator.
    // 使用所有剩余的飞纬速度 - 我们刚刚触发了刷新，或者
    // 内容未滚动，我们现在正在拖动指示器。
    override suspend fun onPreFling(available: Velocity): Velocity =
        Velocity(0f, onRelease(available.y))
}
