/*
 * Sealed hierarchy of keyboard events: Key carries one typed character, while the four singleton
 * objects carry no data.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

/**
 * Sealed, so a `when` over these events can be exhaustive without an else branch.
 */
sealed class CustomKeyboardEvent {
    data class Key(val char: Char) : CustomKeyboardEvent()
    object Backspace : CustomKeyboardEvent()
    object Shift : CustomKeyboardEvent()
    object Enter : CustomKeyboardEvent()
    object Hide : CustomKeyboardEvent()
}
