/*
 * Wraps Compose's HorizontalPager so that content inside a page that asks to be brought into view
 * cannot scroll the pager itself. A remembered BringIntoViewSpec is supplied through
 * LocalBringIntoViewSpec around the pager, and every other argument is passed through unchanged.
 * Swiping stays off unless the caller sets userScrollEnabled.
 */
package com.drarevik.pratices.ui.practice.chinese.views

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun GuardedHorizontalPager(
    state: PagerState,
    modifier: Modifier = Modifier,
    userScrollEnabled: Boolean = false,
    beyondViewportPageCount: Int = 1,
    key: ((index: Int) -> Any)? = null,
    pageContent: @Composable PagerScope.(page: Int) -> Unit
) {
    // 滚动距离恒为 0，子项请求可见时不会带动 pager 滚动
    val disableBringIntoViewSpec = remember {
        // Kept in remember so the provided value is the same instance on every recomposition, and
        // readers of the local are not invalidated each time.
        object : BringIntoViewSpec {
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides disableBringIntoViewSpec) {
        HorizontalPager(
            state = state,
            modifier = modifier,
            userScrollEnabled = userScrollEnabled,
            beyondViewportPageCount = beyondViewportPageCount,
            key = key,
            pageContent = pageContent
        )
    }
}
