/*
 * Builds a PracticePrintViewModel from the given Resources for any requested class and casts it
 * unchecked to that type.
 */
package com.drarevik.pratices.ui.print

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PracticeVMFactory(private val resources: Resources) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PracticePrintViewModel(resources) as T
    }
}
