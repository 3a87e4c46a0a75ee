/*
 * Builds ErrNoteBookViewModelBak with the given category when ViewModelProvider asks for that
 * class; any other requested class throws IllegalArgumentException.
 */
package com.drarevik.pratices.ui.tools.errbook.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

class ErrNoteBookViewModelFactoryBak(val category: CategoryType) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        modelClass.isAssignableFrom(ErrNoteBookViewModelBak::class.java) ->
            ErrNoteBookViewModelBak(category) as T
        else -> throw IllegalArgumentException("Unknown ViewModel class")
    }
}
