/*
 * Supplies ViewModelProvider with ChineseDailyWordsManageViewModel instances that carry the
 * showGradeEdit flag; any other requested class is rejected with an exception.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChineseDailyWordsManageVMFactory(
    val showGradeEdit: Boolean = false
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes of the view model, so the unchecked cast to T
        // holds.
        if (modelClass.isAssignableFrom(ChineseDailyWordsManageViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ChineseDailyWordsManageViewModel(showGradeEdit) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
