/*
 * Holds a Long, 0L by default, in Compose snapshot state that recomposes readers when set()
 * changes it.
 */
package com.tortetra.zalretia.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShareUiLongState(initialValue: Long = 0L) {
    var value by mutableStateOf(initialValue)
        private set

    fun set(value: Long) {
        this.value = value
    }
}
