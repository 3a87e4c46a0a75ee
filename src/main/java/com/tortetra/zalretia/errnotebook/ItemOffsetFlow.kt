/*
 * Converts scroll snapshots into a mask alpha, caching the heights of visible items so that rows
 * scrolled past can be summed.
 */
package com.tortetra.zalretia.errnotebook

import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Records the heights of visible items and maps the scrolled distance to a mask alpha in [0, 1].
internal fun Flow<ScrollPosition>.collectItemOffset(
    maskMaxOffsetPx: Float,
    observedItemHeights: SnapshotStateMap<Int, Int>,
): Flow<Float> {
    return map { (visibleItemHeights, position) ->
        for ((index, height) in visibleItemHeights) {
            // The shared map keeps each row's last seen height after the row scrolls out of view.
            observedItemHeights[index] = height
        }
        val (firstVisibleItemIndex, firstVisibleItemScrollOffset) = position
        // Rows never measured count as zero: heights 100 and 80 plus an offset of 30 give 210,
        // which is alpha 0.5 at 420 px.
        val currentOffset = (0 until firstVisibleItemIndex)
            .sumOf { index ->
                observedItemHeights[index] ?: 0
            } + firstVisibleItemScrollOffset
        (currentOffset / maskMaxOffsetPx).coerceIn(0f, 1f)
    }
}
