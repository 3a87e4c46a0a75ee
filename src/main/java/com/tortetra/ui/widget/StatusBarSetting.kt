/*
 * Lets screens choose light or dark status-bar icons through Compose. SystemUiControllerProvider
 * remembers one SystemUiController, exposes it through LocalSystemUiController and applies its
 * darkIcons to the host activity's window. SystemAppearance, called inside that provider's
 * content, writes the wanted value into the shared controller. Because darkIcons is Compose state,
 * that write recomposes the provider and restarts its window effect with the new value.
 */
package com.tortetra.ui.widget

import android.app.Activity
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Reading this local outside SystemUiControllerProvider falls back to the default, which throws
 * IllegalStateException.
 */
internal val LocalSystemUiController = compositionLocalOf<SystemUiController> { defaultSystemUiController() }

fun defaultSystemUiController(): SystemUiController {
    return throw IllegalStateException("No SystemUiController provided")
}

@Composable
fun SystemAppearance(darkIcons: Boolean) {
    val systemUiController = LocalSystemUiController.current
    // Keyed on darkIcons, so the controller is written again only when the requested value
    // changes.
    LaunchedEffect(darkIcons) {
        systemUiController.darkIcons = darkIcons
    }
}

@Composable
fun SystemUiControllerProvider(
        defaultStatusBarColor: Boolean,
        content: @Composable () -> Unit
) {
    // Remembered so the same controller survives recomposition and keeps the last requested value.
    val systemUiController = remember {
        SystemUiController(defaultStatusBarColor)
    }

    val view = LocalView.current
    DisposableEffect(Unit) {
        createInsetsEffect(view, this)
    }

    LaunchedEffect(systemUiController.darkIcons) {
        // Requires the view's context to be an Activity; otherwise the cast throws
        // ClassCastException.
        val window = (view.context as Activity).window
        WindowCompat.getInsetsController(window, view).apply {
            // Status bar
            // true -> dark icons
            isAppearanceLightStatusBars = systemUiController.darkIcons
        }
    }

    CompositionLocalProvider(
            LocalSystemUiController provides systemUiController
    ) {
        content()
    }
}

private fun createInsetsEffect(
        view: View,
        scope: DisposableEffectScope
): DisposableEffectResult {
    val window = (view.context as Activity).window
    val controller = WindowCompat.getInsetsController(window, view)
    return object : DisposableEffectResult {
        override fun dispose() {
        }
    }
}

/** [SystemAppearance] under the name screens call: dark status-bar icons when [darkIcons]. */
@Composable
fun StatusBarSettingEffect(darkIcons: Boolean) = SystemAppearance(darkIcons)
