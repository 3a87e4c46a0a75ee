/*
 * Supplies ViewModelProvider with DailyPlanViewViewModel instances built from the category type
 * and edit-only flag fixed at construction.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class DailyPlanViewVMFactory(
    private val categoryType: CategoryType,
    private val onlyEdit: Boolean
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requests for DailyPlanViewViewModel or a supertype pass this check; any other class
        // throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(DailyPlanViewViewModel::class.java)) {
            return DailyPlanViewViewModel(categoryType,onlyEdit) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
