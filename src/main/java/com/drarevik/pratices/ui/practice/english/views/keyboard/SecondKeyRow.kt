/*
 * Draws the second row of a custom keyboard in a Compose Row. The letters come from index 1 of
 * rowList, and each becomes a key of weight 1 between two spacers of weight 0.5. Each key gets a
 * remembered KeyClickAction that shares the same states, lock flag and debounce time.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import kotlinx.coroutines.CoroutineScope

internal class SecondKeyRow(
    private val rowList: State<List<List<Char>>>,
    private val rowIndex: MutableIntState,
    private val model: PracticeBaseViewModel?,
    private val scope: CoroutineScope,
    private val textState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val eventState: State<(CustomKeyboardEvent) -> Unit>,
    private val isLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) {
    @Composable
    internal fun RowScope.renderKeyRow() {
        // With nine letters and nothing else in the Row, the weights total 0.5 + 9 + 0.5 = 10, so
        // each key takes a tenth of the width.
        Spacer(modifier = Modifier.weight(0.5f))

        fun alphabetList(rowList: State<List<List<Char>>>): List<Char> {
            // rowList must hold at least two rows, or this index throws IndexOutOfBoundsException.
            return rowList.value[1]
        }

        alphabetList(rowList).forEach { char ->
            renderKey(
                key = char.toString(),
                modifier = Modifier.weight(1f),
                keyboardType = rowIndex,
                // The click handler is kept across recompositions while its inputs stay the same
                onClick = remember(model, scope, textState, stringState, eventState, char) {
                    KeyClickAction(
                        model,
                        char,
                        textState,
                        stringState,
                        eventState,
                        scope,
                        isLocked,
                        debounceMillis
                    )
                }
            )
        }

        Spacer(modifier = Modifier.weight(0.5f))
    }

    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) { renderKeyRow() }
}
