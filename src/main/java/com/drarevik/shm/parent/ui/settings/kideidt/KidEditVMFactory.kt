/*
 * Supplies KidEditViewModel with its constructor arguments, the kid id and the grade-edit flag,
 * which the default factory cannot pass. A request for any class that KidEditViewModel cannot be
 * assigned to throws IllegalArgumentException.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class KidEditVMFactory(
    val kidId:String,
    private val showGradeEdit: Boolean = false,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(KidEditViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return KidEditViewModel(kidId, showGradeEdit) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
