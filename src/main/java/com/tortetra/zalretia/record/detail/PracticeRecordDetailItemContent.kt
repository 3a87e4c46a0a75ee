/*
 * Renders one lazy-list row, picked by index from items, using data held by the shared controller.
 */
package com.tortetra.zalretia.record.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PracticeRecordDetailItemContent(
    private val items: List<PracticeRecordDetailRow>,
    private val controller: ShareUiPracticeRecordDetailController,
) {
    // Renders the summary card (only when a summary is present) or a section row.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws for an index outside the list, so callers must pass indexes from
        // this same items list.
        when (val item = items[index]) {
            // When controller.summary is null, the summary row's slot draws no content but still
            // takes a place in the list.
            PracticeRecordDetailRow.Summary -> controller.summary?.let { summary ->
                PracticeRecordDetailSummaryCard(
                    controller,
                    summary,
                )
            }

            is PracticeRecordDetailRow.Section -> PracticeRecordDetailSection(
                controller,
                item.section,
            )
        }
    }
}
