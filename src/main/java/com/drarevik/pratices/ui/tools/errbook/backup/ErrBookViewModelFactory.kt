/*
 * Builds ErrBookViewModel instances for a ViewModelProvider, handing each the CategoryType given
 * to this factory; a request for any other ViewModel class throws IllegalArgumentException.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class ErrBookViewModelFactory(val category: CategoryType) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ErrBookViewModel::class.java)) {
            return ErrBookViewModel(category) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
