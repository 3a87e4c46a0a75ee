/*
 * Lets ViewModelProvider build ChinesePracticeViewModel from the questions and params it holds;
 * any other requested class throws IllegalArgumentException.
 */
package com.drarevik.pratices.ui.practice.chinese

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.QuestionBean

class ChinesePracticeViewModelFactory(
    val questions: List<QuestionBean>,
    val params: PracticeParams,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes, so a request for ViewModel itself gets this
        // class.
        if (modelClass.isAssignableFrom(ChinesePracticeViewModel::class.java)) {
            return ChinesePracticeViewModel(questions, params) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
