/*
 * Runs the memory-card timeline from the view model's question keys. For each key list it plays
 * one timed phase per key, reporting elapsed milliseconds and a 0–1 progress value. It then waits
 * for the animation to finish or time out. State is shared with the caller through mutable refs
 * and Compose state, and the timeline moves on only while the lifecycle is RESUMED.
 */
package com.drarevik.pratices.ui.practice.english.views.memorycard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.drarevik.pratices.ui.practice.english.EnglishPracticeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.jvm.internal.Ref

/**
 * 收集问题的 Keys
 */
internal suspend fun collectQuestionKeys(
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
    onAnimationEndNow: State<() -> Unit>
) {
    // collectLatest cancels the running block when a new key list arrives, so the timeline
    // restarts from the first key.
    viewModel.questionKeys.collectLatest { keys ->

        if (completed.element || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            // A list that arrives after completion, or while the page is not resumed, is dropped
            // rather than queued.
            return@collectLatest
        }

        keys.forEachIndexed { index, _ ->
            val endMs = MemoryCardPhase.keyEndMs(durationMillis, index)

            // 【核心】定期检查lifecycle状态，确保页面在RESUMED状态才执行入场动画
            while (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                delay(50) // 每50ms检查一次是否恢复
            }

            onPhaseStartNow.value?.invoke(index)

            // The start time is taken after the resume wait, so time spent paused does not count
            // toward this phase.
            val phaseStartTime = System.currentTimeMillis()

            while (true) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Pausing mid-phase abandons this key and moves to the next one, skipping the
                    // end report and the buffer delay.
                    return@forEachIndexed
                }

                val currentTimeMs = System.currentTimeMillis() - phaseStartTime
                onTimeUpdateNow.value?.invoke(currentTimeMs.toInt())
                // Progress is elapsed time over a fixed 1000 ms, clamped: 500 ms gives 0.5 and
                // 1500 ms gives 1.
                timeProgress.value = (currentTimeMs.toFloat() / 1000f).coerceIn(0f, 1f)

                if (currentTimeMs >= MemoryCardPhase.PHASE_DURATION_MS) {
                    break
                }

                delay(16)
            }

            // Reports the value from keyEndMs, not the last sampled elapsed time.
            onTimeUpdateNow.value?.invoke(endMs)
            delay(MemoryCardPhase.TIMELINE_COMPLETE_BUFFER_MS)
        }

        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return@collectLatest
        }

        // 更新阶段为动画中
        if (!started.element) {
            currentPhase.element = MemoryCardPhase.ANIMATING.index
        }

        val maxWaitTime = MemoryCardPhase.MAX_ANIMATION_WAIT_MS
        val pollInterval = MemoryCardPhase.ANIMATION_POLL_INTERVAL_MS
        val startTime = System.currentTimeMillis()

        // 【核心】定期检查lifecycle状态，只有页面可见时才等待动画完成
        while (!completed.element &&
            System.currentTimeMillis() - startTime < maxWaitTime) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                delay(pollInterval)
            } else {
                delay(50)
            }
        }

        if (!completed.element) {
            // On timeout, completion is forced only while resumed; otherwise completed stays false
            // and the end callback is not called.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                completed.element = true
                currentPhase.element = MemoryCardPhase.COMPLETED.index
                onAnimationEndNow.value?.invoke()
            }
        }
    }
}
