/*
 * Unregisters the stored observer from the owner's lifecycle when the Compose disposable effect
 * that returned this result leaves composition.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HomePlanItemDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
