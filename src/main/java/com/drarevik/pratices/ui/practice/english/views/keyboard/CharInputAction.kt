/*
 * Bundles one key character with the keyboard's shared input state into a no-argument callback.
 * Invoking it forwards everything to onCharInput. KeyClickAction builds one per tap and hands it
 * to onDebouncedKeyAction.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class CharInputAction(
    private val char: Char,
    private val viewModel : PracticeBaseViewModel?,
    private val inputContent: State<MutableState<TextFieldValue>>,
    private val targetAnswer: State<MutableState<String>>,
    private val onEvent: androidx.compose.runtime.State<(com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboardEvent) -> kotlin.Unit>
) : () -> Unit {
    override fun invoke() {
        onCharInput(viewModel, inputContent, targetAnswer, onEvent, char)
    }
}
