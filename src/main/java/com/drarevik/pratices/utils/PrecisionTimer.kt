/*
 * Counts down a fixed number of seconds on a coroutine, measuring elapsed time with
 * System.nanoTime so the ticks do not drift. Each tick subtracts the real time since the previous
 * tick from remainingNanos, publishes the remaining seconds to progress, runs the pending trigger
 * and then sleeps for at most intervalMillis. An optional gate can hold the countdown. Reaching
 * zero emits on finishedFlow. start, pause, resume2, cancel and reset change the job, the paused
 * flag and remainingNanos, and the three state getters are derived from those values.
 */
package com.drarevik.pratices.utils

import com.tortetra.common.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class PrecisionTimer(private var totalTimeSeconds: Float, private val intervalMillis: Long = 100L, private val coroutineScope: CoroutineScope) {
    private val nanosPerSecond = 1_000_000_000L

    private var timerJob: Job? = null

    /**
     * Holds the remaining time as a whole count of nanoseconds, for example 2.5f seconds becomes
     * 2_500_000_000.
     */
    private var remainingNanos = (totalTimeSeconds * nanosPerSecond).toLong()

    private val paused = AtomicBoolean(false)

    private var gate: () -> Boolean = { true }

    data class TimeTrigger(val targetTimeSeconds: Float, var hasFired: Boolean = false, val action: () -> Unit)

    private val triggers = CopyOnWriteArrayList<TimeTrigger>()

    private val progressState = MutableStateFlow(totalTimeSeconds)
    /**
     * Emits the remaining time in seconds, starting at totalTimeSeconds and ending at 0f.
     */
    val progress = progressState.asStateFlow()

    private val finished = MutableSharedFlow<Unit>()
    val finishedFlow = finished.asSharedFlow()


    val isRunning: Boolean
        get() = timerJob?.isActive == true && !paused.get() && remainingNanos > 0
    val isPaused: Boolean
        get() = paused.get() && remainingNanos > 0
    /**
     * After finish clears timerJob and sets remainingNanos to 0, this is true, which makes the
     * next start begin a fresh countdown.
     */
    @Suppress("PublicApiImplicitType")
    val isExpired
        get() = remainingNanos <= 0 && timerJob?.isActive != true


    private fun nanosToSeconds(nanos: Long): Float = max(0f, nanos / 1_000_000_000f)

    /**
     * while the gate returns false, the countdown is held and no time is consumed.
     */
    fun setGate(gate: () -> Boolean) {
        this.gate = gate
    }

    /**
     * start the timer.
     * automatically resets if the previous timer is expired.
     */
    fun start() {
        // Prevents a second loop coroutine from running against the same remainingNanos.
        if (isRunning) {
            return
        }

        if (isExpired) {
            remainingNanos = (totalTimeSeconds * nanosPerSecond).toLong()
            resetTriggers()
        }
        paused.set(false)
        launchTimerJob()
    }

    private fun launchTimerJob() {
        // start and resume2 clear the paused flag before calling this.
        if (paused.get()) {
            Logger.warn("PrecisionTimer","Timer is paused, cannot call start. Call resume() instead.")

            return
        }

        timerJob = coroutineScope.launch {
            var lastNanoTime = System.nanoTime()

            try {
                while (isActive) {
                    val currentNanoTime = System.nanoTime()
                    val elapsedNanos = currentNanoTime - lastNanoTime
                    lastNanoTime = currentNanoTime

                    // While the gate is closed, the loop only polls it once per interval.
                    if (!gate()) {
                        delay(intervalMillis)
                        // Restarts the measurement so the time spent gated is never subtracted
                        // once the gate opens.
                        lastNanoTime = System.nanoTime()

                        continue
                    }

                    remainingNanos -= elapsedNanos

                    if (remainingNanos <= 0) {
                        finish()
                        break
                    }

                    val currentSeconds = nanosToSeconds(remainingNanos)
                    progressState.emit(currentSeconds)
                    fireTriggers(currentSeconds)

                    // Sleeps only until the expected end when less than one interval remains. For
                    // example, 50 ms remaining with a 100 ms interval gives a 50 ms wait, so the
                    // finish is not late by a whole interval.
                    val waitMillis = remainingNanos / 1_000_000L
                    val actualWait = if (waitMillis < intervalMillis) waitMillis else intervalMillis

                    if (actualWait > 0) {
                        delay(actualWait)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * set the trigger that will be fired once when it reaches the time.
     */
    fun setTrigger(atSeconds: Float, action: () -> Unit) {
        if (atSeconds > totalTimeSeconds || atSeconds < 0f) {
            Logger.warn("PrecisionTimer", "Trigger time $atSeconds is out of range (0 - $totalTimeSeconds)")

            return
        }

        triggers.clear()
        triggers.add(TimeTrigger(atSeconds, action = action))
    }

    fun pause() {
        if (isRunning) {
            paused.set(true)
            // Cancelling the job keeps remainingNanos as it is. A later resume2 starts a new loop
            // whose first reading is taken at resume time, so the time spent paused is not
            // counted.
            timerJob?.cancel()
            timerJob=null
            Logger.debug("PrecisionTimer", "Paused. Remaining: ${nanosToSeconds(remainingNanos)}s")
        }
    }

    fun resume2() {
        if (isPaused && timerJob == null) {
            paused.set(false)
            launchTimerJob()
            Logger.debug("PrecisionTimer", "Resumed.")
        }
    }

    /**
     * stops the timer immediately.
     * @param resetTime defaults to `true`. if reset is false, then calling start() will start from the current time.
     */
    fun cancel(resetTime: Boolean = true) {
        timerJob?.cancel()
        timerJob = null
        paused.set(false)

        if (resetTime) {
            remainingNanos = (nanosPerSecond * totalTimeSeconds).toLong()
            progressState.value = totalTimeSeconds
            resetTriggers()
        }

        Logger.debug("PrecisionTimer", "Cancelled.")
    }

    fun reset(newTotalTimeSeconds: Float = totalTimeSeconds) {
        // Passes false because the remaining time is recomputed from the new total just below.
        cancel(false)
        totalTimeSeconds = newTotalTimeSeconds
        remainingNanos = (totalTimeSeconds * nanosPerSecond).toLong()
        progressState.value = totalTimeSeconds
        resetTriggers()
        Logger.debug("PrecisionTimer", "Reset.")
    }

    private fun resetTriggers() {
        triggers.forEach { it.hasFired = false }
    }

    private fun fireTriggers(currentSeconds: Float) {
        triggers.forEach { trigger ->
            if (!trigger.hasFired && currentSeconds <= trigger.targetTimeSeconds) {
                trigger.hasFired = true

                try {
                    Logger.debug("PrecisionTimer", "Trigger fired at $currentSeconds")
                    trigger.action()
                } catch (e: Exception) {
                    Logger.error("PrecisionTimer", "Error executing trigger callback")
                }
            }
        }
    }

    private suspend fun finish() {
        remainingNanos = 0L
        timerJob = null
        paused.set(false)
        progressState.emit(0f)
        // Fires any trigger whose target lies below the last tick's value, including a target of
        // 0.
        fireTriggers(0f)
        finished.emit(Unit)
        Logger.debug("PrecisionTimer", "Finished.")
    }
}
