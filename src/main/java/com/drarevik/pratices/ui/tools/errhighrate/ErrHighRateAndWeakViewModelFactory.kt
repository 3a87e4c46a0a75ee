/*
 * Builds the high-rate-error and weak-point ViewModel with a fixed category, kid id and textbook
 * id, so the ViewModel store can create it without a no-argument constructor.
 */
package com.drarevik.pratices.ui.tools.errhighrate

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

internal class ErrHighRateAndWeakViewModelFactory(
    private val category: CategoryType,
    private val kidId: String,
    private val textbookId: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that is not the ViewModel or one of its supertypes is rejected
        // before the unchecked cast.
        if (!modelClass.isAssignableFrom(ErrHighRateAndWeakViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return ErrHighRateAndWeakViewModel(category, kidId, textbookId) as T
    }
}
