/*
 * Creates a view model keyed by the page arguments and hands its controller to a shared detail
 * view for display.
 */
package com.drarevik.pratices.ui.tools.record.detail

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.zalretia.record.detail.PracticeRecordDetailView

@Composable
fun PracticeRecordDetailPage(
    kidId: String? = "",
    subject: Int,
    sessionId: String,
    title: String? = null,
) {
    // A null kidId reaches the factory as an empty string.
    val factory = PracticeRecordDetailViewModelFactory(
        kidId = kidId.orEmpty(),
        subject = subject,
        sessionId = sessionId,
        title = title,
    )
    // One view model per distinct set of arguments
    val key = "practice_record_detail_page_${kidId}_${subject}_${sessionId}_${title ?: ""}"
    // The factory runs only when no view model yet exists under this key; later recompositions
    // reuse the stored instance.
    val viewModel: PracticeRecordDetailViewModel = viewModel(key = key, factory = factory)

    PracticeRecordDetailView(
        controller = viewModel.getController(),
    )
}
