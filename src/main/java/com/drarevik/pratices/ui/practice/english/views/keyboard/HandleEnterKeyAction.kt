/*
 * Turns an Enter key tap into one call to onDebouncedKeyAction, which receives the model, scope,
 * lock flag and delay together with a DispatchEnterAction that sends the Enter event.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

import kotlinx.coroutines.CoroutineScope

class HandleEnterKeyAction(
    private val onEvent: State<(CustomKeyboardEvent) -> Unit>,
    private val model: PracticeBaseViewModel?,
    private val scope: CoroutineScope?,
    private val keyboardLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) : () -> Unit {
    override fun invoke() {
        handleEnterKey()
    }

    /**
     * model and scope may be null here and are passed on to onDebouncedKeyAction unchanged.
     */
    private fun handleEnterKey() {
        onDebouncedKeyAction(
            model,
            scope,
            keyboardLocked,
            debounceMillis,
            DispatchEnterAction(onEvent)
        )
    }
}
