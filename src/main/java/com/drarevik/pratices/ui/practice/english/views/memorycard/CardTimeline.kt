/*
 * Drives a memory card's progress timeline while playback is active for the current question. Each
 * change in viewModel.playing restarts the collector. On the first run it waits up to 1.2 s for
 * the audio to be prepared, fail or end. A main-thread frame loop then advances timeProgress and
 * the phase until progress reaches 1. The started and completed Ref flags persist across restarts.
 */
package com.drarevik.pratices.ui.practice.english.views.memorycard

import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import com.drarevik.pratices.ui.practice.QuestionAudioPlayStatus
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun collectCardTimeline(
    currentId: String,
    viewModel: EnglishPracticeViewModel,
    questionId: String,
    completed: Ref.BooleanRef,
    started: Ref.BooleanRef,
    lifecycle: Lifecycle,
    durationMillis: Int,
    timeProgress: MutableFloatState,
    currentPhase: Ref.IntRef,
    onTimeUpdateNow: State<(Int) -> Unit>,
    onPhaseStartNow: State<(Int) -> Unit>,
    onAnimationEndNow: State<() -> Unit>,
) {
    snapshotFlow { viewModel.playing.value }
        .collectLatest { isPlaybackActive ->
        if (!isPlaybackActive || currentId != questionId || completed.element) return@collectLatest
        if (!started.element) {
            // Give the audio a short time to become ready before the timeline starts.
            withTimeoutOrNull(1200) {
                viewModel.audioPlayStatusStateFlow.first { status ->
                    status == QuestionAudioPlayStatus.PREPARED ||
                        status == QuestionAudioPlayStatus.ERROR ||
                        status == QuestionAudioPlayStatus.ENDED
                }
            }
            // A timeout is ignored here. If the card is hidden, started stays false, so the next
            // playing change waits again.
            if (!WordDeconstructorHelper.isVisibleForQuestion(viewModel, lifecycle, questionId)) {
                return@collectLatest
            }
            started.element = true
        }
        withContext(Dispatchers.Main.immediate) {
            // Progress resumes from its saved value: with a duration of 4000 ms and a start of
            // 0.5, 1000 ms elapsed gives 0.75.
            val startProgress = timeProgress.floatValue
            val startTime = SystemClock.uptimeMillis()
            do {
                if (!WordDeconstructorHelper.isVisibleForQuestion(viewModel, lifecycle, questionId)) {
                    // Leaving by exception skips the completion step below, and timeProgress keeps
                    // its last value for a later run.
                    throw CancellationException("Card timeline paused")
                }
                val elapsed = SystemClock.uptimeMillis() - startTime
                // coerceAtLeast(1) keeps a zero duration from dividing by zero.
                val progress = (elapsed.toFloat() / durationMillis.coerceAtLeast(1) + startProgress)
                    .coerceIn(0f, 1f)
                timeProgress.floatValue = progress
                WordDeconstructorHelper.updatePhase(
                    durationMillis = durationMillis,
                    currentPhase = currentPhase,
                    viewModel = viewModel,
                    lifecycle = lifecycle,
                    questionId = questionId,
                    onTimeUpdateNow = onTimeUpdateNow,
                    timeProgress = timeProgress,
                    onPhaseStartNow = onPhaseStartNow
                )
                // The loop waits about one 60 fps frame between updates and skips the wait once
                // progress reaches 1.
                if (timeProgress.floatValue < 1f) delay(16)
            } while (timeProgress.floatValue < 1f)
        }
        // Completion requires visibility and an unset flag. completed is set before the callbacks,
        // so they run once, and the time is reported as 0.
        if (WordDeconstructorHelper.isVisibleForQuestion(viewModel, lifecycle, questionId)) {
            if (!completed.element) {
                completed.element = true
                onTimeUpdateNow.value(0)
                onAnimationEndNow.value()
            }
        }
    }
}
