/*
 * Creates the error-practice ViewModel with the page's arguments. For English it passes a lesson
 * id of 0, whatever the caller supplied.
 */
package com.drarevik.pratices.ui.tools.errpractice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.CategoryType

internal class ErrPracticeViewModelFactory(
    private val category: CategoryType,
    private val kidId: String,
    private val date: String,
    private val textbookId: String,
    private val unitId: Int,
    private val lessonId: Int
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(ErrPracticeViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // Because English always gets lessonId 0, English practice never carries the caller's
        // lesson filter.
        return ErrPracticeViewModel(
            category = category,
            kidId = kidId,
            date = date,
            textbookId = textbookId,
            unitId = unitId,
            lessonId = if (category == CategoryType.ENGLISH) 0 else lessonId
        ) as T
    }
}
