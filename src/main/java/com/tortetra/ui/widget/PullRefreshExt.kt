package com.tortetra.ui.widget

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import com.tortetra.ui.pullrefresh.MolaPullRefreshState

// Moves the content along with the pull indicator's offset
fun Modifier.swipeRefreshContent(
    state: MolaPullRefreshState
): Modifier = composed {
    this.then(
        Modifier
            .graphicsLayer {
                // The offset is read inside the layer block, so pulling redraws the layer without
                // recomposing or relayout.
                translationY = state.indicatorOffset
            }
    )
}
