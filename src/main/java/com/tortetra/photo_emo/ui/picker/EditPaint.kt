package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * A paint the photo editor offers (a colour or the mosaic): it draws its own picker button.
 */
internal abstract class EditPaint {
    @Composable
    abstract fun Compose(size: Dp, isBlackOrWhite: Boolean, onClick: () -> Unit)
}
