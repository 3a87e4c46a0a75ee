package com.drarevik.pratices.ui.practice.english.views.englishfillwidget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/** Replaces the selection with [text] and puts the caret after it. */
fun MutableState<TextFieldValue>.insertText(text: String) {
    val current = value
    val start = current.selection.min.coerceIn(0, current.text.length)
    val end = current.selection.max.coerceIn(0, current.text.length)
    value = TextFieldValue(current.text.replaceRange(start, end, text), TextRange(start + text.length))
}

/** Deletes the selection, or the character before the caret when nothing is selected. */
fun MutableState<TextFieldValue>.deleteBackward() {
    val current = value
    val start = current.selection.min.coerceIn(0, current.text.length)
    val end = current.selection.max.coerceIn(0, current.text.length)
    val from = if (start == end) (start - 1).coerceAtLeast(0) else start
    if (from == end) return
    value = TextFieldValue(current.text.removeRange(from, end), TextRange(from))
}
