/*
 * Keeps dialog visibility in Compose state, so composables reading it recompose whenever show or
 * hide changes it.
 */
package com.tortetra.ui.dialog

import androidx.compose.runtime.mutableStateOf

class DialogState {

    val visibleState = mutableStateOf(false)

    fun isVisible(): Boolean =
        this.visibleState.value

    fun setVisible(visible: Boolean) {
        this.visibleState.value = visible
    }

    fun show() = this.setVisible(true)

    fun hide() = this.setVisible(false)

}
