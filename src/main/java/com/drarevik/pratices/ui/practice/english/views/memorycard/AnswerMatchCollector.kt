/*
 * Collects a flow of answer strings and calls onMatch with the held question whenever a value
 * equals that question's resolved id.
 */
package com.drarevik.pratices.ui.practice.english.views.memorycard

import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.common.projectbase.model.QuestionBean
import kotlinx.coroutines.flow.FlowCollector

class AnswerMatchCollector(
    private val question: QuestionBean,
    private val onMatch: (QuestionBean) -> Unit
) : FlowCollector<String> {
    private suspend fun checkAnswer(answer: String) {
        val qId = question.resolveQuestionId()
        // The comparison is exact and case-sensitive, and every matching emission calls onMatch
        // again.
        if (answer == qId) {
            onMatch(question)
        }
    }

    override suspend fun emit(value: String) {
        checkAnswer(value)
    }
}
