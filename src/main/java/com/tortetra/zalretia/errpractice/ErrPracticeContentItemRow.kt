/*
 * Renders one math question row in a lazy list, taking the item at the given index and passing the
 * controller's mistake style and computed first and last flags to HighRateMathItemRow.
 */
package com.tortetra.zalretia.errpractice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.tortetra.zalretia.highrateerrandweak.HighRateMathItemRow
import com.tortetra.zalretia.highrateerrandweak.HighRateMathQuestionRowDisplayItem
import com.tortetra.zalretia.highrateerrandweak.HighRateMathSubSectionDisplayItem

private class ErrPracticeContentItemRow(
    private val items: List<Any>,
    private val controller: ShareUiErrPracticeController,
    private val sectionIndex: Int,
    private val sections: List<Any>,
    private val section: HighRateMathSubSectionDisplayItem
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a HighRateMathQuestionRowDisplayItem,
        // so items must hold only question rows.
        val item = items[index] as HighRateMathQuestionRowDisplayItem
        // isLast holds only in the last section at section.rows.lastIndex; isFirst holds only at
        // index 0 of section 0 when its title is blank, so a titled first section gives its first
        // row isFirst false.
        HighRateMathItemRow(
            style = controller.mistakeStyle,
            item = item,
            isLast = sectionIndex == sections.lastIndex && index == section.rows.lastIndex,
            isFirst = sectionIndex == 0 && index == 0 &&
                section.title.isBlank(),
            showBadge = true,
            showDivider = true
        )
    }
}
