package com.tortetra.muhome.ui.home.view

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Supplies the stop-or-dispose result of a lifecycle start/stop effect, and running that result
 * does nothing.
 */
class HomePageStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() = Unit
}
