/*
 * Shows a modal dialog that lists skip reasons as pressable buttons and is driven by a
 * caller-owned MutableState<Boolean>. CommonSkipDialog composes only while that state is true. The
 * close icon, the bottom link, back press and outside taps set it to false and call dismiss.
 * Choosing a reason sets it to false and calls onClick with that reason instead. SkipReasonItem
 * draws each reason as two stacked rounded layers whose upper layer slides down while pressed, and
 * drops repeat taps inside an 800 ms window unless limitDuration is true.
 */
package com.tortetra.base.views.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import Res.R

import com.tortetra.base.model.QuestionSkipReason
import com.tortetra.common.util.getString
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.dialogBackgroundColor
import com.tortetra.ui.theme.getAppTheme
import com.tortetra.ui.theme.primaryTextColor

/**
 * The caller owns showDialog and reopens the dialog by setting it to true. Options render in list
 * order, and an empty list leaves only the title row and the optional close and bottom controls.
 */
@Composable
public fun CommonSkipDialog(
    showDialog: MutableState<Boolean>,
    options: List<QuestionSkipReason>,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    showClose: Boolean = true,
    showBottom: Boolean = true,
    dismiss: (() -> Unit)? = null,
    onClick: (result: QuestionSkipReason) -> Unit,
) {
    // While the flag is false nothing here is composed, so the Dialog window leaves composition
    // and is rebuilt on the next open.
    if (showDialog.value) {
        // Turning off the platform default width lets the content span the window, so the 48 dp
        // horizontal padding below sets the card's side margins.
        val dialogProperties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
        )
        // The framework calls onDismissRequest only for the back press and outside taps enabled in
        // dialogProperties. The state is cleared before dismiss runs, so the callback already sees
        // the dialog as closed.
        Dialog(
            onDismissRequest = {
                showDialog.value = false
                dismiss?.invoke()
            },
            properties = dialogProperties
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Modifier order matters here: the first padding sits outside the clip and
                // background and forms the margin, while the vertical padding after background
                // sits inside the card.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 48.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(dialogBackgroundColor)
                        .padding(vertical = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // size(17) followed by padding(2) leaves a 13 dp area for the icon, and
                    // because clickableNoRipple comes after that padding, only the inner area
                    // reacts to taps.
                    if (showClose) Image(
                        painter = painterResource(R.mipmap.ic_close),
                        contentDescription = "close",
                        modifier = Modifier
                            .padding(top = 11.dp, end = 9.dp)
                            .align(Alignment.End)
                            .size(17.dp)
                            .padding(2.dp)
                            .clickableNoRipple {
                                // This uses the same close path as onDismissRequest: the state is
                                // cleared first, then the optional dismiss callback runs.
                                showDialog.value = false
                                dismiss?.invoke()
                            }
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(R.mipmap.ic_warning),
                            contentDescription = "warning",
                            modifier = Modifier.size(22.dp),
                        )
                        Text(
                            text = R.string.skip_dialog_title.getString(),
                            modifier = Modifier.padding(start = 8.dp),
                            style = customTextStyle(
                                color = Color(0xFF0C0C0D),
                                fontSize = 17.sp,
                                lineHeight = 24.sp,
                            )
                        )
                    }
                    // The first item gets 15 dp above it to set it apart from the title, and later
                    // items get 10 dp, so three options are spaced 15, 10, 10. A choice closes the
                    // dialog and calls onClick, but never dismiss.
                    options.forEachIndexed { index, skipReason ->
                        SkipReasonItem(
                            modifier = Modifier.padding(
                                start = 38.dp,
                                top = if (index != 0) 10.dp else 15.dp,
                                end = 38.dp
                            ),
                            text = skipReason.reason
                        ) {
                            showDialog.value = false
                            onClick.invoke(skipReason)
                        }
                    }
                    // The underline is drawn in drawBehind after the padding, so its size is the
                    // text bounds. The 1 dp line runs the full text width, 4 dp above the bottom
                    // edge, and the click area is also the text only.
                    if (showBottom) {
                        Text(
                            text = R.string.skip_dialog_dismiss.getString(),
                            modifier = Modifier
                                .padding(top = 15.dp, bottom = 20.dp)
                                .drawBehind {
                                    drawLine(
                                        primaryTextColor(),
                                        start = Offset(0f, size.height - 4.dp.toPx()),
                                        end = Offset(size.width, size.height - 4.dp.toPx()),
                                        strokeWidth = 1.dp.toPx()
                                    )
                                }
                                .clickableNoRipple {
                                    showDialog.value = false
                                    dismiss?.invoke()
                                },
                            style = customTextStyle(
                                color = primaryTextColor(),
                                fontSize = 16.sp,
                                lineHeight = 24.sp,
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * width is used as the item's total height in dp, and topPadding is how far the upper layer drops
 * when pressed. A null isEnable means the item is always enabled. The plain colors and textStyle
 * apply at rest, and the secondary ones apply while pressed.
 */
@Composable
public fun SkipReasonItem(
    modifier: Modifier = Modifier,
    width: Int = 47,
    topPadding: Int = 3,
    radius: Int = 16,
    text: String,
    textStyle: TextStyle = customTextStyle(
        color = primaryTextColor(),
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    color: Color = Color(0xFFD6D9DD),
    colorOuter: Color = Color(0xFFF5F7F9),
    isEnable: MutableState<Boolean>? = null,
    secondaryColor: Color = Color(0xFFD3D0F8),
    secondaryColorOuter: Color = Color(0xFFE9E7FF),
    secondaryTextStyle: TextStyle = customTextStyle(
        color = getAppTheme().secondaryTextColor,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    limitDuration: MutableState<Boolean> = mutableStateOf(false),
    onClick: () -> Unit
) {
    // isPress drives the background colors, the text style and the offset target together.
    var isPress by remember { mutableStateOf(false) }
    // Starting at 0 lets the first tap always pass the debounce check, because any current time
    // minus 0 exceeds 800.
    var lastClickTime by remember { mutableLongStateOf(0L) }
    // With the defaults, the lower layer covers 3 to 47 dp and the 44 dp upper layer covers 0 to
    // 44 dp, leaving a 3 dp edge showing. A press animates the offset to 3 dp over 200 ms, so the
    // upper layer covers 3 to 47 dp and hides that edge.
    val animatedOffset by animateDpAsState(
        targetValue = if (isPress) topPadding.dp else 0.dp,
        animationSpec = tween(durationMillis = 200),
        label = ""
    )

    // Keyed on Unit, the gesture block is not restarted on recomposition; it reads isEnable and
    // limitDuration through their state objects when each event arrives.
    Box(
        modifier = modifier.height(width.dp).pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    if (isEnable == null || isEnable.value) {
                        isPress = true
                    } else {
                        isPress = false
                    }
                    try {
                        // This suspends until the pointer lifts or the gesture is cancelled, and
                        // finally resets isPress even when the coroutine is cancelled.
                        this@pointerInput.awaitPointerEventScope { waitForUpOrCancellation() }
                    } finally {
                        isPress = false
                    }
                },
                onTap = {
                    if (isEnable == null || isEnable.value) {
                        isPress = true
                    } else {
                        // Disabled items return here, so onClick is never reached.
                        return@detectTapGestures
                    }
                    if (limitDuration.value) {
                        // With limitDuration true, every tap reaches onClick and the debounce is
                        // skipped.
                        onClick()
                    } else {
                        //防抖
                        val currentTime = System.currentTimeMillis()
                        // Only accepted taps update lastClickTime, so the window counts from the
                        // last accepted tap. For example, taps at 1000 and 1500 ms let only the
                        // first through (500 ≤ 800), while a tap at 1900 passes (900 > 800).
                        if (currentTime - lastClickTime > 800) {
                            lastClickTime = currentTime
                            onClick()
                        }
                    }
                }
            )
        }
    ) {
        // 下层元素
        Spacer(
            Modifier
                .padding(top = topPadding.dp)
                .clip(RoundedCornerShape(radius.dp))
                .fillMaxSize()
                .background(if (!isPress) color else secondaryColor)
        )

        // 上层元素
        Text(
            text = text,
            modifier = Modifier
                .padding(top = animatedOffset)
                .clip(RoundedCornerShape(radius.dp))
                .background(if (!isPress) colorOuter else secondaryColorOuter)
                .fillMaxWidth()
                .height((width - topPadding).dp)
                .wrapContentSize(Alignment.Center),
            style = if (!isPress) textStyle else secondaryTextStyle
        )
    }
}
