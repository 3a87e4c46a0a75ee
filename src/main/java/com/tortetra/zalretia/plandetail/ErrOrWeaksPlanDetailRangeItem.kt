/*
 * Draws one full-range group entry of a lazy list, casting the item at the index and passing
 * whether it is the first or last range group.
 */
package com.tortetra.zalretia.plandetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ErrOrWeaksPlanDetailRangeItem(
    private val items: List<*>,
    private val controller: ShareUiErrOrWeaksPlanDetailController,
    private val fullRangeGroups: List<ShareUiErrOrWeaksPlanDetailGroupRange?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The last flag uses fullRangeGroups.lastIndex; with three groups, only index 2 is last.
        ErrOrWeaksPlanDetailFullRangeGroupItem(
            controller,
            (items[index] as ShareUiErrOrWeaksPlanDetailGroupRange),
            (index == 0),
            (index == fullRangeGroups.lastIndex),
        )
    }
}
