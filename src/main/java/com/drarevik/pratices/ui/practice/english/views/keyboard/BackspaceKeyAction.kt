/*
 * Gives a backspace press the same shape as a plain click lambda. Invoking it hands the view
 * model, both text holders and the event callback unchanged to onBackspaceClick, which is the same
 * call BackspaceAction makes.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class BackspaceKeyAction(
    private val model: PracticeBaseViewModel?,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>
) : () -> Unit {
    override fun invoke() = dispatchKeyAction()

    private fun dispatchKeyAction() {
        onBackspaceClick(
            model = model,
            textState = textState,
            stringState = stringState,
            eventState = eventState
        )
    }
}
