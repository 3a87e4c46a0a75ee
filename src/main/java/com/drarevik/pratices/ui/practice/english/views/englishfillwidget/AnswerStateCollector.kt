/*
 * Sets a shared Compose boolean to whether each emitted answer equals the question's first
 * expected answer.
 */
package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.runtime.MutableState

import com.tortetra.common.projectbase.model.QuestionBean

import kotlinx.coroutines.flow.FlowCollector

// --- 辅助类: 答案状态收集 ---
class AnswerStateCollector(
    private val answerState: MutableState<Boolean>,
    private val question: QuestionBean
) : FlowCollector<String> {
    override suspend fun emit(userAnswer: String) {
        // The match is exact and case-sensitive, and a null or empty answers list always gives
        // false.
        answerState.value = userAnswer == question.answers?.firstOrNull()
    }
}
