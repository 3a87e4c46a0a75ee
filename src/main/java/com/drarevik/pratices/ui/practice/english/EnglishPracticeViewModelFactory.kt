/*
 * Builds an EnglishPracticeViewModel for a ViewModelProvider, passing it the question list, the
 * practice params and the mock flag held by this factory. Unless a caller sets it, the mock flag
 * comes from params.useEnglishMockQuestions.
 */
package com.drarevik.pratices.ui.practice.english

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean

@StabilityInferred(parameters = 0)
class EnglishPracticeViewModelFactory(
    val questions: List<QuestionBean>,
    val params: PracticeParams,
    val useMockQuestions: Boolean = params.useEnglishMockQuestions
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This accepts EnglishPracticeViewModel or any supertype of it, so the unchecked cast
        // below always matches the requested type.
        if (modelClass.isAssignableFrom(EnglishPracticeViewModel::class.java)) {
            return EnglishPracticeViewModel(questions, params, useMockQuestions) as T
        }
        // Any other requested class fails here rather than getting a wrongly typed instance.
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
