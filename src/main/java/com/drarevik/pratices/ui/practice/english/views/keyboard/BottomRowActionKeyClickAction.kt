/*
 * Runs backspace through the debounce helper. Each invoke builds a new BackspaceAction from the
 * held states and hands it to onDebouncedKeyAction with the scope, the isLocked flag and
 * debounceMillis. Unlike BottomRowKeyClickAction, it plays no click sound first.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import kotlinx.coroutines.CoroutineScope

internal class BottomRowActionKeyClickAction(
    private val model: PracticeBaseViewModel?,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>,
    private val scope: CoroutineScope,
    private val isLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) : () -> Unit {
    override fun invoke() = onActionKeyClick()

    private fun onActionKeyClick() {
        dispatchKeyAction()
    }

    private fun dispatchKeyAction() {
        // isLocked is passed as the MutableState itself, so any other action built with the same
        // instance shares one lock.
        onDebouncedKeyAction(
            model = model,
            scope = scope,
            isLocked = isLocked,
            debounceMillis = debounceMillis,
            onAction = BackspaceAction(
                model,
                textState,
                stringState,
                eventState
            )
        )
    }
}
