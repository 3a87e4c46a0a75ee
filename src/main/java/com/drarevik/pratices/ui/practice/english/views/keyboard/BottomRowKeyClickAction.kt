/*
 * Handles a press on a character key. Each invoke plays the click sound through the model, then
 * passes a new BottomRowInsertCharacterAction for charValue to onDebouncedKeyAction along with the
 * scope, the isLocked flag and debounceMillis.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType
import kotlinx.coroutines.CoroutineScope

internal class BottomRowKeyClickAction(
    private val model: PracticeBaseViewModel?,
    private val charValue: Char,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>,
    private val scope: CoroutineScope,
    private val isLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) : () -> Unit {
    override fun invoke() = onKeyClick()

    private fun onKeyClick() {
        // The sound is played on every invoke before the debounce helper runs, so it does not
        // depend on isLocked. With a null model, nothing is played.
        model?.playSound(SoundType.CLICK)
        dispatchKeyAction()
    }

    private fun dispatchKeyAction() {
        onDebouncedKeyAction(
            model = model,
            scope = scope,
            isLocked = isLocked,
            debounceMillis = debounceMillis,
            onAction = BottomRowInsertCharacterAction(
                charValue,
                model,
                textState,
                stringState,
                eventState
            )
        )
    }
}
