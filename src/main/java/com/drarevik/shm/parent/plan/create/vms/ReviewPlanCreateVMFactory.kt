/*
 * Builds a ReviewPlanCreateViewModel from the category type and kid id held by the factory, since
 * that view model takes constructor arguments.
 */
package com.drarevik.shm.parent.plan.create.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

@Suppress("UNCHECKED_CAST")
class ReviewPlanCreateVMFactory(
    val categoryType: CategoryType,
    val kidId: String,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ReviewPlanCreateViewModel::class.java)) {
            return ReviewPlanCreateViewModel(categoryType, kidId) as T
        }
        // Any other requested class ends here with an exception rather than returning a mismatched
        // instance.
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
