/*
 * Forces the host activity into a requested orientation while the composable is present, then
 * restores the prior state. A disposable effect delegates to a helper that saves the original
 * orientation and dark-icon setting, applies the new orientation and registers a lifecycle
 * observer. The observer reapplies the orientation on resume and restores the originals on pause.
 * Disposal removes the observer and performs the same restoration, including showing status and
 * navigation bars.
 */
package com.tortetra.base.views

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.tortetra.common.extension.findActivity
import com.tortetra.ui.widget.LocalSystemUiController
import com.tortetra.ui.widget.SystemUiController

@Composable
fun LockScreenOrientation(orientation: Int) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val uiController = LocalSystemUiController.current

    // Changing either key disposes the previous effect, restoring the saved state, before a new
    // one records and applies again.
    DisposableEffect(owner, orientation) {
        handleLockScreenOrientation(context, uiController, orientation, owner)
    }
}

private fun handleLockScreenOrientation(
    context: Context,
    uiController: SystemUiController,
    orientation: Int,
    owner: LifecycleOwner
): DisposableEffectResult {
    // Without an activity, nothing is changed and disposal is a no-op.
    val activity = context.findActivity() ?: return object : DisposableEffectResult {
        override fun dispose() = Unit
    }

    // Captured once per effect, so pause and dispose both restore these values rather than the
    // forced orientation.
    val originalOrientation = activity.requestedOrientation
    val originalStatusBarIconDarkColor = uiController.darkIcons

    activity.requestedOrientation = orientation

    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME)
            // Reapplied on resume because pause resets the activity to the original orientation.
            activity.requestedOrientation = orientation

        if (event == Lifecycle.Event.ON_PAUSE) {
            activity.requestedOrientation = originalOrientation
            activity.window.apply {
                val controller = WindowCompat.getInsetsController(this, decorView)
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                controller.show(WindowInsetsCompat.Type.statusBars())
                controller.show(WindowInsetsCompat.Type.navigationBars())
                controller.isAppearanceLightStatusBars = originalStatusBarIconDarkColor
            }
            activity.window.decorView.requestApplyInsets()
            // Posted to run after the queued work on the decor view, so the saved dark-icon value
            // is applied last.
            activity.window.decorView.post {
                uiController.darkIcons = originalStatusBarIconDarkColor
            }
        }
    }

    owner.lifecycle.addObserver(lifecycleObserver)

    return object : DisposableEffectResult {
        override fun dispose() {
            // Removing the observer first keeps a later pause from restoring state for a disposed
            // effect.
            owner.lifecycle.removeObserver(lifecycleObserver)
            activity.requestedOrientation = originalOrientation
            activity.window.apply {
                val controller = WindowCompat.getInsetsController(this, decorView)
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                controller.show(WindowInsetsCompat.Type.statusBars())
                controller.show(WindowInsetsCompat.Type.navigationBars())
                controller.isAppearanceLightStatusBars = originalStatusBarIconDarkColor
            }
            activity.window.decorView.requestApplyInsets()
            activity.window.decorView.post {
                uiController.darkIcons = originalStatusBarIconDarkColor
            }
        }
    }
}
