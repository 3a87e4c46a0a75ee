/*
 * Draws one focus-group entry of a lazy list as a group card, casting the item at the index and
 * flagging whether it is the first or last group.
 */
package com.tortetra.zalretia.plandetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ErrOrWeaksPlanDetailFocusItem(
    private val items: List<*>,
    private val controller: ShareUiErrOrWeaksPlanDetailController,
    private val focusGroups: List<ShareUiErrOrWeaksPlanDetailFocusGroup?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The last flag checks focusGroups, so items and focusGroups must be the same length.
        ErrOrWeaksPlanDetailFocusGroupCard(
            controller,
            (items[index] as ShareUiErrOrWeaksPlanDetailFocusGroup),
            (index == 0),
            (index == focusGroups.lastIndex),
        )
    }
}
