/*
 * Turns a stream of measured item heights and scroll position into a mask alpha clamped to 0..1,
 * caching heights in observedItemHeights across emissions.
 */
package com.tortetra.zalretia.highrateerrandweak

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HighRateObservedHeightFlow(
    private val source: kotlinx.coroutines.flow.Flow<
        Pair<List<Pair<Int, Int>>, Pair<Int, Int>>
    >,
    private val maskMaxOffsetPx: Float,
    private val observedItemHeights: SnapshotStateMap<Int, Int>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Heights are stored before summing, so rows measured in this same emission already count
        // toward the total.
        source.collect { (observedHeights, mostVisibleInfo) ->
            observedHeights.forEach { (index, height) ->
                observedItemHeights[index] = height
            }
            val (firstVisibleIndex, firstVisibleOffset) = mostVisibleInfo
            // Rows never measured count as 0; for example, heights 100 and 120 above index 2 with
            // offset 30 and maskMaxOffsetPx 500 give 250 / 500 = 0.5.
            val fixedHeight = (0 until firstVisibleIndex).sumOf { index ->
                observedItemHeights[index] ?: 0
            }
            collector.emit(
                ((fixedHeight + firstVisibleOffset) / maskMaxOffsetPx)
                    .coerceIn(0f, 1f)
            )
        }
    }
}
