/*
 * Lets a ViewModelProvider build KetLearnPlanDetailViewModel with the plan and kid ids, which the
 * default no-argument creation cannot supply.
 */
package com.drarevik.shm.parent.plan.ket.learn.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class KetLearnPlanDetailVMFactory(
    private val planId: String,
    private val kidId: String = ""
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype, such as ViewModel itself.
        return if (modelClass.isAssignableFrom(KetLearnPlanDetailViewModel::class.java)) {
            KetLearnPlanDetailViewModel(planId, kidId) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
