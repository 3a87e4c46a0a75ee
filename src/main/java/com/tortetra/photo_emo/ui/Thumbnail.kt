package com.tortetra.photo_emo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** The plain grey block shown while a thumbnail loads. */
@Composable
fun Thumbnail() {
    Box(Modifier.fillMaxSize().background(Color(0xFFE0E0E0)))
}

/** The plain dark block shown while a full photo loads or when it failed. */
@Composable
fun BlankPlaceholder() {
    Box(Modifier.fillMaxSize().background(Color(0xFF333333)))
}
