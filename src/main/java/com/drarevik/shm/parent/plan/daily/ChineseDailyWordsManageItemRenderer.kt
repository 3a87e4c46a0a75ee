/*
 * Renders one row of the daily words list by choosing a composable from the row's type; holding
 * the list and view model lets a lazy list render any row from its index alone.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.drarevik.shm.parent.plan.daily.vms.DiyWordItemType
import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem

class ChineseDailyWordsManageItemRenderer(
    private val list: List<DiyWordListItem>,
    private val model: ChineseDailyWordsManageViewModel
) {
    @Composable
    fun LazyItemScope.renderItem(i: Int) {
        // The index must be within the list's bounds, or the lookup throws.
        val item = list[i]
        when (item.type) {
            DiyWordItemType.CHAPTER -> ListChapterItem(item)
            DiyWordItemType.LESSON -> ListLessonItem(item, model)
            DiyWordItemType.WORDS -> ListWordsItem(item, model)
        }
    }
}
