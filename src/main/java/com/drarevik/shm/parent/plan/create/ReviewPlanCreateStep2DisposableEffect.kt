/*
 * Disposal handle for a DisposableEffect: dispose removes the given observer from the owner's
 * lifecycle, so it stops getting events.
 */
package com.drarevik.shm.parent.plan.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ReviewPlanCreateStep2DisposableEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
