/*
 * Saves a word through the view model when invoked, using the item's unit id and the text held in
 * state.
 */
package com.drarevik.shm.parent.plan.daily

import androidx.compose.runtime.MutableState

import com.drarevik.shm.parent.plan.daily.vms.ChineseDailyWordsManageViewModel
import com.drarevik.shm.parent.plan.daily.vms.DiyWordListItem

class ListWordsSubmitAction(
    private val model: ChineseDailyWordsManageViewModel,
    private val item: DiyWordListItem,
    private val state: MutableState<String>
) : () -> Unit {
    /**
     * state.value is read when submit runs, not when the action is built, so the latest processed
     * text is saved.
     */
    private fun submit() =
        model.saveDiyWord(item.wordsInfo?.unitId ?: "", state.value)
    override fun invoke() = submit()
}
