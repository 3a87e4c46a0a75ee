/*
 * Lets a ViewModelProvider build EnglishQuestionTypeSettingVM with groupsToShow, since that VM
 * needs a constructor argument.
 */
package com.drarevik.shm.parent.plan.daily.vms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EnglishQuestionTypeSettingVMFactory(private val groupsToShow: List<String>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass.isAssignableFrom(EnglishQuestionTypeSettingVM::class.java)) {
            EnglishQuestionTypeSettingVM(groupsToShow) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
}
