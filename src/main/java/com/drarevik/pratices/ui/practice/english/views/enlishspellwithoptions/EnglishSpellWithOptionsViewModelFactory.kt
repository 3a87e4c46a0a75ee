/*
 * Builds EnglishSpellWithOptionsViewModel instances bound to one question, letting the ViewModel
 * take a constructor argument.
 */
package com.drarevik.pratices.ui.practice.english.views.enlishspellwithoptions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.common.projectbase.model.QuestionBean

class EnglishSpellWithOptionsViewModelFactory(private val question: QuestionBean) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts only this ViewModel class or one of its supertypes; any other requested class
        // throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(EnglishSpellWithOptionsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return EnglishSpellWithOptionsViewModel(question) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
