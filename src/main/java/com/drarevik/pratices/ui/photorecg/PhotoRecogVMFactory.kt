/*
 * Supplies PhotoRecogViewmodel instances built from the questions, cache flag, optional result
 * info and retake flag held by this factory, since that view model needs constructor arguments
 * that a default provider cannot pass.
 */
package com.drarevik.pratices.ui.photorecg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.model.QuestionBean

class PhotoRecogVMFactory(
    val questions: List<QuestionBean>,
    val useCacheData: Boolean = false,
    val resultInfo: PracticeResultInfo? = null,
    val isRetake: Boolean = false,
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes for PhotoRecogViewmodel or any of its supertypes, so the cast below
        // holds, and every other class reaches the exception.
        if (modelClass.isAssignableFrom(PhotoRecogViewmodel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return PhotoRecogViewmodel(
                questions = questions,
                useCacheData = useCacheData,
                resultInfo = resultInfo,
                isRetake = isRetake
            ) as T
        }

        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
