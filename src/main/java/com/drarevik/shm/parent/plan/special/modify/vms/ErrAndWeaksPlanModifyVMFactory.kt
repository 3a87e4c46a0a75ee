/*
 * Factory that passes the plan arguments to the view model constructor. ViewModelProvider calls
 * create only when no instance exists yet under the requested key.
 */
package com.drarevik.shm.parent.plan.special.modify.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tortetra.base.model.CategoryType

class ErrAndWeaksPlanModifyVMFactory(
    val categoryType: CategoryType,
    val kidId: String,
    val planId: String,
    val planSubType: Int,
    val detailJson: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts the view model class or any supertype of it. Every other class throws.
        if (modelClass.isAssignableFrom(ErrAndWeaksPlanModifyViewModel::class.java)) {
            return ErrAndWeaksPlanModifyViewModel(categoryType,kidId, planId, planSubType, detailJson) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
