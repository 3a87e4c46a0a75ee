/*
 * Wraps a Float, starting at 0f, in mutableStateOf so composables reading value recompose after
 * set().
 */
package com.tortetra.zalretia.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShareUiFloatState(initialValue: Float = 0f) {
    var value by mutableStateOf(initialValue)
        private set

    fun set(value: Float) {
        this.value = value
    }
}
