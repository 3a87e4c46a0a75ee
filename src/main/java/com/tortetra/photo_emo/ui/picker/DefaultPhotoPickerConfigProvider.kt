/*
 * Exposes DefaultPhotoPickerConfig as LocalPhotoPickerConfig to the composables in content.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Provides the default photo picker configuration to the composition.
 */
class DefaultPhotoPickerConfigProvider: PhotoPickerConfigProvider {

    @Composable
    override fun Provide(content: @Composable () -> Unit) {
        // Only composables called inside this lambda see the default; code outside keeps the
        // enclosing value.
        CompositionLocalProvider(
            LocalPhotoPickerConfig provides DefaultPhotoPickerConfig
        ) { content() }
    }
}
