/*
 * Builds the home tab from a snapshot of the view model's listItems: each row is keyed, typed and
 * drawn through HomePageItemContent and HomePageItemInvoker, and the banner's visibility follows a
 * scroll flag derived from the list state. The start effect triggers fetchHomeData and hands its
 * cleanup to HomePageStopOrDisposeEffect.
 */
@file:JvmName("HomePageView")

package com.tortetra.muhome.ui.home.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleStartEffect
import com.tortetra.muhome.ui.home.vm.HomeViewModel

/**
 * The home tab: the feed rows of [homeModel], reloaded quietly each time the page starts, with
 * the status bar banner shown once the list is scrolled.
 */
@Composable
fun HomePage(homeModel: HomeViewModel) {
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when the Boolean flips, not on every change of
    // the scroll offset.
    val scrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 } }
    LifecycleStartEffect(homeModel) {
        // Passes true only while listItems is empty, as on the first start.
        homeModel.fetchHomeData(homeModel.listItems.isEmpty())
        HomePageStopOrDisposeEffect(this)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        val items = homeModel.listItems.toList()
        val content = HomePageItemContent(items, homeModel)
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Plan rows are keyed by planId, other rows by their index in the snapshot.
            items(
                count = items.size,
                key = { items[it].planItemData?.planId ?: it },
                contentType = HomePageItemInvoker({ _, item -> (item as? com.tortetra.muhome.ui.home.model.HomeListItem)?.type }, items)
            ) { index -> content.renderItem(this, index) }
        }
        AnimatedVisibility(visible = scrolled, content = HomePageKt.bannerLambda)
    }
}
