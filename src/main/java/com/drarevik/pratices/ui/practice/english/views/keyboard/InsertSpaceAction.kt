/*
 * Types a space by passing ' ' to onCharInput, along with the model, the text field and speech
 * state holders and the event handler.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

class InsertSpaceAction(
    private val model: PracticeBaseViewModel?,
    private val inputState: State<MutableState<TextFieldValue>>,
    private val speechState: State<MutableState<String>>,
    private val onEvent: State<(CustomKeyboardEvent) -> Unit>
) : () -> Unit {
    override fun invoke() {
        insertSpace()
    }

    /**
     * Nothing is cached here: every call hands the same state holders to onCharInput.
     */
    private fun insertSpace() {
        onCharInput(model, inputState, speechState, onEvent, ' ')
    }
}
