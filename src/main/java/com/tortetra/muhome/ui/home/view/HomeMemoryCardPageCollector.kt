/*
 * Turns a stream of (page, offset) pairs into selection callbacks: once the offset is within 0.01
 * of a page, it maps that page into items and reports the card key.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tortetra.muhome.ui.home.model.HomeCardItemBean
import com.tortetra.muhome.ui.home.model.buildCardKey
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

internal class HomeMemoryCardPageCollector<T>(
    private val items: SnapshotStateList<HomeCardItemBean>,
    private val wrap: Boolean,
    private val onPageSelected: (String, Int) -> Unit,
) : FlowCollector<Pair<Int, Float>> {
    override suspend fun emit(value: Pair<Int, Float>) {
        val (page, offset) = value
        // 偏移量接近 0 时才视为页面已停稳
        if (abs(offset) > 0.01f) return
        val size = items.size
        if (size == 0) return

        val resolvedPage = if (wrap) {
            val virtual =
                ((page % size) + size) % size
            virtual
        } else {
            page
        }
        // Without wrap, a page outside the list is skipped with no callback.
        val item = items.getOrNull(resolvedPage) ?: return
        val key = item.buildCardKey()

        onPageSelected(key, resolvedPage)
    }
}
