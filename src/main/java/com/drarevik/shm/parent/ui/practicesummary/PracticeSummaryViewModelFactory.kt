/*
 * Builds a PracticeSummaryViewModel for a ViewModelProvider and passes it the category type and
 * optional extra data held by this factory. A request for any other ViewModel class throws
 * IllegalArgumentException.
 */
package com.drarevik.shm.parent.ui.practicesummary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class PracticeSummaryViewModelFactory(
    private val categoryType: CategoryType,
    private val extraData:String? = null
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(PracticeSummaryViewModel::class.java)) {
            PracticeSummaryViewModel(categoryType,extraData) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
