/*
 * Supplies ViewModelProvider with a detail ViewModel built from the kid, subject, session and
 * optional title held by this factory.
 */
package com.drarevik.pratices.ui.tools.record.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 记录详情 ViewModel 工厂
 *
 * 设计约束：
 * - kidId / sessionId 都必须非空
 * - title 可空
 */
class PracticeRecordDetailViewModelFactory(
    private val kidId: String,
    private val subject: Int,
    private val sessionId: String,
    private val title: String?,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes a request for a supertype of the detail ViewModel, so the
        // unchecked cast holds.
        if (modelClass.isAssignableFrom(PracticeRecordDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PracticeRecordDetailViewModel(
                kidId = kidId,
                subject = subject,
                sessionId = sessionId,
                title = title,
            ) as T
        }
        // Any other requested class fails here instead of yielding null.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
