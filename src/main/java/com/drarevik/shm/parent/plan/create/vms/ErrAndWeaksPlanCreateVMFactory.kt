package com.drarevik.shm.parent.plan.create.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType
import com.tortetra.zalretia.plancreate.ShareUiPlanCreatePlanType

/**
 * Builds the mistakes/weak points plan create view model; a null kid id falls back to the current
 * kid inside the view model.
 */
internal class ErrAndWeaksPlanCreateVMFactory(
    private val categoryType: CategoryType,
    private val kidId: String?,
    private val planType: ShareUiPlanCreatePlanType,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ErrAndWeaksPlanCreateViewModel::class.java)) {
            return ErrAndWeaksPlanCreateViewModel(categoryType, kidId.orEmpty(), planType) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
