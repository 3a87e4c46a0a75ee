/*
 * Supplies a PlanCreateChooseViewModel bound to the given kidId to ViewModelProvider, and throws
 * IllegalArgumentException for any other requested class.
 */
package com.drarevik.shm.parent.plan.create.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PlanCreateChooseVMFactory(private val kidId: String) :
    ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T = when{
        modelClass.isAssignableFrom(PlanCreateChooseViewModel::class.java)->PlanCreateChooseViewModel(kidId) as T
        else->throw IllegalArgumentException("Unknown ViewModel class")
    }
}
