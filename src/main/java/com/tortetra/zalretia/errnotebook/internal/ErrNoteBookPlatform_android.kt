/*
 * Android versions of three platform helpers: the status bar height in dp, a background coroutine
 * scope, and today's date in the system time zone.
 */
package com.tortetra.zalretia.errnotebook.internal

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

@Composable
internal fun rememberStatusBarHeightDp(): Float {
    val density = LocalDensity.current
    // getTop gives pixels and toDp divides by density, so 72 px at density 3.0 becomes 24 dp.
    return with(density) { WindowInsets.statusBars.getTop(this).toDp().value }
}

/**
 * SupervisorJob stops one failed child from cancelling the scope's other coroutines.
 */
internal fun createRefreshTimeoutScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

internal fun currentLocalDate(): LocalDate =
    Clock.System.todayIn(TimeZone.currentSystemDefault())
