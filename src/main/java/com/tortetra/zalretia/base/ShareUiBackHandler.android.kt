/*
 * Sends system back presses to onBack through AndroidX BackHandler while enabled is true.
 */
package com.tortetra.zalretia.base

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
internal fun ShareUiBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(
        enabled = enabled,
        onBack = onBack,
    )
}
