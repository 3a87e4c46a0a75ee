package com.drarevik.pratices.ui.practice.english.views.memorycard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import kotlin.jvm.internal.Ref

/** The timeline steps that WordDeconstructor runs inline, for the card timeline collector. */
object WordDeconstructorHelper {
    /** The card advances only while the session is active, the page resumed and this question current. */
    fun isVisibleForQuestion(viewModel: EnglishPracticeViewModel, lifecycle: Lifecycle, questionId: String): Boolean =
        viewModel.active.value && lifecycle.currentState == Lifecycle.State.RESUMED &&
            viewModel.questionKeyFlow.value == questionId

    /** Reports the remaining time and fires each phase (1..3) once, as WordDeconstructor does. */
    fun updatePhase(
        durationMillis: Int,
        currentPhase: Ref.IntRef,
        viewModel: EnglishPracticeViewModel,
        lifecycle: Lifecycle,
        questionId: String,
        onTimeUpdateNow: State<(Int) -> Unit>,
        timeProgress: MutableFloatState,
        onPhaseStartNow: State<(Int) -> Unit>,
    ) {
        if (!isVisibleForQuestion(viewModel, lifecycle, questionId)) return
        val progress = timeProgress.floatValue
        onTimeUpdateNow.value(((1f - progress) * durationMillis).toInt().coerceAtLeast(0))
        val phase = when {
            progress < 0.33f -> 1
            progress < 0.66f -> 2
            else -> 3
        }
        if (phase > currentPhase.element) {
            currentPhase.element = phase
            onPhaseStartNow.value(phase)
        }
    }
}
