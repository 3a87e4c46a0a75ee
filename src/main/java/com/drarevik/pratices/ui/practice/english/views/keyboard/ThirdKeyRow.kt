/*
 * Lays out the third keyboard row inside a Compose RowScope as a leading spacer, one key for each
 * character in the third entry of keyRows, and a backspace key. Every key gets its own click
 * action, built from the shared model, scope, states, lock flag and delay given to the class.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel

import kotlinx.coroutines.CoroutineScope

internal class ThirdKeyRow(
    private val model: PracticeBaseViewModel?,
    private val scope: CoroutineScope,
    private val inputState: State<MutableState<TextFieldValue>>,
    private val speechState: State<MutableState<String>>,
    private val onEvent: State<(CustomKeyboardEvent) -> Unit>,
    private val keyRows: State<List<List<Char>>>,
    private val keyboardType: MutableIntState,
    private val keyboardLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) {
    @Composable
    fun RowScope.renderKeyRow() {
        // Weights split the row. With seven characters the total is 1.5 + 7 + 1.5 = 10, so each
        // letter takes a tenth of the width and the spacer and backspace key take 15% each. Index
        // 2 below needs keyRows to hold at least three rows.
        Spacer(modifier = Modifier.weight(1.5f))

        // One key per character of the third key row
        getKeyRowList(keyRows)[2].forEach { char ->
            renderKey(
                key = char.toString(),
                modifier = Modifier.weight(1f),
                keyboardType = keyboardType,
                onClick = KeyClickAction(
                    model, char, inputState, speechState, onEvent, scope, keyboardLocked, debounceMillis
                )
            )
        }

        // A tap deletes through the debounced BackspaceAction. A long press goes to
        // BackspaceKeyAction, which gets no scope, lock or delay.
        renderLongPressIconKey(
            modifier = Modifier.weight(1.5f),
            onClick = BottomRowActionKeyClickAction(
                model, inputState, speechState, onEvent, scope, keyboardLocked, debounceMillis
            ),
            onLongPress = BackspaceKeyAction(model, inputState, speechState, onEvent)
        )
    }
    /**
     * Lets a caller inside a Row call the object like a composable function; it passes its
     * RowScope so that renderKeyRow can use weight.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) { renderKeyRow() }
}
