/*
 * Ties a practice view model to the whole app process lifecycle while this composable is in the
 * composition: process ON_STOP calls startBackground and ON_START calls endBackground.
 */
package com.drarevik.pratices.ui.practice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

@Composable
internal fun PracticeBackgroundEffect(viewModel: PracticeBaseViewModel) {
    // Keyed on viewModel, so a new instance removes the old observer and registers a fresh one.
    DisposableEffect(viewModel) {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // Tracks whether the whole app process goes to or returns from the background.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> viewModel.startBackground()
                Lifecycle.Event.ON_START -> viewModel.endBackground()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}
