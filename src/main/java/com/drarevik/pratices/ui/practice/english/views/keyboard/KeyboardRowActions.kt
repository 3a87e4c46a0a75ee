package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Helpers of the keyboard row classes (FirstKeyRow … FourthKeyRow and their key actions). They
 * hand on to the keyboard's own key handling in CustomKeyboard.kt.
 */

/**
 * Runs [onAction] unless the keys are locked or the question audio is about to play; the lock then
 * holds the keys for [debounceMillis].
 */
internal fun onDebouncedKeyAction(
    model: PracticeBaseViewModel?,
    scope: CoroutineScope?,
    isLocked: MutableState<Boolean>,
    debounceMillis: Long,
    onAction: () -> Unit
) {
    if (isLocked.value || model?.audioReady?.value == true) return
    isLocked.value = true
    onAction()
    if (scope != null) {
        scope.launch {
            delay(debounceMillis)
            isLocked.value = false
        }
    } else {
        isLocked.value = false
    }
}

internal fun onCharInput(
    model: PracticeBaseViewModel?,
    textState: State<MutableState<TextFieldValue>>,
    stringState: State<MutableState<String>>,
    eventState: State<(CustomKeyboardEvent) -> Unit>,
    char: Char
) = handleInput(model, textState, stringState, eventState, char)

internal fun onBackspaceClick(
    model: PracticeBaseViewModel?,
    textState: State<MutableState<TextFieldValue>>,
    stringState: State<MutableState<String>>,
    eventState: State<(CustomKeyboardEvent) -> Unit>
) = handleBackspace(model, textState, stringState, eventState)

/** The current event handler held by [onEvent]. */
internal fun getOnEventFunction(onEvent: State<(CustomKeyboardEvent) -> Unit>): (CustomKeyboardEvent) -> Unit =
    onEvent.value

/** The current rows of letters held by [keyRows]. */
internal fun getKeyRowList(keyRows: State<List<List<Char>>>): List<List<Char>> = keyRows.value

@Composable
internal fun renderKey(
    key: String,
    modifier: Modifier = Modifier,
    keyboardType: MutableIntState? = null,
    onClick: () -> Unit
) = Key(value = key, modifier = modifier, keyboardType = keyboardType, onClick = onClick)

@Composable
internal fun renderLongPressIconKey(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongPress: () -> Unit
) = LongPressIconKey(modifier = modifier, onClick = onClick, onLongPress = onLongPress)
