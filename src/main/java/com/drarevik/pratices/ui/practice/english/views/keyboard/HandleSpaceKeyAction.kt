/*
 * Handles a space key tap by first playing a click sound and then passing an InsertSpaceAction to
 * onDebouncedKeyAction, together with the model, scope, lock flag and delay.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType

import kotlinx.coroutines.CoroutineScope

class HandleSpaceKeyAction(
    private val model: PracticeBaseViewModel?,
    private val inputState: State<MutableState<TextFieldValue>>,
    private val speechState: State<MutableState<String>>,
    private val onEvent: State<(CustomKeyboardEvent) -> Unit>,
    private val scope: CoroutineScope?,
    private val keyboardLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) : () -> Unit {
    override fun invoke() {
        handleSpaceKey()
    }

    private fun handleSpaceKey() {
        // The sound plays before onDebouncedKeyAction and apart from it, so it does not depend on
        // what that call decides; with a null model no sound plays and the call still goes ahead.
        model?.playSound(SoundType.CLICK)
        onDebouncedKeyAction(
            model,
            scope,
            keyboardLocked,
            debounceMillis,
            InsertSpaceAction(model, inputState, speechState, onEvent)
        )
    }
}
