/*
 * Lays out the bottom keyboard row inside a caller-supplied RowScope: a keyboard-type toggle
 * column, a space key and a return key. The toggle icon is picked from the current keyboardType
 * value. Tapping either the icon or its label builds and runs a ToggleKeyboardTypeAction with the
 * same viewModel and keyboardType. The space key is drawn through renderKey and the return key
 * through CustomButton, with HandleSpaceKeyAction and HandleEnterKeyAction as their click
 * handlers, rebuilt on each composition. Both of those actions receive the same scope,
 * keyboardLocked flag and debounceMillis, so they share one lock state. The return key's label and
 * enabled flag come from buttonLabel.value and viewModel?.backEnabled.
 */
package com.drarevik.pratices.ui.practice.english.views.keyboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.pratices.ui.practice.PracticeBaseViewModel
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.projectbase.model.KeyboardType
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.KeyboardReturnColor
import com.tortetra.ui.theme.KeyboardReturnDisabledColor
import com.tortetra.ui.theme.KeyboardReturnDisabledTitleColor
import com.tortetra.ui.theme.KeyboardReturnPressedColor
import com.tortetra.ui.theme.KeyboardReturnPressedDisabledColor
import com.tortetra.ui.theme.KeyboardReturnTitleColor
import com.tortetra.ui.theme.customTextStyle

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the bottom keyboard row: keyboard type toggle, space key and return key.
 */
internal class FourthKeyRow(
    private val keyboardType: MutableIntState?,
    private val viewModel: PracticeBaseViewModel?,
    private val scope: CoroutineScope,
    private val inputState: State<MutableState<TextFieldValue>>,
    private val stringState: State<MutableState<String>>,
    private val onEventState: State<(CustomKeyboardEvent) -> Unit>,
    private val buttonLabel: MutableState<String>,
    private val keyboardLocked: MutableState<Boolean>,
    private val debounceMillis: Long
) {

    /**
     * Composable entry point, called like a function with the enclosing Row's scope; RowScope
     * arrives as a parameter rather than a receiver, which is why the body needs with(rowScope).
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Brings Modifier.weight into scope; the weights 2.5, 5 and 2.5 total 10, so the toggle
        // column, space key and return key split the row's remaining width 25%, 50% and 25%.
        with(rowScope) {
        // Controls: toggle icon and its label (weight 2.5)
        Column(modifier = Modifier.weight(2.5f).fillMaxHeight(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Toggle key icon
            Image(
                painter = painterResource(id = when (keyboardType?.intValue) {
                    // A null keyboardType makes intValue null, which matches neither entry and
                    // falls through to the default icon, as does any int other than these two
                    // values.
                    KeyboardType.ENG_COLOR.value -> Res.R.mipmap.keyboard_toggle_color
                    KeyboardType.ENG_YUAN.value -> Res.R.mipmap.keyboard_toggle_yuan
                    else -> Res.R.mipmap.keyboard_toggle_default
                }),
                contentDescription = null,
                modifier = Modifier
                    .width(38.dp)
                    .height(27.dp)
                    .clickableNoRippleNoDelay {
                        // A fresh action is constructed on every tap and invoked at once with the
                        // current viewModel and keyboardType.
                        ToggleKeyboardTypeAction(viewModel, keyboardType)()
                    }
            )
            // Toggle key text
            Text(
                text = Res.R.string.keyboard_toggle_label.getString(),
                style = customTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = 12.sp
                ),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .clickableNoRippleNoDelay {
                        // Mirrors the icon's handler so the label is a second tap target for the
                        // same toggle; a change to one handler should be made to both.
                        ToggleKeyboardTypeAction(viewModel, keyboardType)()
                    }
            )
        }

        // Space (weight 5)
        renderKey(
            key = "space",
            modifier = Modifier.weight(5f),
            keyboardType = keyboardType,
            onClick = HandleSpaceKeyAction(viewModel, inputState, stringState, onEventState, scope, keyboardLocked, debounceMillis)
        )

        // Return key (weight 2.5)
        CustomButton(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .weight(2.5f),
            height = 46,
            shadowHeight = 4,
            cornerRadius = 8,
            text = buttonLabel.value,
            textStyle = customTextStyle(KeyboardReturnTitleColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            backgroundColor = KeyboardReturnColor,
            shadowColor = KeyboardReturnPressedColor,
            isEnable = viewModel?.backEnabled,
            backgroundColorDisabled = KeyboardReturnDisabledColor,
            shadowColorDisabled = KeyboardReturnPressedDisabledColor,
            disabledTextStyle = customTextStyle(
                color = KeyboardReturnDisabledTitleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            ),
            onClick = HandleEnterKeyAction(onEventState, viewModel, scope, keyboardLocked, debounceMillis)
        )
        }
    }
}
