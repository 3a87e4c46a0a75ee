/*
 * Builds a WeakPointPracticeViewModel from the stored category type and optional kid id, whatever
 * model class is requested.
 */
package com.drarevik.pratices.ui.specail.weak

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

/**
 * 弱点专项练习ViewModel工厂
 */
class WeakPointPracticeViewModelFactory(
    val categoryType: CategoryType,
    val kidId: String? = null
) : ViewModelProvider.Factory {
    /**
     * The modelClass argument is never consulted, so every request yields this same view model
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return WeakPointPracticeViewModel(categoryType, kidId) as T
    }
}
