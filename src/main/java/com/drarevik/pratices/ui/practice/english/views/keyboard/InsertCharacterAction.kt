/*
 * Wraps a single character insertion as a no-argument function. Invoking it forwards the view
 * model, both text holders, the event callback and the stored charValue to onCharInput, which is
 * the same call BottomRowInsertCharacterAction makes.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class InsertCharacterAction(
    private val charValue: Char,
    private val model: PracticeBaseViewModel?,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>
) : () -> Unit {
    override fun invoke() = insertCharacter()

    private fun insertCharacter() {
        onCharInput(
            model,
            textState,
            stringState,
            eventState,
            charValue
        )
    }
}
