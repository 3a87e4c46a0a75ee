package com.drarevik.pratices.ui.practice

import android.os.SystemClock

/**
 * Times one practice item. Pauses are held per source: [pause] opens one, [stop] with the same
 * source ends it. Background pauses are counted apart from the others; the item duration is the
 * wall time minus the time in which any pause was open.
 */
class PracticeItemTimer(private val clock: () -> Long = { SystemClock.elapsedRealtime() }) {

    enum class Reason { USER, DIALOG, BG }

    data class Result(
        val itemDuration: Long,
        val wallDuration: Long,
        val bgTimes: Int,
        val bgDuration: Long,
        val pauseTimes: Int,
        val pauseDuration: Long
    )

    private var startAt = -1L
    private val openPauses = LinkedHashMap<String, Pair<Reason, Long>>()
    private var pausedSince = -1L
    private var pausedTotal = 0L
    private var bgTimes = 0
    private var bgDuration = 0L
    private var pauseTimes = 0
    private var pauseDuration = 0L

    fun isRunning(): Boolean = startAt >= 0

    fun start() {
        startAt = clock()
        openPauses.clear()
        pausedSince = -1L
        pausedTotal = 0L
        bgTimes = 0
        bgDuration = 0L
        pauseTimes = 0
        pauseDuration = 0L
    }

    /** Starts the timer again, carrying over the background count and time of earlier visits. */
    fun setBackgroundStats(times: Int, durationMs: Long) {
        start()
        bgTimes = times
        bgDuration = durationMs
    }

    fun pause(reason: Reason, source: String) {
        if (!isRunning() || openPauses.containsKey(source)) return
        val now = clock()
        if (reason == Reason.BG) bgTimes++ else pauseTimes++
        if (openPauses.isEmpty()) pausedSince = now
        openPauses[source] = reason to now
    }

    fun stop(source: String) {
        val (reason, at) = openPauses.remove(source) ?: return
        val now = clock()
        if (reason == Reason.BG) bgDuration += now - at else pauseDuration += now - at
        if (openPauses.isEmpty() && pausedSince >= 0) {
            pausedTotal += now - pausedSince
            pausedSince = -1L
        }
    }

    private fun openDuration(now: Long, bg: Boolean): Long =
        openPauses.values.filter { (it.first == Reason.BG) == bg }.sumOf { now - it.second }

    fun backgroundSnapshot(): Pair<Int, Long>? {
        if (!isRunning()) return null
        return bgTimes to bgDuration + openDuration(clock(), true)
    }

    fun result(): Result? {
        if (!isRunning()) return null
        val now = clock()
        val wall = now - startAt
        val paused = pausedTotal + if (pausedSince >= 0) now - pausedSince else 0L
        return Result(
            itemDuration = (wall - paused).coerceAtLeast(0L),
            wallDuration = wall,
            bgTimes = bgTimes,
            bgDuration = bgDuration + openDuration(now, true),
            pauseTimes = pauseTimes,
            pauseDuration = pauseDuration + openDuration(now, false)
        )
    }
}
