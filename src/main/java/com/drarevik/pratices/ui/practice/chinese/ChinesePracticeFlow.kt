package com.drarevik.pratices.ui.practice.chinese

/**
 * Stage and pause bookkeeping of one Chinese practice run. [questionSession] changes for every
 * question shown, [generation] for every restart or stop, so late callbacks can tell they are stale.
 */
class ChinesePracticeFlow {

    enum class Stage { IDLE, FIRST_AUDIO, ANSWERING, REPLAY_AUDIO, AUTO_NEXT, DONE }

    enum class PauseReason { USER, RESTART_DIALOG, EXIT_DIALOG, BACKGROUND }

    var stage: Stage = Stage.IDLE
        private set
    var questionSession: Long = 0L
        private set
    var generation: Long = 0L
        private set
    private val pauses = mutableSetOf<PauseReason>()

    val isPaused: Boolean get() = pauses.isNotEmpty()

    fun isPausedBy(reason: PauseReason): Boolean = reason in pauses

    /** Adds a pause reason; false when the run is done or the reason already holds it. */
    fun onPause(reason: PauseReason): Boolean = stage != Stage.DONE && pauses.add(reason)

    fun onResume(reason: PauseReason): Boolean = pauses.remove(reason)

    /** Whether a next request may run: a manual one may override the user's own pause only. */
    fun onNext(manual: Boolean): Boolean {
        if (stage == Stage.DONE) return false
        return if (manual) pauses.all { it == PauseReason.USER } else !isPaused
    }

    /** Starts the question now shown: a listen-write question begins with its audio. */
    fun finishCurrent(listenWrite: Boolean) {
        if (stage == Stage.DONE) return
        questionSession++
        stage = if (listenWrite) Stage.FIRST_AUDIO else Stage.IDLE
    }

    fun enterAnswering() {
        if (stage != Stage.DONE) stage = Stage.ANSWERING
    }

    fun enterAutoNext() {
        if (stage != Stage.DONE) stage = Stage.AUTO_NEXT
    }

    /** The answer window of [session] reached its replay point: the audio is played again. */
    fun onWindowExpired(session: Long): Boolean {
        if (session != questionSession || stage != Stage.ANSWERING || isPaused) return false
        stage = Stage.REPLAY_AUDIO
        return true
    }

    /** Leaves the current question (page change): its pending steps no longer apply. */
    fun interrupt() {
        if (stage == Stage.DONE) return
        questionSession++
        stage = Stage.IDLE
    }

    fun reset() {
        pauses.clear()
        generation++
        questionSession++
        stage = Stage.IDLE
    }

    fun stop() {
        generation++
        questionSession++
        stage = Stage.DONE
    }
}
