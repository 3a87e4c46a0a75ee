/*
 * Represents custom keyboard presses as either typed text or a backspace, so handlers can match
 * them exhaustively.
 */
package com.tortetra.zalretia.components

sealed interface CustomKeyboardEvent {
    data class Input(val value: String) : CustomKeyboardEvent
    data object Backspace : CustomKeyboardEvent
}
