/*
 * Events from the custom number keyboard: a typed value or a backspace.
 */
package com.drarevik.pratices.ui.practice.math

/**
 * 自定义数字键盘的事件类型
 */
sealed interface CustomKeyboardEvent {
    data class Input(val inputValue: String) : CustomKeyboardEvent
    data object Backspace : CustomKeyboardEvent
}
