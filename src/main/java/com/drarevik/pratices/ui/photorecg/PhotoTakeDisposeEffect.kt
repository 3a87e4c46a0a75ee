package com.drarevik.pratices.ui.photorecg

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.drarevik.pratices.views.camera.CameraXManager

/**
 * Releases the camera manager currently held in the state when the effect is disposed, and does
 * nothing if that value is null.
 */
internal class PhotoTakeDisposeEffect(
    private val cameraManagerState: State<CameraXManager?>,
) : DisposableEffectResult {
    override fun dispose() {
        cameraManagerState.value?.release()
    }
}
