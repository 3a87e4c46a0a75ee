/*
 * Suspends for the given delay, then runs the callback once, unless the coroutine is cancelled
 * first.
 */
package com.tortetra.zalretia.errnotebook

import kotlinx.coroutines.delay

suspend fun refreshTimeoutJob(delayMillis: Long, onTimeout: () -> Unit) {
    delay(delayMillis)
    onTimeout()
}
