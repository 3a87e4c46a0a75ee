/*
 * Creates a QuestionPreviewViewModel from the values held in this factory. When no PracticeParams
 * is supplied, one is assembled from the kid, session, category, title, plan and flashcard mode
 * values, with the practice type read from practiceType.
 */
package com.drarevik.pratices.ui.questionpreview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.practiceType
import com.tortetra.common.projectbase.model.PracticeParams
import com.tortetra.common.projectbase.model.PreviewResData
import com.tortetra.common.projectbase.model.QuestionBean

class QuestionPreviewVMFactory(
    val kidId: String,
    val sessionId: String,
    val categoryId: Int,
    val title: String,
    val planId: String?,
    val questionPreview: PreviewResData? = null,
    val flashcardMode: Int = 1,
    val initialQuestions: List<QuestionBean> = emptyList(),
    val practiceParams: PracticeParams? = null
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass == QuestionPreviewViewModel::class.java) {
            // A supplied practiceParams is used as is, and the separate fields are still passed to
            // the view model, so it receives both.
            val params = practiceParams ?: PracticeParams(
                categoryId = categoryId,
                childId = kidId,
                practiceType = practiceType.value,
                title = title,
                planId = planId,
                sessionId = sessionId,
                flashcardMode = flashcardMode
            )
            QuestionPreviewViewModel(
                kidId, sessionId, categoryId, title, planId, questionPreview, flashcardMode,
                initialQuestions, params
            ) as T
        } else {
            // Any other class fails here, so this factory must only be asked for
            // QuestionPreviewViewModel.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
