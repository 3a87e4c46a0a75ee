/*
 * Animates the given pager to its first page, index 0, suspending until done.
 */
package com.drarevik.pratices.ui.todayerr

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToFirstPage(pageState : PagerState){
    pageState.animateScrollToPage(0)
}
