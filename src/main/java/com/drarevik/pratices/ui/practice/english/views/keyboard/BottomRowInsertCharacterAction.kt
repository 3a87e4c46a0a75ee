/*
 * Inserts one fixed character when invoked, by passing the stored charValue and the shared states
 * to onCharInput. BottomRowKeyClickAction builds one of these as its onAction.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class BottomRowInsertCharacterAction(
    private val charValue: Char,
    private val model: PracticeBaseViewModel?,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>
) : () -> Unit {
    override fun invoke() = insertCharacter()

    private fun insertCharacter() {
        // The arguments are positional, so charValue goes last here although it is the first
        // constructor parameter.
        onCharInput(
            model,
            textState,
            stringState,
            eventState,
            charValue
        )
    }
}
