/*
 * Builds a UnitPracticeViewModel for the given category type; any unrelated requested class throws
 * IllegalArgumentException.
 */
package com.drarevik.pratices.ui.specail.unit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class UnitPracticeVMFactory(
    private val categoryType: CategoryType,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for supertypes such as ViewModel.
        if (modelClass.isAssignableFrom(UnitPracticeViewModel::class.java)) {
            return UnitPracticeViewModel(categoryType) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
