/*
 * Builds ReviewPlanDetailViewModel for ViewModelProvider, passing along the kid id, plan id and
 * update flag given to the factory, where isUpdate defaults to false.
 */
package com.drarevik.shm.parent.plan.special

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ReviewPlanDetailVMFactory(
    private val kidId: String,
    private val planId: String,
    private val isUpdate: Boolean = false
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ReviewPlanDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ReviewPlanDetailViewModel(kidId, planId, isUpdate) as T
        }
        // Every other requested class ends up here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
