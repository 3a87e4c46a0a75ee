/*
 * Single-method interface returned by RefreshTimeoutScheduler.schedule; being a fun interface, a
 * lambda can implement it.
 */
package com.tortetra.zalretia.errnotebook

fun interface RefreshTimeoutHandle {
    fun cancel()
}
