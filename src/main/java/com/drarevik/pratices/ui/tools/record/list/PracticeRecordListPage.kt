/*
 * Shows the record list through PracticeRecordListView, driven by a list ViewModel's controller.
 */
package com.drarevik.pratices.ui.tools.record.list

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.zalretia.record.PracticeRecordListView

@Composable
fun PracticeRecordListPage(
    kidId: String = "",
    date: String? = null,
    title: String? = null,
    subjects: List<Int> = emptyList(),
    planId: String? = null
) {
    // The key joins all five arguments, so other filters get their own ViewModel; null and empty
    // date, title or planId give the same key, as do subjects [1] and the empty list with kidId
    // "1" trailing shifts.
    val viewModel: PracticeRecordListViewModel = viewModel(
        factory = PracticeRecordListViewModelFactory(
            kidId = kidId,
            date = date,
            title = title,
            subjects = subjects,
            planId = planId
        ),
        key = "practice_record_list_page_${kidId}_${date ?: ""}_${title ?: ""}_${subjects.joinToString("_")}_${planId ?: ""}"
    )

    PracticeRecordListView(
        controller = viewModel.controller
    )
}
