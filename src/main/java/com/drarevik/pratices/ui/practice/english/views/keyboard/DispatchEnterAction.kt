/*
 * Wraps the sending of CustomKeyboardEvent.Enter to the handler held in onEvent as a no-argument
 * function object.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.State

class DispatchEnterAction(
    private val onEvent: State<(CustomKeyboardEvent) -> Unit>
) : () -> Unit {
    override fun invoke() {
        dispatchEnter()
    }

    private fun dispatchEnter() {
        getOnEventFunction(onEvent)(CustomKeyboardEvent.Enter)
    }
}
