/*
 * When the disposable effect returning this result leaves composition, the stored observer is
 * removed from the owner's lifecycle, ending its callbacks.
 */
package com.tortetra.muhome.ui.home.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HomeExamVocabPlanItemDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
