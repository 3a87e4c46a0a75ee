/*
 * Lets ViewModelProvider build a PracticeReportViewModel from resources, questions, optional
 * result info and the manual dictation grading flag that the factory holds.
 */
package com.drarevik.pratices.ui.report

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tortetra.base.model.practice.PracticeResultInfo
import com.tortetra.common.projectbase.model.QuestionBean

class PracticeReportVMFactory(
    private val resources: Resources,
    val questions: List<QuestionBean>,
    val resultInfo: PracticeResultInfo? = null,
    val needManualDictationGrading: Boolean = false
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only a request for PracticeReportViewModel or one of its supertypes is served, so the
        // unchecked cast to T holds. Any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(PracticeReportViewModel::class.java)) {
            return PracticeReportViewModel(resources, questions, resultInfo = resultInfo, needManualDictationGrading = needManualDictationGrading) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
