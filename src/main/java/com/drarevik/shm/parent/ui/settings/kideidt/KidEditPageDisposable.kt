/*
 * Removes a lifecycle observer from its owner on dispose, so it can serve as the cleanup result of
 * a Compose DisposableEffect.
 */
package com.drarevik.shm.parent.ui.settings.kideidt

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class KidEditPageDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }

}
