/*
 * Composes the first keyboard row. It creates one weighted key for each character in the first
 * list returned by getKeyRowList. Every key gets a remembered KeyClickAction carrying the shared
 * input state, the lock flag and the debounce time.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

internal class FirstKeyRow(
    private val keyRows: androidx.compose.runtime.State<List<List<Char>>>,
    private val keyboardType: androidx.compose.runtime.MutableIntState,
    private val viewModel: PracticeBaseViewModel?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val inputContent: State<MutableState<TextFieldValue>>,
    private val targetAnswer: State<MutableState<String>>,
    private val onEvent: androidx.compose.runtime.State<(com.drarevik.pratices.ui.practice.english.views.keyboard.CustomKeyboardEvent) -> kotlin.Unit>,
    private val isLocked: androidx.compose.runtime.MutableState<Boolean>,
    private val DEBOUNCE_TIME_MS: Long
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(rowScope: RowScope) {
        // get(0) throws IndexOutOfBoundsException if getKeyRowList returns no rows; an empty first
        // row simply renders no keys.
        getKeyRowList(keyRows).get(0).forEach { char ->
            val keyLabel = char.toString()
            // Keyed on char and the state holders, so recompositions reuse the same click object
            // per key. isLocked and DEBOUNCE_TIME_MS are not keys, so new values for them alone do
            // not rebuild it.
            val onClick = remember(viewModel, scope, inputContent, targetAnswer, onEvent, char) {
                KeyClickAction(viewModel, char, inputContent, targetAnswer, onEvent, scope, isLocked, DEBOUNCE_TIME_MS)
            }
            renderKey(
                key = keyLabel,
                modifier = with(rowScope) { Modifier.weight(1.0f) },
                keyboardType = keyboardType,
                onClick = onClick
            )
        }
    }
}
