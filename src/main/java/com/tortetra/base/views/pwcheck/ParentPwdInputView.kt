/*
 * A full-screen parent passcode screen. It gets a view model, hands that model's state holders to
 * a four-digit entry field, and shows a hint, a reset link and a lockout dialog from the same
 * states. The entry field keeps its own TextFieldValue and copies the digits into the shared code
 * state. It calls back once every slot is filled, and the view model's check then runs. When the
 * view model raises the error count, the field flashes a red overlay three times, clears the input
 * and hides the hint.
 */
package com.tortetra.base.views.pwcheck

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.R
import com.tortetra.base.views.common.CommonVerifyDialog
import com.tortetra.common.util.getString2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.ThemeTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay

@Composable
fun ParentPwdInputView(hasPwdChecked: MutableState<Boolean>) {
    // The fixed key makes the same view model instance come back from its owner on recomposition.
    // The factory gets the current resources and the caller's hasPwdChecked state, so the view
    // model can report a successful check back to the caller.
    val vModel = viewModel<ParentPWDInputViewModel>(key = "ParentPwdInputView", factory = ParentPWDInputVMFactory(LocalResources.current, hasPwdChecked))
    Column(
        modifier = Modifier.fillMaxSize().background(color = Color(0xFF9289F2)).clickableNoRipple {  }.safeStatusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.padding(start = 25.dp, top = 70.dp, end = 25.dp), contentAlignment = Alignment.TopStart) {
            Text(text = getString2(R.string.P3), style = customTextStyle(fontSize = 28.sp, lineHeight = 40.sp, color = Color.White))
            Text(modifier = Modifier.padding(top = 40.dp), text = getString2(R.string.M3), style = customTextStyle(fontSize = 14.sp, lineHeight = 28.sp, color = Color.White))
            // The start padding pushes the image to the right while the two texts stay at the top
            // start. All three children of this Box overlap each other.
            Image(modifier = Modifier.padding(start = 274.dp).width(50.dp).height(68.63.dp), painter = painterResource(R.mipmap.S), contentDescription = "Parent Pwd Input")
        }

        // The callback reads pwdText after the field has already written the full text into it,
        // because the field sets code before it invokes onCodeInputDone.
        ParentPwdView(modifier = Modifier.padding(start = 12.dp, top = 24.dp, end = 12.dp), code = vModel.pwdText, errorCount = vModel.attemptCount, showErrorHint = vModel.hintVisible, hideKeyboard = vModel.pwdVerified, onCodeInputDone = { vModel.checkPwd(vModel.pwdText.value) })

        Row(modifier = Modifier.padding(start = 24.dp, top = 12.dp, end = 24.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This hint stays on screen until the field's error animation finishes and sets
            // hintVisible back to false.
            if (vModel.hintVisible.value) {
                Text(text = getString2(R.string.K3), style = customTextStyle(fontSize = 12.sp, lineHeight = 24.sp, color = ThemeTextColor))
            }
            // The weighted spacer keeps the reset link at the right end whether or not the hint is
            // shown.
            Spacer(Modifier.weight(1f))
            Text(modifier = Modifier.clickableNoRipple { ZNavigator.navigate("parent_pwd_reset_page") }, text = getString2(R.string.L3), style = customTextStyle(fontSize = 12.sp, lineHeight = 24.sp, color = ThemeTextColor))
        }
    }

    // Every callback is empty and outside clicks do not dismiss the dialog, so nothing in this
    // screen closes it once lockedOut is true.
    CommonVerifyDialog(
        showDialog = vModel.lockedOut, content = getString2(R.string.N3), confirmText = getString2(R.string.Z1),
        dismissOnClickOutside = false,
        onCancel = {}, onConfirm = {}, onExtra = {}
    )
}

/**
 * Draws codeLength boxes over a hidden BasicTextField, one digit per box, with a blinking cursor
 * in the first empty box. The typed text flows one way, from the local field value into code.
 * Input is limited to digits and capped at codeLength. When errorCount rises, the boxes flash and
 * the input resets.
 */
@Composable
fun ParentPwdView(
    modifier: Modifier = Modifier,
    code: MutableState<String>,
    codeLength: Int = 4,
    errorCount: MutableIntState,
    showErrorHint: MutableState<Boolean>,
    hideKeyboard: MutableState<Boolean> = mutableStateOf(false),
    onCodeInputDone: () -> Unit
) {
    // The field value is seeded from code only on first composition. Later outside writes to code
    // are not pulled back into the field.
    val textFieldValue = remember { mutableStateOf(TextFieldValue(code.value)) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Runs from 0 to 1 and sets the alpha of the red overlay in every box.
    val animatable = remember { Animatable(0f) }

    // This runs again each time hideKeyboard changes, and it hides the keyboard only when the new
    // value is true.
    LaunchedEffect(hideKeyboard.value) {
        if (hideKeyboard.value) { keyboardController?.hide() }
    }

    val isCursorVisible = remember { mutableStateOf(false) }
    // The key never changes, so the loop lives as long as the composable. Toggling every 500 ms
    // gives the cursor a blink period of one second.
    LaunchedEffect(true) {
        while (true) { delay(500); isCursorVisible.value = !isCursorVisible.value }
    }

    // TextFieldValue also changes when only the selection changes. The text comparison skips those
    // changes, so the callback is not fired twice for the same digits. For example, typing the
    // fourth digit of "1234" writes "1234" to code and then calls onCodeInputDone.
    LaunchedEffect(textFieldValue.value) {
        if (code.value != textFieldValue.value.text) {
            code.value = textFieldValue.value.text
            if (textFieldValue.value.text.length == codeLength) {
                onCodeInputDone()
            }
        }
    }

    // A count of zero or less skips the flash, so the first composition with no errors draws
    // nothing. Each new count restarts the effect and cancels any flash still running.
    LaunchedEffect(errorCount.intValue) {
        if (errorCount.intValue <= 0) return@LaunchedEffect
        val animationSpec = tween<Float>(durationMillis = 300)
        // Three fade-in and fade-out cycles of 300 ms each take 1800 ms in total before the input
        // is cleared.
        repeat(3) {
            animatable.animateTo(targetValue = 1f, animationSpec = animationSpec)
            animatable.animateTo(targetValue = 0f, animationSpec = animationSpec)
        }
        // Clearing the text makes the effect above write an empty string into code. That does not
        // call onCodeInputDone, since 0 is not codeLength.
        textFieldValue.value = textFieldValue.value.copy(text = "", selection = TextRange(0))
        showErrorHint.value = false
        // The loop already ends at 0, and this snap makes sure the overlay stays hidden.
        animatable.snapTo(0f)
    }

    // Non-digits are removed from each edit. If the digits left are longer than codeLength, the
    // edit is thrown away and the old value stays, so pasting "12345" changes nothing. The cursor
    // is always moved to the end.
    BasicTextField(
        value = textFieldValue.value, onValueChange = { newTextFieldValue ->
            val filteredValue = newTextFieldValue.text.filter { it.isDigit() }
            if (filteredValue.length <= codeLength) { textFieldValue.value = newTextFieldValue.copy(text = filteredValue, selection = TextRange(filteredValue.length)) }
        },
        modifier = modifier.focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { keyboardController?.hide() }
        ),
        decorationBox = { innerTextField ->
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The char is null for each box at or past the typed length, and such a box shows
                // either the cursor or nothing.
                repeat(codeLength) { index ->
                    val char = when {
                        index < textFieldValue.value.text.length -> textFieldValue.value.text[index]
                        else -> null
                    }

                    Box(
                        modifier = Modifier.padding(horizontal = 12.dp).weight(1f).height(91.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xA5EAEBF6)),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(modifier = Modifier.alpha(animatable.value).clip(RoundedCornerShape(12.dp)).fillMaxSize().background(color = Color(0x4DFFAB78)).border(1.4.dp, Color(0xFFFF8B87), shape = RoundedCornerShape(12.dp)))

                        // Show the character or the blinking cursor
                        if (char != null) {
                            Text(
                                modifier = Modifier.padding(bottom = 5.dp), text = char.toString(),
                                style = customTextStyle(fontSize = 42.sp, color = ThemeTextColor, fontWeight = FontWeight.Bold).copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                            )
                        } else if (index == textFieldValue.value.text.length && isCursorVisible.value) {
                            // The cursor appears only in the box at the typed length, and only
                            // during the visible half of the blink. When all boxes are filled, no
                            // box shows a cursor.
                            Text(text = "|", style = customTextStyle(fontSize = 20.sp, color = Color(0xFFFFCC38), fontWeight = FontWeight.Bold).copy(platformStyle = PlatformTextStyle(includeFontPadding = false)))
                        }

                    }
                }
            }
        }
    )
}
