/*
 * Supplies ViewModelProvider with an EditProgressVM built from the resources, kidId and grade
 * given to this factory.
 */
package com.tortetra.biz.user.ui.eidtprogress.vm

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class EditProgressVMFactory(val resources: Resources, val kidId: String, val grade: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Exact class match only: subclasses or any other class throw IllegalArgumentException.
        return if (modelClass == EditProgressVM::class.java) EditProgressVM(resources, kidId, grade) as T
        else throw IllegalArgumentException("Unknown ViewModel class")
    }
}
