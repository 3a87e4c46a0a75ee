/*
 * Counts down from a fixed total in steps of intervalMillis on a coroutine launched in the given
 * scope, and publishes the remaining time and a separate time-up signal as state flows. start
 * launches the countdown loop. pause and resume only flip a flag that the loop polls, so the same
 * job keeps running. cancel and reset stop the job and can refill the remaining time. The loop and
 * the control methods share remainingMillis and paused.
 */
package com.drarevik.pratices.utils

import com.tortetra.common.util.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PausableCancellableTimer(
    private val totalTimeMillis: Long,
    private val intervalMillis: Long = 1000,
    private val coroutineScope: CoroutineScope // Keep the scope to launch job

) {

    private var job: Job? = null

    private var remainingMillis: Long = totalTimeMillis

    private val remainingTimeFlow = MutableStateFlow(totalTimeMillis)
    val remainingTimeState: StateFlow<Long> = remainingTimeFlow.asStateFlow()

    /**
     * Holds totalTimeMillis while a run is on, then 0 at its finish. Each start puts it back, so
     * every finish emits 0 anew.
     */
    private val timeUpFlow = MutableStateFlow(totalTimeMillis)
    val timeUpState: StateFlow<Long> = timeUpFlow.asStateFlow()

    private var paused = false

    val isPaused get() = paused

    fun start() {
        // A second start while a job is active, even a paused one, does nothing; resume is what
        // clears the pause.
        if (job?.isActive == true) return

        // A finished countdown refills to the full total, while time left over by cancel(false)
        // carries on from where it stopped.
        if (remainingMillis <= 0) {
            remainingMillis = totalTimeMillis
        }

        paused = false
        remainingTimeFlow.value = remainingMillis
        timeUpFlow.value = totalTimeMillis

        job = coroutineScope.launch {
            try {
                while (remainingMillis > 0 && isActive) {
                    if (!paused) {
                        delay(intervalMillis)
                        // A pause that lands during the delay drops the whole tick, so the time
                        // that passed is not counted.
                        if (!paused && isActive) {
                            remainingMillis -= intervalMillis
                            // Each tick subtracts a full interval: a total of 2500 with an
                            // interval of 1000 gives 1500, then 500, then 0 after the third tick.
                            if (remainingMillis < 0) {
                                remainingMillis = 0
                            }
                            remainingTimeFlow.value = remainingMillis
                        }
                    } else {
                        delay(100)
                    }
                    if (remainingMillis <= 0 && isActive) {
                        Logger.error("----","-------timerJob finish:::")
                        timeUpFlow.tryEmit(0)
                        break
                    }
                }
            } catch (e: CancellationException) {
                Logger.debug("Debug", "Timer job cancelled")
            } finally {
                if (remainingMillis <= 0) {
                    Logger.debug("Debug", "Timer finished or cancelled with time up.")
                }
            }

        }
    }

    fun pause() {
        if (job?.isActive == true && !paused) {
            paused = true
            Logger.debug("Debug", "Timer paused. Remaining: $remainingMillis ms")
        }
    }

    fun resume() {
        if (job?.isActive == true && paused) {
            paused = false
            Logger.debug("Debug", "Timer resumed. Remaining: $remainingMillis ms")
        } else if (job?.isActive == true) {
            // Already running, nothing to do
        } else if (remainingMillis > 0) {
            // With no live job, resume starts over from whatever remainingMillis an earlier
            // cancel(false) or reset left.
            start()
        }

    }

    fun cancel(needTimeReset: Boolean = true) {
        job?.cancel()
        job = null
        if (needTimeReset) {
            remainingMillis = totalTimeMillis
            remainingTimeFlow.value = remainingMillis
        }

        paused = false
        Logger.debug("Debug", "Timer cancelled.")
    }

    fun reset(newTotalTimeMillis: Long = totalTimeMillis) {
        cancel()

        // Only the remaining time changes and totalTimeMillis stays, so after this run ends a
        // later start refills to the old total.
        remainingMillis = newTotalTimeMillis
        remainingTimeFlow.value = newTotalTimeMillis
        Logger.debug("Debug", "Timer reset to $newTotalTimeMillis ms.")
    }

    val isRunning: Boolean
        get() = job?.isActive == true && !paused && remainingMillis > 0

}
