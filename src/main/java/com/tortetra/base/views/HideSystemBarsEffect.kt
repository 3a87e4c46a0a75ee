/*
 * Hides the status and navigation bars while the calling composable is in the composition and
 * brings them back when it leaves. On entry it records the window's bar colors and
 * light-appearance flags, hides the bars, and can allow a swipe to show them briefly. On dispose
 * it looks up the activity's window again, shows both bars, sets the default bar behavior, and
 * writes back the saved colors and appearance. The appearance is then applied again in a posted
 * task and after a 200 ms delay.
 */
package com.tortetra.base.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.tortetra.common.extension.findActivity
import com.tortetra.ui.widget.LocalSystemUiController

@Composable
fun HideSystemBarsEffect(transientBySwipe: Boolean = true) {
    val view = LocalView.current
    val context = LocalContext.current
    val systemUiController = LocalSystemUiController.current
    // Keyed on Unit, the effect runs once each time it enters composition; a later change to
    // transientBySwipe does not re-run it.
    DisposableEffect(Unit) {
        val activity = context.findActivity()
        val window = activity?.window
        // When no window is found, nothing is changed and dispose does nothing.
        val insetsController = if (window != null) WindowCompat.getInsetsController(window, view) else null
        if (insetsController != null && window != null) {
            // Save original system UI state for restoration later
            val originalDarkIcons = systemUiController.darkIcons
            val originalLightNavBars = insetsController.isAppearanceLightNavigationBars
            val originalBehavior = insetsController.systemBarsBehavior
            val originalStatusBarColor = window.statusBarColor
            val originalNavigationBarColor = window.navigationBarColor
            val originalVisibility = ViewCompat.getRootWindowInsets(window.decorView)?.isVisible(WindowInsetsCompat.Type.systemBars())

            // Hide both status and navigation bars
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // When false, the bar behavior is left as it was.
            if (transientBySwipe) {
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }

            onDispose {
                // Restore system bars on the activity's current window
                val currentWindow = activity?.window
                // The window is read again at dispose time so that the restore acts on the window
                // the activity holds at that moment.
                val currentController = if (currentWindow != null) {
                    WindowCompat.getInsetsController(currentWindow, currentWindow.decorView)
                } else {
                    null
                }
                if (currentController != null && currentWindow != null) {
                    currentController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                    currentController.show(WindowInsetsCompat.Type.statusBars())
                    currentController.show(WindowInsetsCompat.Type.navigationBars())
                    currentWindow.statusBarColor = originalStatusBarColor
                    currentWindow.navigationBarColor = originalNavigationBarColor
                    currentController.setAppearanceLightStatusBars(originalDarkIcons)
                    currentController.setAppearanceLightNavigationBars(originalLightNavBars)
                    // Asks the view tree to send insets again so that layouts react to the bars
                    // coming back.
                    currentWindow.decorView.requestApplyInsets()
                    // Apply again after the next frame and later, so a theme update doesn't override it
                    currentWindow.decorView.post {
                        currentController.setAppearanceLightStatusBars(originalDarkIcons)
                        currentController.setAppearanceLightNavigationBars(originalLightNavBars)
                        // The system UI controller's own flag is reset too, so its state matches
                        // the flags just applied.
                        systemUiController.darkIcons = originalDarkIcons
                        currentWindow.decorView.requestApplyInsets()
                    }
                    currentWindow.decorView.postDelayed({ systemUiController.darkIcons = originalDarkIcons }, 200)
                }
            }
        } else {
            // No bars were hidden, so there is nothing to restore.
            onDispose { }
        }
    }
}
