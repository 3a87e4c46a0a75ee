/*
 * Sets the shared visibility flag on every emitted question key: true only when the key equals
 * this question's resolveQuestionId(), false for any other key.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.runtime.MutableState

import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.common.projectbase.model.QuestionBean

import kotlinx.coroutines.flow.FlowCollector

internal class MatchCollector(
    private val isViewVisible: MutableState<Boolean>,
    private val question: QuestionBean
) : FlowCollector<String> {
    private fun updateMatch(bid: String) {
        isViewVisible.value = bid == question.resolveQuestionId()
    }

    override suspend fun emit(value: String) {
        updateMatch(value)
    }
}
