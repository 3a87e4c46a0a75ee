/*
 * Supplies ViewModelProvider with ErrNoteBookViewModel instances built from the category and kidId
 * captured at construction.
 */
package com.drarevik.pratices.ui.tools.errbook

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tortetra.base.model.CategoryType

class ErrNoteBookViewModelFactory(
    private val category: CategoryType,
    private val kidId: String
) : ViewModelProvider.Factory {
    // 错题本页面ViewModel工厂：创建带kidId与分类的ViewModel实例
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ErrNoteBookViewModel or any supertype of it; a request for any unrelated class
        // ends in IllegalArgumentException.
        if (modelClass.isAssignableFrom(ErrNoteBookViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ErrNoteBookViewModel(categoryType = category, kidId = kidId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
