/*
 * Menu-dismiss callback that sets the shared visibility flow to false.
 */
package com.tortetra.photo_emo.ui.picker

import kotlinx.coroutines.flow.MutableStateFlow

internal class PhotoPickerDismissMenu(
    private val menuVisible: MutableStateFlow<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuVisible.value = false
    }
}
