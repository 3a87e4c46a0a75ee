/*
 * Builds ParentHomeViewModel with the given Resources when the requested class is assignable from
 * it, and throws IllegalArgumentException for any other class.
 */
package com.drarevik.shm.parent.ui.home

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ParentHomeViewModelFactory(
    private val resource: Resources,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ParentHomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ParentHomeViewModel(resource) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
