package com.tortetra.photo_emo.ui.picker

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * A text the user placed on the photo in the editor; [selected] marks the one being edited.
 */
internal class TextEditLayer(
    val text: String,
    val selected: MutableState<Boolean> = mutableStateOf(false),
)
