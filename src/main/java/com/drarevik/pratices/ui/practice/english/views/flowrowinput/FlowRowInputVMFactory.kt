/*
 * Creates FlowRowInputViewModel with the given Resources whenever a ViewModelProvider asks for it.
 */
package com.drarevik.pratices.ui.practice.english.views.flowrowinput

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class FlowRowInputVMFactory( val resources: Resources) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for FlowRowInputViewModel or any supertype, such as ViewModel, and every
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(FlowRowInputViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FlowRowInputViewModel(resources) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
