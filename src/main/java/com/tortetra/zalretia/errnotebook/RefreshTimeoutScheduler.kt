package com.tortetra.zalretia.errnotebook

/**
 * Takes a delay in milliseconds and an onTimeout callback, and returns a RefreshTimeoutHandle
 * whose cancel method the caller holds.
 */
fun interface RefreshTimeoutScheduler {
    fun schedule(delayMillis: Long, onTimeout: () -> Unit): RefreshTimeoutHandle
}
