/*
 * Turns a backspace press into a no-argument function object. Invoking it passes the view model,
 * the TextFieldValue holder, the plain string holder and the event callback straight to
 * onBackspaceClick, and it keeps no state of its own.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class BackspaceAction(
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
