/*
 * Shows a pull-to-refresh wrapper around scrolling content, plus footer rows for load-more.
 * PullRefreshLayout watches the scroll state passed in and calls state.onUpdate when the end of
 * the list comes near. It shows the refresh gesture and indicator only when state.canRefresh is
 * set. LoadMoreView reads the same state's isUpdating and isRefreshing flags to choose its footer.
 * The state object therefore links the loading trigger, the indicator and the footer.
 */
package com.tortetra.ui.widget

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.util.Logger
import com.tortetra.ui.pullrefresh.MolaPullRefreshIndicator
import com.tortetra.ui.pullrefresh.MolaPullRefreshState
import com.tortetra.ui.pullrefresh.molaPullRefresh
import com.tortetra.ui.theme.appTheme

const val RefreshDelayMillis = 1500

/**
 * Shows a 40dp loading row while an update is running. Otherwise it shows the end-of-list item,
 * but only when no refresh is running. While refreshing and not updating, it draws nothing.
 */
@Composable
fun LoadMoreView(state : MolaPullRefreshState) {
  if (state.isUpdating) {
    Box(modifier = Modifier
      .fillMaxWidth()
      .height(40.dp), contentAlignment = Alignment.Center) {
      Text(
        "加载中", color = appTheme.hintTextColor, fontSize = 14.sp, textAlign = TextAlign.Center
      )
    }
  } else if (!state.isRefreshing) {
    NoMoreItem()
  }
}


@Composable
fun NoMoreItem() {
  Text(
    "没有更多",
    modifier = Modifier
      .padding(top = 20.dp, bottom = 10.dp)
      .fillMaxWidth(),
    color = appTheme.hintTextColor,
    fontSize = 14.sp,
    textAlign = TextAlign.Center
  )
}

/**
 * Moves the layer down by indicatorOffset so the content follows the pull. It is called from
 * inside a graphicsLayer block, so the offset is read during the layer phase rather than during
 * composition.
 */
fun applyGraphicsLayer(state : MolaPullRefreshState, graphicsLayerScope : GraphicsLayerScope) {
  graphicsLayerScope.translationY = state.indicatorOffset

}
/**
 * The load-more listener runs whether or not canRefresh is set. Only the refresh UI depends on
 * that flag.
 */
@Composable
fun PullRefreshLayout(state : MolaPullRefreshState, scrollableState : ScrollableState, modifier : Modifier = Modifier,
  useGraphicsLayer : Boolean = true, contentPadding : PaddingValues = PaddingValues(0.dp),
  canVibrate : Boolean = false, showLoadingIndicator : Boolean = false, content : @Composable () -> Unit) {
  // Keyed on scrollableState, so the collector restarts when a different state object is passed
  // in. Scroll states other than the three lazy types get no load-more listener.
  LaunchedEffect(scrollableState) {
    Logger.debug("Debug", "swipeRefreshContent 添加滚动监听")
    if (scrollableState is LazyStaggeredGridState) {
      // Fires when the count left after totalItemsCount minus firstVisibleItemIndex minus the visible items drops below 5, e.g. 40 - 30
      // - 6 = 4 triggers; the first check skips the case where the first visible index and offset are both 0.
      snapshotFlow { scrollableState.firstVisibleItemScrollOffset }.collect {
        if ((scrollableState.firstVisibleItemIndex != 0 || scrollableState.firstVisibleItemScrollOffset != 0) && scrollableState.layoutInfo
            .totalItemsCount - scrollableState.firstVisibleItemIndex - scrollableState.layoutInfo.visibleItemsInfo
            .size < 5 && !state.isRefreshing && state.canLoad && !state.isUpdating) {
          Logger.debug("Debug", "swipeRefreshContent 触发上拉加载")
          state.onUpdate()
        }
      }
    } else if (scrollableState is LazyListState) {
      // Uses the same rule as the staggered grid. For example, with 20 items, the first visible at
      // index 14 and 4 visible, 20 - 14 - 4 = 2 is below 5, so it triggers. The !state.isUpdating
      // check stops repeat calls while a load is in flight and the offset keeps changing.
      snapshotFlow { scrollableState.firstVisibleItemScrollOffset }.collect {
        if ((scrollableState.firstVisibleItemIndex != 0 || scrollableState.firstVisibleItemScrollOffset != 0) && !state.isRefreshing && scrollableState.layoutInfo
            .totalItemsCount - scrollableState.firstVisibleItemIndex - scrollableState.layoutInfo.visibleItemsInfo
            .size < 5 && state.canLoad && !state.isUpdating) {
          Logger.debug("Debug", "swipeRefreshContent 触发上拉加载")
          state.onUpdate()
        }
      }
    } else if (scrollableState is LazyGridState) {
      snapshotFlow { scrollableState.firstVisibleItemScrollOffset }.collect {
        if ((scrollableState.firstVisibleItemIndex != 0 || scrollableState.firstVisibleItemScrollOffset != 0) && !state.isRefreshing && scrollableState.layoutInfo
            .totalItemsCount - scrollableState.firstVisibleItemIndex - scrollableState.layoutInfo.visibleItemsInfo
            .size < 5 && state.canLoad && !state.isUpdating) {
          Logger.debug("Debug", "swipeRefreshContent 触发上拉加载")
          state.onUpdate()
        }
      }
    }
  }
  // With refresh disabled, there is no pull modifier, no indicator and no offset on the content.
  if (state.canRefresh) {
    Box(
      modifier = modifier
        .fillMaxSize()
        .molaPullRefresh(state), contentAlignment = Alignment.TopCenter
    ) {
      // When useGraphicsLayer is false, the content stays still and only the indicator moves.
      val innerContentModifier = if (useGraphicsLayer) Modifier.graphicsLayer{
        applyGraphicsLayer(state, this)
      } else Modifier
      Box(modifier = Modifier
        .fillMaxSize()
        .then(innerContentModifier), contentAlignment = Alignment.TopStart) {
        content()
      }
      // Declared after the content Box, so it is drawn on top of it. contentPadding is applied
      // only to the indicator, not to the content.
      MolaPullRefreshIndicator(
        state, modifier = Modifier
          .align(Alignment.TopCenter)
          .padding(contentPadding), canVibrate, showLoadingIndicator
      )
    }
  } else {
    content.invoke()
  }
}
