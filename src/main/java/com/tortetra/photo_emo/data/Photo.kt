/*
 * Describes a loaded image that renders itself as a composable and reports success or failure
 * through optional callbacks.
 */
package com.tortetra.photo_emo.data

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale

/**
 * The loaded image interface.
 */
interface Photo {

    @Composable
    fun Compose(
        contentScale: ContentScale,
        openBlankColor: Boolean,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
    )
}
