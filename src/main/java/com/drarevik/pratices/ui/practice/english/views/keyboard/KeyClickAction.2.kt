package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for a character key. It is a () -> Unit so it can be passed wherever a plain click
 * lambda is expected.
 */
internal class KeyClickAction(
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
        // The sound is played outside the debounced call, so isLocked and debounceMillis never
        // suppress it.
        model?.playSound(SoundType.CLICK)
        dispatchKeyAction()
    }

    private fun dispatchKeyAction() {
        // A new InsertCharacterAction is built on each tap. Only the insertion goes through the
        // debounce and lock.
        onDebouncedKeyAction(
            model = model,
            scope = scope,
            isLocked = isLocked,
            debounceMillis = debounceMillis,
            onAction = InsertCharacterAction(
                charValue,
                model,
                textState,
                stringState,
                eventState
            )
        )
    }
}
