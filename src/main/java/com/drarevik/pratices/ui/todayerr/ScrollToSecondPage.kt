/*
 * Animates the given pager to its second page, index 1, suspending until done.
 */
package com.drarevik.pratices.ui.todayerr

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToSecondPage(pageState : PagerState){
    pageState.animateScrollToPage(1)
}
