package com.tortetra.photo_emo.ui

import androidx.compose.runtime.Composable

// Capture-free content lambda shared by the gesture photo screen; draws the photo background for the given value.
val photoBackgroundLambda: @Composable (Float) -> Unit = { value ->
    PhotoBackground(value)
}
