/*
 * Renders a Compose on-screen keyboard for spelling practice and turns key presses into
 * CustomKeyboardEvent values that the caller applies to its own text state. CustomKeyboard builds
 * three letter rows and a confirm key from Key, KeyboardRow and LongPressIconKey, with the last
 * letter row flanked by a shift key and a backspace key. Letter presses go through handleInput and
 * deletions go through handleBackspace. Both read the caller's input and target answer to pick
 * letter case, to insert the target's punctuation automatically and to size each deletion. While
 * the view model reports audioReady, the input handlers return early and a translucent mask covers
 * the keys; CustomKeyboardExample shows a caller that applies the events to a TextFieldValue.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.drarevik.pratices.ui.practice.SoundType
import com.drarevik.pratices.ui.practice.english.views.englishtextspell.SpellingTextField
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.KeyboardType
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.appTextStyle
import com.tortetra.ui.theme.keyBgColor1
import com.tortetra.ui.theme.keyBgColor2
import com.tortetra.ui.theme.keyBgColor3
import com.tortetra.ui.theme.keyBgColor4
import com.tortetra.ui.theme.keyBgColorDefault
import com.tortetra.ui.theme.keyFgColor1
import com.tortetra.ui.theme.keyFgColor2
import com.tortetra.ui.theme.keyFgColor3
import com.tortetra.ui.theme.keyFgColor4
import com.tortetra.ui.theme.keyFgColorDefault
import com.tortetra.ui.theme.maskColor
import com.tortetra.ui.widget.safeNavigationBarsPadding
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Demo host that owns the text, shift flag, visibility flag, target and keyboard type, and applies
 * each CustomKeyboardEvent to the TextFieldValue; the keyboard functions in this file only emit
 * events and never write the text themselves.
 */
@Composable
fun CustomKeyboardExample() {
    val input = remember { mutableStateOf(TextFieldValue()) }
    val shifted = remember { mutableStateOf(false) }
    val showKeyboard = remember { mutableStateOf(true) }
    // The target drives auto-punctuation and case: with "Keyboard--Test", typing up to "Keyboard"
    // makes the keyboard append "--" and show uppercase keys for the following "T".
    val targetAnswer = remember { mutableStateOf("Keyboard--Test") }
    val keyboardType = remember { mutableIntStateOf(KeyboardType.ENG_COLOR.value) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeStatusBarsPadding()
    ) {
        Spacer(modifier = Modifier.height(100.dp))
        Text("自定义键盘输入框:", fontWeight = FontWeight.Bold)
        // Read-only, so text changes arrive only through onEvent below; tapping the field sets
        // showKeyboard back to true after a Hide event.
        BasicTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier
                .border(1.dp, Color.Black, RoundedCornerShape(4.dp))
                .padding(12.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { showKeyboard.value = true })
                .background(Color.White),
            readOnly = true,
            textStyle = appTextStyle(fontSize = 24.sp)
        )
        Row(
            modifier = Modifier.padding(horizontal = spacingSize).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
        ) {
            SpellingTextField(
                prompt = "Keyboard--Test",
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.background(Color.White),
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // Hiding removes CustomKeyboard from composition, so its remembered state, including the
        // shift lock, starts fresh when it is shown again.
        if (showKeyboard.value) {
            CustomKeyboard(
                shifted = shifted.value,
                input = input,
                targetAnswer = targetAnswer,
                keyboardType = keyboardType,
                onEvent = { event ->
                    when (event) {
                        is CustomKeyboardEvent.Key -> {
                            val text = input.value.text
                            // Caps the text at 44 characters; return@CustomKeyboard leaves only
                            // this onEvent lambda, so the key is dropped and the shift flag is
                            // left as it is.
                            if (text.length >= 44)
                                return@CustomKeyboard
                            // Replaces the current selection with the typed char and puts the
                            // cursor right after it: with a collapsed cursor at 3 in "abcd",
                            // typing "x" gives "abcxd" with the cursor at 4.
                            val newText = text.replaceRange(
                                input.value.selection.start,
                                input.value.selection.end,
                                event.char.toString()
                            )
                            val newCursor = input.value.selection.start + 1
                            input.value = input.value.copy(
                                text = newText, selection = TextRange(newCursor)
                            )
                            // Shift acts once here: any typed key clears the manual shift flag.
                            if (shifted.value) {
                                shifted.value = false
                            }
                        }

                        is CustomKeyboardEvent.Backspace -> {
                            val text = input.value.text
                            // Deletes the single character before selection.start; at position 0
                            // or on empty text nothing changes, so the Backspace that
                            // handleBackspace sends at cursor 0 is ignored here.
                            if (text.isNotEmpty() && input.value.selection.start > 0) {
                                val newCursor = input.value.selection.start - 1
                                val newText = text.removeRange(newCursor, input.value.selection.start)
                                input.value = input.value.copy(
                                    text = newText, selection = TextRange(newCursor)
                                )
                            }
                        }

                        is CustomKeyboardEvent.Enter -> {

                        }

                        is CustomKeyboardEvent.Shift -> {
                            // This flag only reaches the layout when no input and target pair is
                            // passed; here both are passed, so shiftedState follows the target
                            // instead.
                            shifted.value = !shifted.value
                        }

                        is CustomKeyboardEvent.Hide -> {
                            showKeyboard.value = false
                        }
                    }
                })
        }
    }
}

/**
 * 通用按键组件，带点击反馈
 */
@Composable
internal fun Key(
    value: String,
    modifier: Modifier = Modifier,
    keyboardType: MutableIntState? = null,
    onClick: () -> Unit
) {
    // Letter groups used to colour the keys; membership is tested on the lowercased label, so "Q"
    // and "q" get the same colours, and a label such as the confirm text matches no group.
    val row1 = remember { listOf("q", "a", "z", "m", "l", "p") }
    val pressed = remember { value.lowercase() in row1 }
    val row2 = remember { listOf("w", "s", "x", "n", "k", "o") }
    val pressed2 = remember { value.lowercase() in row2 }
    val row3 = remember { listOf("e", "d", "c", "b", "j", "i") }
    val pressed3 = remember { value.lowercase() in row3 }
    val row4 = remember { listOf("r", "f", "v", "h", "u", "t", "y", "g") }
    val pressed4 = remember { value.lowercase() in row4 }
    val row5 = remember { listOf("a", "u", "i", "o", "e") }
    val pressed5 = remember { value.lowercase() in row5 }

    // Under ENG_COLOR the groups are checked in order, so a letter in two groups takes the first:
    // "a" is in both row1 and row5 and gets keyFgColor1. ENG_YUAN only highlights row5 (a, u, i,
    // o, e) with keyFgColor2, and any other type or a null keyboardType gives the default.
    val bgColor: Color = when {
        keyboardType?.intValue == KeyboardType.ENG_COLOR.value -> when {
            pressed -> keyFgColor1
            pressed2 -> keyFgColor2
            pressed3 -> keyFgColor3
            pressed4 -> keyFgColor4
            else -> keyFgColorDefault
        }

        keyboardType?.intValue == KeyboardType.ENG_YUAN.value -> when {
            pressed5 -> keyFgColor2
            else -> keyFgColorDefault
        }

        else -> keyFgColorDefault
    }

    // Same group logic as bgColor but picks from the keyBg palette; this colour and bgColor are
    // passed to CustomButton as the pair after the text style.
    val pressedColor: Color = when {
        keyboardType?.intValue == KeyboardType.ENG_COLOR.value -> when {
            pressed -> keyBgColor1
            pressed2 -> keyBgColor2
            pressed3 -> keyBgColor3
            pressed4 -> keyBgColor4
            else -> keyBgColorDefault
        }

        keyboardType?.intValue == KeyboardType.ENG_YUAN.value -> when {
            pressed5 -> keyBgColor2
            else -> keyBgColorDefault
        }

        else -> keyBgColorDefault
    }
    // Highlighted keys get keyFgColorDefault text, and every other key a fixed ARGB colour.
    val fontColor = when {
        keyboardType?.intValue == KeyboardType.ENG_COLOR.value -> when {
            (pressed || pressed2 || pressed3 || pressed4) -> keyFgColorDefault
            else -> Color(0xFF4C4C4C)
        }

        keyboardType?.intValue == KeyboardType.ENG_YUAN.value -> when {
            pressed5 -> keyFgColorDefault
            else -> Color(0xFF4C4C4C)
        }

        else -> Color(0xFF4C4C4C)
    }
    // Each colour animates over 800 ms, so changing keyboardType at runtime fades keys between
    // palettes instead of switching at once.
    val animatedBg by animateColorAsState(
        targetValue = bgColor,
        animationSpec = tween(800),
        label = "KeyFgColor"
    )
    val animatedPressedBg by animateColorAsState(
        targetValue = pressedColor,
        animationSpec = tween(800),
        label = "KeyBgColor"
    )
    val animatedFontBg by animateColorAsState(
        targetValue = fontColor,
        animationSpec = tween(800),
        label = "KeyFontColor"
    )
    Box(
        modifier = modifier
            .padding(horizontal = 2.dp)
            .fillMaxHeight(),
        contentAlignment = Alignment.Center // 正中心对齐
    ) {
        CustomButton(
            Modifier.fillMaxWidth(),
            46,
            4,
            8,
            value,
            appTextStyle(
                color = animatedFontBg, fontSize = 22.sp, fontWeight = FontWeight.Bold
            ),
            animatedPressedBg,
            animatedBg,
        ) { onClick() }
    }
}


/**
 * Each row is 46 dp tall with 4 dp padding above and below, so it takes 54 dp; four rows give the
 * 216 dp used for the mask in CustomKeyboard.
 */
@Composable
internal fun KeyboardRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.SpaceEvenly,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth()
            .height(46.dp),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

/**
 * 长按图标按键
 */
@Composable
internal fun LongPressIconKey(
    modifier: Modifier = Modifier, onClick: () -> Unit, onLongPress: () -> Unit
) {
    // Press interactions are emitted by hand from detectTapGestures into this source, since no
    // clickable modifier is attached; collecting isPressed drives the 1.2x scale while the key is
    // held.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(targetValue = if (isPressed) 1.2f else 1f, label = "LpScale")
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .padding(horizontal = 2.dp)
            .fillMaxHeight()
            .graphicsLayer(scaleX = scale, scaleY = scale)
            .pointerInput(Unit) {
                // Each press starts two coroutines on the composition scope: pressJob fires
                // onLongPress once after 250 ms, and the second waits for the release and decides
                // whether the press was a tap.
                detectTapGestures(onPress = { offset ->
                    val press = PressInteraction.Press(offset)
                    interactionSource.tryEmit(press)
                    val pressJob = scope.launch {
                        delay(250)
                        onLongPress()
                    }
                    scope.launch {
                        // Timing starts when this coroutine begins. A release within 200 ms counts
                        // as a tap, and onClick runs after a further 200 ms delay; a press still
                        // held at 250 ms has already fired onLongPress once, and holding does not
                        // repeat it.
                        val start = System.currentTimeMillis()
                        try {
                            // A cancelled gesture is turned into a CancellationException so the
                            // catch emits PressInteraction.Cancel, which resets isPressed and the
                            // scale.
                            if (!tryAwaitRelease()) throw CancellationException()
                            interactionSource.tryEmit(PressInteraction.Release(press))
                            // Cancelling here stops the pending long press when the finger lifts
                            // before 250 ms.
                            pressJob.cancel()
                            val end = System.currentTimeMillis()
                            if (end - start < 200) {
                                delay(200)
                                onClick()
                            }
                        } catch (e: CancellationException) {
                            interactionSource.tryEmit(PressInteraction.Cancel(press))
                            pressJob.cancel()
                        }
                    }.invokeOnCompletion {
                        // 确保协程完成后取消长按任务
                        pressJob.cancel()
                    }
                })
            }, contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(Res.R.mipmap.ic_backspace),
            modifier = Modifier
                .width(36.dp)
                .height(32.dp),
            contentDescription = null,
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Reads input and targetAnswer only to compute shift and to steer handleInput and handleBackspace,
 * and reports every key through onEvent. When either is null, letters are sent lowercase and the
 * shown case comes from the shifted parameter.
 */
@Composable
fun CustomKeyboard(
    modifier: Modifier = Modifier,
    shifted: Boolean = false,
    input: MutableState<TextFieldValue>? = null,
    targetAnswer: MutableState<String>? = null,
    keyboardType: MutableIntState? = null,
    viewModel: PracticeBaseViewModel? = null,
    nextBtnText: MutableState<String> = mutableStateOf(getString(Res.R.string.next)),
    onEvent: (CustomKeyboardEvent) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Lock set by handleDebouncedKeyAction so that a burst of taps on the shift key emits at most
    // one Shift per 50 ms window; the lambda reads the delegated state at click time, not at
    // composition.
    var isKeyboardLocked by remember { mutableStateOf(false) }

    // rememberUpdatedState lets the key lambdas read the latest input, target and onEvent,
    // including the lambdas captured by LongPressIconKey's pointerInput(Unit) block, which is
    // never restarted.
    val currentInputContent = rememberUpdatedState(input)
    val currentTargetAnswer = rememberUpdatedState(targetAnswer)
    val currentOnEvent = rememberUpdatedState(onEvent)

    // Shift is derived by skipping over non-letters in the target, starting at the current text
    // length, and using the case of the next letter. With target "Keyboard--Test" and text
    // "Keyboard" (length 8), positions 8 and 9 hold "-" and position 10 holds "T", so the keys
    // show uppercase. With text "K", the next letter is "e" and the keys show lowercase. Reading
    // the text inside derivedStateOf makes it recompute as the text changes.
    val shiftedState = remember(shifted, input, targetAnswer) {
        derivedStateOf {
            val inputValue = currentInputContent.value
            val targetValue = currentTargetAnswer.value
            if (inputValue != null && targetValue != null) {
                val target = targetValue.value
                val inputLength = inputValue.value.text.length
                var firstLetter = inputLength
                while (firstLetter < target.length && !target[firstLetter].isLetter()) {
                    firstLetter++
                }
                // Past the end of the target, or when only non-letters remain, shift is off.
                if (firstLetter < target.length && target[firstLetter].isLetter()) {
                    target[firstLetter].isUpperCase()
                } else {
                    false
                }
            } else {
                shifted
            }
        }
    }

    // Rebuilt only when the derived shift flips, so every row is recased as a whole.
    val keyRows by remember(shiftedState.value) {
        derivedStateOf {
            val currentShifted = shiftedState.value
            listOf("qwertyuiop", "asdfghjkl", "zxcvbnm").map { row ->
                row.map { if (currentShifted) it.uppercaseChar() else it }
            }
        }
    }
    // Holds the key column and the optional mask; the mask has no constraints, so it is placed at
    // the layout's top and lies over the key column.
    ConstraintLayout(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clickableNoRipple(
                onClick = {
                    // 拦截点击，避免穿透到下层
                })
            .background(Color(0xFFE9E7FF))
            .safeNavigationBarsPadding()
            .padding(horizontal = 2.dp, vertical = 4.dp)
    ) {
        val (keysRef, maskRef) = createRefs()
        Column(
            modifier = Modifier.constrainAs(keysRef) {
                top.linkTo(parent.top)
            }
        ) {
            KeyboardRow(
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                keyRows[0].forEach { ch ->

                    Key(
                        value = ch.toString(),
                        modifier = Modifier.weight(1f),
                        keyboardType = keyboardType
                    ) {
                        // The displayed char is passed on, but handleInput re-derives its case
                        // from the target when one is present.
                        handleInput(viewModel, currentInputContent, currentTargetAnswer, currentOnEvent, ch)

                    }
                }
            }
            KeyboardRow(
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                keyRows[1].forEach { ch ->
                    Key(
                        value = ch.toString(),
                        modifier = Modifier.weight(1f),
                        keyboardType = keyboardType
                    ) {
                        handleInput(viewModel, currentInputContent, currentTargetAnswer, currentOnEvent, ch)
                    }
                }
            }
            KeyboardRow(
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Emits Shift on a tap through the 50 ms lock; a long press deletes like
                // backspace.
                LongPressIconKey(
                    onClick = {
                        handleDebouncedKeyAction(
                            viewModel,
                            coroutineScope,
                            isKeyboardLocked,
                            onDisabledChange = { isKeyboardLocked = it }) {
                            currentOnEvent.value(CustomKeyboardEvent.Shift)
                        }
                    },
                    onLongPress = {
                        handleBackspace(
                            viewModel,
                            currentInputContent,
                            currentTargetAnswer,
                            currentOnEvent
                        )
                    },
                )
                keyRows[2].forEach { ch ->
                    Key(
                        value = ch.toString(),
                        modifier = Modifier.weight(1f),
                        keyboardType = keyboardType
                    ) {
                        handleInput(viewModel, currentInputContent, currentTargetAnswer, currentOnEvent, ch)
                    }
                }
                // Deletes on a tap and, once held for 250 ms, deletes one more time through the
                // same path.
                LongPressIconKey(
                    onClick = {
                        handleBackspace(
                            viewModel, currentInputContent, currentTargetAnswer, currentOnEvent
                        )
                    },
                    onLongPress = {
                        handleBackspace(
                            viewModel, currentInputContent, currentTargetAnswer, currentOnEvent
                        )
                    },
                )
            }
            // Confirm key labelled with nextBtnText; it emits Enter directly with no audioReady
            // check of its own, and while audioReady is true the mask covers it.
            KeyboardRow(horizontalArrangement = Arrangement.SpaceEvenly) {
                Key(
                    value = nextBtnText.value, modifier = Modifier.weight(1f), keyboardType = keyboardType

                ) {
                    currentOnEvent.value(CustomKeyboardEvent.Enter)
                }
            }
        }
        // The mask's 216 dp height matches the four 54 dp rows, and its empty click handler
        // absorbs taps, so no key beneath it receives them while audioReady is true.
        if (viewModel?.audioReady?.value == true) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(216.dp)
                    .background(maskColor.copy(alpha = 0.5f))
                    .clickableNoRipple(
                        onClick = {

                        }
                    )
            )
        }
    }

}

internal fun handleBackspace(
    model: PracticeBaseViewModel?,
    currentInput: State<MutableState<TextFieldValue>?>,
    currentTargetAnswer: State<MutableState<String>?>,
    currentOnEvent: State<(CustomKeyboardEvent) -> Unit>
) {
    // Ignored while the view model reports audioReady.
    if (model?.audioReady?.value == true) return
    val inputState = currentInput.value
    val targetState = currentTargetAnswer.value
    val onEventFunc = currentOnEvent.value
    if (inputState != null && targetState != null) {
        val input = inputState.value
        val target = targetState.value
        // Works from the cursor, not the text length; at 0 a single Backspace still goes out with
        // its sound, and the caller decides what to do with it.
        val cursor = input.selection.start
        if (cursor <= 0) {
            model?.playSound(SoundType.DELETE)
            onEventFunc(CustomKeyboardEvent.Backspace)
            return
        }
        // Walks back from the char before the cursor over target chars that are neither letters
        // nor spaces, so auto-inserted punctuation is removed together with the letter before it.
        // With target "Keyboard--Test" and cursor 10, i moves from 9 to 7, and count is 10 - 7 =
        // 3, which removes "--" and "d". At cursor 11 the char at 10 is "T", so count is 1.
        var wordStart = cursor - 1
        var i = wordStart
        // A cursor beyond the target's length skips the loop, giving a count of 1.
        while (i >= 0 && i < target.length) {
            val c = target[i]
            if (!isWordBreakChar(c)) break
            i--
            wordStart = i
        }
        // wordStart drops below 0 only when punctuation runs back to index 0 of the target, and
        // then one char is removed.
        val count = if (wordStart < 0 || cursor - wordStart <= 0) 1 else cursor - wordStart
        // Sends count separate Backspace events, each with its own DELETE sound; the caller must
        // apply each event before the next, as the example's handler does synchronously.
        repeat(count) {
            model?.playSound(SoundType.DELETE)
            onEventFunc(CustomKeyboardEvent.Backspace)
        }
    } else {
        // Without a target, each press deletes one char.
        model?.playSound(SoundType.DELETE)
        onEventFunc(CustomKeyboardEvent.Backspace)
    }
}

// 通用的带禁用逻辑的按键处理函数
private fun handleDebouncedKeyAction(
    model: PracticeBaseViewModel?,
    scope: CoroutineScope,
    isDisabled: Boolean,
    onDisabledChange: (Boolean) -> Unit,
    disabledDuration: Long = 50L,
    action: () -> Unit
) {
    // Drops the call while locked or while audioReady; otherwise it locks, runs the action at once
    // and unlocks after disabledDuration (50 ms by default) on the given scope.
    if (isDisabled || model?.audioReady?.value == true) return
    onDisabledChange(true)
    action()
    scope.launch {
        delay(disabledDuration)
        onDisabledChange(false)
    }
}

internal fun handleInput(
    model: PracticeBaseViewModel?,
    currentInput: State<MutableState<TextFieldValue>?>,
    currentTargetAnswer: State<MutableState<String>?>,
    currentOnEvent: State<(CustomKeyboardEvent) -> Unit>,
    ch: Char
) {
    // Ignored while the view model reports audioReady; unlike handleBackspace, no sound is played
    // here.
    if (model?.audioReady?.value == true) return
    val inputState = currentInput.value
    val targetState = currentTargetAnswer.value
    val onEventFunc = currentOnEvent.value
    if (inputState != null && targetState != null) {
        val target = targetState.value
        // The target position is the text length, not the cursor.
        var idx = inputState.value.text.length
        Logger.d("CustomKeyboard", "---------handleInputInternal target answer: $target")
        // Beyond the target, the char is sent lowercase with nothing added.
        if (idx >= target.length) {
            onEventFunc(CustomKeyboardEvent.Key(ch.lowercaseChar()))
            return
        }

        // First emits any punctuation the target expects at this position, so the user never types
        // it.
        while (idx < target.length) {
            val c = target[idx]
            if (isWordBreakChar(c)) {
                onEventFunc(CustomKeyboardEvent.Key(c))
                idx++
            } else {
                break
            }
        }
        // After the loop above, the slot holds a letter or a space: a letter slot sets the case of
        // the pressed key, a space slot gets the pressed char unchanged, and a slot past the end
        // gets lowercase.
        val toSend = if (idx < target.length) {
            val expected = target[idx]
            if (expected.isLetter()) {
                if (expected.isUpperCase()) ch.uppercaseChar() else ch.lowercaseChar()
            } else {
                ch
            }
        } else {
            ch.lowercaseChar()
        }
        onEventFunc(CustomKeyboardEvent.Key(toSend))
        val newIdx = idx + 1
        // Then appends the punctuation that follows in the target, up to the next letter or space.
        // With target "Keyboard--Test" and text "Keyboar", "d" is sent and then "-" twice, leaving
        // "Keyboard--", so the next press lands on "T" and is sent uppercase.
        for (i in newIdx until target.length) {
            val c = target[i]
            if (isWordBreakChar(c)) {
                onEventFunc(CustomKeyboardEvent.Key(c))
            } else {
                break
            }
        }
    } else {
        onEventFunc(CustomKeyboardEvent.Key(ch.lowercaseChar()))
    }
}

/**
 * Letters and spaces are typed by the user; every other char, digits included, is inserted by
 * handleInput and removed in groups by handleBackspace.
 */
private fun isWordBreakChar(c: Char): Boolean {
    return !c.isLetter() && c != ' '
}
