/*
 * Builds a password-reset flow in three screens: a six-digit verification code, then two panels
 * for a four-digit password and its confirmation. PwdResetPage stacks CodePage under two
 * AnimatedVisibility panels that follow the view model's codeVerified and loading flags. The small
 * top-level functions only flip those flags or forward to view-model calls. Every screen reuses
 * CodeView, which keeps its own TextFieldValue, copies the text into a view-model
 * MutableState<String> and fires a callback once the full length is typed. Error feedback arrives
 * through the errorCount and showErrorHint states that the caller owns, which CodeView animates
 * and then resets.
 */
package com.drarevik.shm.parent.ui.pwdreset

import Res.R
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortetra.base.spacingSize
import com.tortetra.base.views.common.CommonTitleBar
import com.tortetra.base.views.common.CustomButton
import com.tortetra.common.util.formatString
import com.tortetra.common.util.string2
import com.tortetra.navigation.ZNavigator
import com.tortetra.ui.modifier.clickable
import com.tortetra.ui.theme.AppColors
import com.tortetra.ui.theme.CodeTextColor
import com.tortetra.ui.theme.PageBackground
import com.tortetra.ui.theme.TitleTextColor
import com.tortetra.ui.theme.textStyle
import com.tortetra.ui.widget.safeStatusBarsPadding
import kotlinx.coroutines.delay

/**
 * When an argument is given it replaces the default title. Verification starts on its own once six
 * digits are in, and the resend link is swapped for a countdown while countingDown is true.
 */
@Composable
fun CodePage(viewModel: PwdResetViewModel, argument: String? = null) = Column(
    Modifier.background(PageBackground).fillMaxSize().safeStatusBarsPadding(),
    horizontalAlignment = Alignment.Start
) {
    val argString = argument ?: R.string.V3.string2
    CommonTitleBar(
        title = argString,
        backIcon = R.mipmap.l,
        backgroundColor = Color.Transparent,
        titleStyle = textStyle(
            color = TitleTextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 25.sp
        ),
        onBackClick = { navigateBack() }
    )
    Text(
        R.string.R3.string2,
        Modifier.padding(24.dp, 24.dp, 24.dp),
        style = textStyle(color = CodeTextColor, fontSize = 28.sp)
    )
    // The trailing lambda is CodeView's onCodeInputDone, so verifyCode runs when the sixth digit
    // is typed, with no button press.
    CodeView(Modifier.padding(20.dp, 14.dp, 20.dp), viewModel.code) { verifyCode(viewModel) }
    Box(
        Modifier.padding(top = 26.dp, end = 24.dp).fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // Both countingDown and countdownSeconds are view-model states, so recomposition switches
        // between the countdown text and the resend link as they change.
        if (viewModel.countingDown.value) {
            Text(
                text = R.string.O2.formatString(viewModel.countdownSeconds.intValue),
                style = textStyle(color = AppColors.primary, fontSize = 14.sp)
            )
        } else {
            Text(
                text = R.string.Q3.string2, modifier = Modifier.clickable {
                    onResendClick(viewModel)
                },
                style = textStyle(color = AppColors.primary, fontSize = 14.sp)
            )
        }
    }
}

fun navigateBack() {
    ZNavigator.back()
}

/**
 * Clearing codeVerified slides PwdResetPage1 out to the right. This function leaves
 * viewModel.password as it is.
 */
fun hideFirstDialog(viewModel: PwdResetViewModel) {
    viewModel.codeVerified.value = false
}

/**
 * Setting loading is what makes PwdResetPage slide PwdResetPage2 in over the first password panel.
 */
fun showFirstDialog(viewModel: PwdResetViewModel) {
    viewModel.loading.value = true
}

/**
 * Clearing loading slides PwdResetPage2 away. codeVerified is still true, so the first password
 * panel is visible again.
 */
fun hideSecondDialog(viewModel: PwdResetViewModel) {
    viewModel.loading.value = false
}

fun verifyCode(viewModel: PwdResetViewModel) {
    viewModel.verifyCode()
}

fun onResendClick(viewModel: PwdResetViewModel) {
    viewModel.fetchCode()
}

fun onSubmitClick(viewModel: PwdResetViewModel) {
    viewModel.checkPwd()
}

@Composable
fun CodeView(
    modifier: Modifier = Modifier,
    code: MutableState<String>,
    codeLength: Int = 6,
    boxSize: Int = 65,
    style: TextStyle = textStyle(color = CodeTextColor, fontSize = 30.sp, fontWeight = FontWeight.Bold),
    cursorStyle: TextStyle = textStyle(color = AppColors.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold),
    cornerRadius: Int = 8,
    spacing: Int = 3,
    errorCount: MutableIntState = mutableIntStateOf(0),
    showErrorHint: MutableState<Boolean> = mutableStateOf(false),
    hideKeyboard: Boolean = false,
    onCodeInputDone: () -> Unit,
) {
    // Seeded once from code.value, after which data flows one way: edits go from codeState into
    // code, and later outside writes to code are not copied back.
    val codeState = remember { mutableStateOf(TextFieldValue(code.value)) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val cursorVisible = remember { mutableStateOf(false) }

    // Blinking cursor
    LaunchedEffect(true) {
        // The loop runs until CodeView leaves composition, which cancels the effect. Flipping
        // every 500 ms gives a one-second blink cycle.
        while (true) {
            delay(500)
            cursorVisible.value = !cursorVisible.value
        }
    }

    // This also runs on selection-only changes, and the comparison skips them. With codeLength 6,
    // typing the sixth digit of "123456" fires onCodeInputDone once; deleting to "12345" and
    // typing again fires it again.
    LaunchedEffect(codeState.value) {
        if (code.value != codeState.value.text) {
            code.value = codeState.value.text
            if (code.value.length == codeLength) {
                onCodeInputDone()
                if (hideKeyboard) keyboardController?.hide()
            }
        }
    }
    // 自动聚焦
    LaunchedEffect(Unit) {
        // Focus is requested 100 ms after entering composition, so the numeric keyboard opens
        // without a tap.
        delay(100)
        focusRequester.requestFocus()
    }

    // Sets the opacity of the red error borders; at 0 they are invisible even while showErrorHint
    // is true.
    val alpha = remember { Animatable(0f) }
    // On each new error: flash the error borders three times, then clear the input
    LaunchedEffect(errorCount.intValue) {
        // The count starts at 0, so the first composition does nothing. Because the effect is
        // keyed on the count, each increment restarts the sequence: 3 × (300 + 300) ms = 1800 ms
        // of flashing before the input is cleared.
        if (errorCount.intValue > 0) {
            val spec = tween<Float>(300)
            repeat(3) {
                alpha.animateTo(1f, animationSpec = spec)
                alpha.animateTo(0f, animationSpec = spec)
            }
            // Clearing codeState runs the effect above, which writes "" into code. Length 0 never
            // equals codeLength, so no completion callback fires.
            codeState.value = codeState.value.copy(text = "", selection = TextRange(0))
            // This same state also drives the W3 mismatch text in PwdResetPage2, so resetting it
            // hides that text as well as the borders.
            showErrorHint.value = false
            alpha.snapTo(0f)
            // Reopens the keyboard that was hidden on completion, so the user can retype at once.
            if (hideKeyboard) keyboardController?.show()
        }
    }

    BasicTextField(
        value = codeState.value,
        onValueChange = { newValue ->
            val input = newValue.text.filter { it.isDigit() }
            if (input.length <= codeLength) {
                codeState.value = newValue.copy(text = input, selection = TextRange(input.length))
            }
        },
        modifier = modifier.focusRequester(focusRequester),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { keyboardController?.hide() }
        ),
        // One box per digit; the inner text field itself is not drawn
        decorationBox = {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                repeat(codeLength) { index ->
                    val char = codeState.value.text.getOrNull(index)
                    Box(
                        Modifier.padding(horizontal = 5.dp).weight(1f).size(boxSize.dp)
                            .clip(RoundedCornerShape(cornerRadius.dp))
                            .background(Color(0xFFEAEBF6)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Each box gets this overlay, but it shows only while showErrorHint is
                        // true and alpha is above 0.
                        Box(
                            Modifier.alpha(alpha.value)
                                .clip(RoundedCornerShape(cornerRadius.dp))
                                .fillMaxSize()
                                .border(
                                    2.dp,
                                    if (showErrorHint.value) Color(0xFFE33731) else Color.Transparent,
                                    RoundedCornerShape(cornerRadius.dp)
                                )
                        )
                        if (char != null) {
                            Text(
                                text = char.toString(),
                                style = style.copy(platformStyle = PlatformTextStyle(false)),
                                modifier = Modifier.padding(bottom = spacing.dp)
                            )
                        } else if (index == codeState.value.text.length && cursorVisible.value) {
                            Text(
                                text = "|",
                                style = cursorStyle.copy(platformStyle = PlatformTextStyle(false)),
                                modifier = Modifier.padding(bottom = spacing.dp)
                            )
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun PwdResetPage(argument: String? = null) {
    // The fixed key means the three screens share one view-model instance, and so share its flags
    // and text states.
    val viewModel = viewModel<PwdResetViewModel>(key = "PwdResetPage")
    // Later children draw on top, so PwdResetPage2 covers PwdResetPage1, which covers CodePage.
    // The { it } offset starts each panel one full width to the right.
    Box(Modifier.fillMaxSize()) {
        CodePage(viewModel, argument)
        AnimatedVisibility(
            viewModel.codeVerified.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it }
        ) {
            PwdResetPage1(viewModel)
        }
        AnimatedVisibility(
            viewModel.loading.value,
            enter = slideInHorizontally(tween(300)) { it },
            exit = slideOutHorizontally(tween(300)) { it }
        ) {
            PwdResetPage2(viewModel)
        }
    }
}

@Composable
fun PwdResetPage1(viewModel: PwdResetViewModel) = Column(
    Modifier.background(PageBackground).fillMaxSize()
        .clickable {}.safeStatusBarsPadding()
) {
    CommonTitleBar(
        backIcon = R.mipmap.l,
        backgroundColor = Color.Transparent,
        onBackClick = { hideFirstDialog(viewModel) }
    )
    Text(
        R.string.T3.string2,
        Modifier.padding(spacingSize, 0.dp),
        style = textStyle(color = TitleTextColor, fontSize = 28.sp, lineHeight = 40.sp)
    )
    Text(
        text = R.string.M3.string2,
        modifier = Modifier.padding(spacingSize, 1.dp, spacingSize),
        style = textStyle(color = TitleTextColor, fontSize = 14.sp, lineHeight = 28.sp)
    )
    // Four digits typed into viewModel.password trigger showFirstDialog. No error states are
    // passed here, so the defaults apply.
    CodeView(
        Modifier.padding(spacingSize, 24.dp, spacingSize),
        viewModel.password,
        codeLength = 4,
        boxSize = 91,
        style = textStyle(color = CodeTextColor, fontSize = 42.sp, fontWeight = FontWeight.Bold),
        cursorStyle = textStyle(color = Color(0xFFFFCC38), fontSize = 30.sp, fontWeight = FontWeight.Bold),
        cornerRadius = 12,
        spacing = 5,
        onCodeInputDone = {
            showFirstDialog(viewModel)
        }
    )
}

@Composable
fun PwdResetPage2(viewModel: PwdResetViewModel) = Column(
    Modifier.background(PageBackground).fillMaxSize()
        .clickable {}.safeStatusBarsPadding()
) {
    CommonTitleBar(
        backIcon = R.mipmap.l,
        backgroundColor = Color.Transparent,
        onBackClick = { hideSecondDialog(viewModel) }
    )
    Text(
        R.string.S3.string2,
        modifier = Modifier.padding(26.dp, 0.dp),
        style = textStyle(color = TitleTextColor, fontSize = 28.sp, lineHeight = 40.sp)
    )
    Text(
        R.string.U3.string2,
        modifier = Modifier.padding(spacingSize, 5.dp, spacingSize),
        style = textStyle(color = TitleTextColor, fontSize = 12.sp, lineHeight = 24.sp)
    )
    // Here mismatchCount and passwordMismatch drive the flash-and-clear sequence. onCodeInputDone
    // is empty, so nothing happens at the fourth digit apart from hiding the keyboard; submission
    // waits for the button.
    CodeView(
        Modifier.padding(spacingSize, 24.dp, spacingSize),
        viewModel.confirmPassword,
        codeLength = 4,
        boxSize = 91,
        style = textStyle(color = CodeTextColor, fontSize = 42.sp, fontWeight = FontWeight.Bold),
        cursorStyle = textStyle(color = Color(0xFFFFCC38), fontSize = 30.sp, fontWeight = FontWeight.Bold),
        cornerRadius = 12,
        spacing = 5,
        errorCount = viewModel.mismatchCount,
        showErrorHint = viewModel.passwordMismatch,
        hideKeyboard = true,
        onCodeInputDone = {}
    )
    // This text is shown only while passwordMismatch is true, and CodeView clears that flag after
    // its 1800 ms flash.
    if (viewModel.passwordMismatch.value) {
        Text(
            R.string.W3.string2,
            modifier = Modifier.padding(spacingSize, 10.dp, spacingSize),
            style = textStyle(color = Color(0xFFE33731), fontSize = 12.sp, lineHeight = 24.sp)
        )
    }
    // Takes up all remaining height, pinning the submit button to the bottom with 40 dp below it.
    Spacer(Modifier.weight(1f))
    CustomButton(
        modifier = Modifier.padding(spacingSize, 0.dp, spacingSize, 40.dp).fillMaxWidth(),
        height = 59,
        text = R.string.X.string2
    ) {
        // Checking is left to the view model's checkPwd. The only mismatch feedback this page
        // shows comes from the mismatchCount and passwordMismatch states wired above.
        onSubmitClick(viewModel)
    }
}
