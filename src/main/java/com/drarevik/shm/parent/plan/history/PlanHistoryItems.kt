/*
 * Two lazy-list item bodies for the plan history screen: a centered caption and an empty-state
 * view. Both extend LazyItemScope, so they can only be called from a lazy list's item content.
 */
package com.drarevik.shm.parent.plan.history

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.secondaryTextColor
import com.tortetra.ui.theme.customTextStyle

import Res.R

@Composable
fun LazyItemScope.PlanHistoryItemLabel() {
    Text(
        text = getString2(R.string.F2),
        style = customTextStyle(
            color = secondaryTextColor(),
            fontSize = 14.sp,
            lineHeight = 20.sp
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp,bottom = 12.dp),
        textAlign = TextAlign.Center
    )
}

@Composable
fun LazyItemScope.PlanHistoryItemContent() {
    // fillParentMaxSize sizes the empty view to the whole lazy list viewport, not to the item's
    // own content.
    PlanHistoryEmptyView(Modifier.fillParentMaxSize())
}
