/*
 * Builds a PracticeRecordListViewModel from the record-list arguments held by the factory, for use
 * with ViewModelProvider.
 */
package com.drarevik.pratices.ui.tools.record.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PracticeRecordListViewModelFactory(
    private val kidId: String,
    private val date: String?,
    private val title: String?,
    private val subjects: List<Int>,
    private val planId: String?,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for any supertype, such as ViewModel itself; any
        // unrelated class reaches the throw below.
        if (modelClass.isAssignableFrom(PracticeRecordListViewModel::class.java)) {
            // The unchecked cast holds because the check proved T is a supertype of this class.
            return PracticeRecordListViewModel(kidId, date, title, subjects, planId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
