/*
 * Click handler for one character key. It plays the click sound, then passes a fresh
 * CharInputAction for its character to onDebouncedKeyAction together with the lock flag, coroutine
 * scope and debounce time.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType

internal class KeyClickAction(
    private val viewModel: PracticeBaseViewModel?,
    private val char: Char,
    private val inputContent: State<MutableState<TextFieldValue>>,
    private val targetAnswer: State<MutableState<String>>,
    private val onEvent: androidx.compose.runtime.State<(com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboardEvent) -> kotlin.Unit>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val DEBOUNCE_TIME_MS: Long
) : () -> Unit {
    override fun invoke() {
        // The sound plays on every tap, before and independently of the debounce. With a null
        // viewModel no sound plays.
        viewModel?.playSound(SoundType.CLICK)
        // A new CharInputAction is built on each tap.
        onDebouncedKeyAction(viewModel, scope, isLocked, DEBOUNCE_TIME_MS, CharInputAction(char, viewModel, inputContent, targetAnswer, onEvent))
    }
}
