/*
 * Builds a KetReviewPlanDetailViewModel from planId and kidId for a ViewModelProvider, and rejects
 * any other class with IllegalArgumentException.
 */
package com.drarevik.shm.parent.plan.ket.review.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class KetReviewPlanDetailVMFactory(
    private val planId: String,
    private val kidId: String = ""
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a supertype, so a request for ViewModel itself gets a
        // detail view model.
        if (modelClass.isAssignableFrom(KetReviewPlanDetailViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return KetReviewPlanDetailViewModel(planId = planId, kidId = kidId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
