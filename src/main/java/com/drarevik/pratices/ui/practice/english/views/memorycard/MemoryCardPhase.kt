package com.drarevik.pratices.ui.practice.english.views.memorycard

/** Phases of a memory card's word timeline; [index] is what the timeline stores. */
enum class MemoryCardPhase(val index: Int) {
    IDLE(0),
    ANIMATING(4),
    COMPLETED(5);

    companion object {
        /** Each key of the card is shown for one second. */
        const val PHASE_DURATION_MS = 1000L

        /** Pause after a key's phase before the next one starts. */
        const val TIMELINE_COMPLETE_BUFFER_MS = 100L

        /** Longest wait for the closing animation before the card completes by itself. */
        const val MAX_ANIMATION_WAIT_MS = 3000L

        const val ANIMATION_POLL_INTERVAL_MS = 50L

        /** End time of the key at [index] on a card of [durationMillis], capped at the duration. */
        fun keyEndMs(durationMillis: Int, index: Int): Int =
            ((index + 1) * PHASE_DURATION_MS).toInt().coerceAtMost(durationMillis)
    }
}
