/*
 * Builds a MathPracticeViewModel from the given questions and params for a ViewModelProvider; a
 * request for any unrelated class throws IllegalArgumentException.
 */
package com.drarevik.pratices.ui.practice.math

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean

class MathPracticeViewModelFactory(
    val questions: List<QuestionBean>,
    val params: PracticeParams,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of MathPracticeViewModel, such
        // as ViewModel itself.
        if (modelClass.isAssignableFrom(MathPracticeViewModel::class.java)) {
            return MathPracticeViewModel(questions, params) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
