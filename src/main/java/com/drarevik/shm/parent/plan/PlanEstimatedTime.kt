/*
 * Whole minutes for the questions at secondsPerQuestion, defaulting to 20; for example 7 × 20 =
 * 140s gives 2, never below 1.
 */
package com.drarevik.shm.parent.plan

fun estimatedTimeMinutes(questionCount: Int, secondsPerQuestion: Int?): Int {
    val seconds = secondsPerQuestion?.takeIf { it > 0 } ?: 20
    val totalSeconds = questionCount.coerceAtLeast(0).toLong() * seconds.toLong()
    return (totalSeconds / 60L).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
}
