/*
 * Holds a Double, 0.0 by default, as observable Compose state; only set() writes it from outside.
 */
package com.tortetra.zalretia.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShareUiDoubleState(initialValue: Double = 0.0) {
    var value by mutableStateOf(initialValue)
        private set

    fun set(value: Double) {
        this.value = value
    }
}
