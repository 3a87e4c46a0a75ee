/*
 * Supplies the result a resume/pause lifecycle effect returns, which runs when the lifecycle
 * pauses or the effect leaves composition.
 */
package com.tortetra.biz.user.vip.pay

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PayPageOnPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
