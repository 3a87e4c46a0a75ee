/*
 * Draws a raised, pressable button from two stacked layers: a fixed bottom slab in the background
 * color and a face in the foreground color that slides down by pressOffset while a finger is held.
 * One pointerInput handler sets the press flag, which drives the offset animation. The same
 * handler accepts taps, checking enablement and an 800 ms debounce before calling onClick.
 * Enablement comes from an optional MutableState read on each recomposition, and colors and text
 * style switch on it, either animated or instantly.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.zalretia.base.styles.commonTextStyle
import com.tortetra.zalretia.base.ui.DisableBtn_bg
import com.tortetra.zalretia.base.ui.DisableBtn_fg
import com.tortetra.zalretia.base.ui.DisableBtn_text

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import zalretia.shareui.generated.resources.Res
import zalretia.shareui.generated.resources.share_ui_ic_vip

/**
 * size is the total height in dp, and the face is size minus pressOffset tall. With size 48 and
 * pressOffset 5, the slab covers 5..48 and the resting face covers 0..43. Pressed, the face moves
 * to 5..48 and exactly covers the slab.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun CommonButton(
    modifier: Modifier = Modifier,
    size: Int,
    pressOffset: Int = 5,
    cornerRadius: Int = 16,
    text: String,
    textStyle: TextStyle = commonTextStyle(
        Color.White,
        16.sp,
        FontWeight.Bold
    ),
    backgroundColor: Color = Color(0xFF9087F2),
    foregroundColor: Color = Color(0xFFA7A3F1),
    borderColor: Color? = null,
    borderWidth: Int = 2,
    enableState: MutableState<Boolean>? = null,
    disabledBackgroundColor: Color = DisableBtn_bg,
    disabledForegroundColor: Color = DisableBtn_fg,
    disabledTextStyle: TextStyle = commonTextStyle(
        DisableBtn_text,
        16.sp,
        FontWeight.Bold
    ),
    quickClickState: MutableState<Boolean> = mutableStateOf(false),
    iconResource: DrawableResource = Res.drawable.share_ui_ic_vip,
    showIcon: Boolean = false,
    disableColorAnimation: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    autoSize: TextAutoSize? = null,
    onClick: () -> Unit
) {
    // A null enableState means the button is always enabled. Reading .value here subscribes this
    // composable to that state, so toggling it recomposes the button.
    val enabled = enableState?.value ?: true
    var isPressed by remember { mutableStateOf(false) }
    // Epoch milliseconds of the last tap that reached onClick. Starting at 0 lets the first tap
    // through, because any current time minus 0 exceeds 800.
    var lastClickTime by remember { mutableLongStateOf(0L) }

    // pointerInput is keyed on Unit, so its coroutine starts once and is not restarted on
    // recomposition. These wrappers let those long-lived gesture lambdas read the latest onClick,
    // enabled and quick-click values rather than the ones captured at first composition.
    val updatedOnClick by rememberUpdatedState(onClick)
    val updatedEnabled by rememberUpdatedState(enabled)
    val updatedQuickClick by rememberUpdatedState(quickClickState.value)
    // 按压动画
    val pressOffsetAnimated by animateDpAsState(
        targetValue = if (isPressed) pressOffset.dp else 0.dp,
        animationSpec = tween(200),
        label = ""
    )
    // 颜色动画
    val foregroundColorAnimated by animateColorAsState(
        targetValue = if (!enabled) {
            disabledForegroundColor
        } else {
            foregroundColor
        },
        animationSpec = tween(300),
        label = ""
    )
    val backgroundColorAnimated by animateColorAsState(
        targetValue = if (!enabled) {
            disabledBackgroundColor
        } else {
            backgroundColor
        },
        animationSpec = tween(300),
        label = ""
    )

    // 原颜色逻辑
    val applicableColor = if (!enabled) {
        // When disableColorAnimation is set, these plain values replace the animated colors, so an
        // enable change shows at once instead of over 300 ms.
        disabledForegroundColor
    } else {
        foregroundColor
    }
    val applicableBackgroundColor = if (!enabled) {
        disabledBackgroundColor
    } else {
        backgroundColor
    }

    Box(
        modifier = modifier
            .height(size.dp)
            .pointerInput(Unit) {
                // onPress runs on every down. onTap runs only when the pointer lifts inside the
                // bounds, not on cancellation, so a drag off the button never clicks.
                detectTapGestures(
                    onPress = {
                        isPressed = updatedEnabled
                        try {
                            // Suspends until the pointer lifts or the gesture is cancelled. The
                            // finally block clears the flag even if the coroutine itself is
                            // cancelled, so the face cannot stay stuck down.
                            awaitPointerEventScope { waitForUpOrCancellation() }
                        } finally {
                            isPressed = false
                        }
                    },
                    onTap = {
                        if (!updatedEnabled) return@detectTapGestures // Do nothing if disabled

                        if (updatedQuickClick) {
                            // Quick-click mode skips the debounce, so every tap calls onClick and
                            // lastClickTime is left untouched.
                            updatedOnClick()
                        } else {
                            // Ignore taps within 800 ms of the last accepted one
                            val currentTime = Clock.System.now().toEpochMilliseconds()
                            // The check is strict, so a gap of exactly 800 ms is ignored. With an
                            // accepted tap at 1000, a tap at 1700 is dropped and a tap at 1801
                            // fires and becomes the new reference. Dropped taps do not move the
                            // reference.
                            if (currentTime - lastClickTime > 800L) {
                                lastClickTime = currentTime
                                updatedOnClick()
                            }
                        }
                    }
                )
            }
    ) {
        // Bottom layer that stays in place while the face moves down when pressed
        Spacer(
            modifier = Modifier
                .padding(top = pressOffset.dp)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .fillMaxSize()
                .background(
                    if (!disableColorAnimation) {
                        // The slab is padded down by the full pressOffset and never moves, so it
                        // shows as a ledge under the resting face.
                        backgroundColorAnimated
                    } else {
                        applicableBackgroundColor
                    }
                )
        )

        // 内容
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
            modifier = Modifier
                .padding(top = pressOffsetAnimated)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(
                    if (!disableColorAnimation) {
                        // The face's top padding follows the animated offset, moving it down by
                        // pressOffset over 200 ms while pressed and back up on release.
                        foregroundColorAnimated
                    } else {
                        applicableColor
                    }
                )
                .border(
                    width = if (borderColor != null) borderWidth.dp else 0.dp,
                    color = borderColor ?: if (!disableColorAnimation) {
                        // Without a borderColor the width is 0 dp, and the color falls back to the
                        // slab's background color.
                        backgroundColorAnimated
                    } else {
                        applicableBackgroundColor
                    },
                    shape = RoundedCornerShape(cornerRadius.dp)
                )
                .fillMaxWidth()
                .height((size - pressOffset).dp)
                .padding(contentPadding)
        ) {
            // 左侧图标
            if (showIcon) {
                // The icon is fixed at 16 by 14 dp with a 3 dp gap before the text, and the text
                // gets 1 dp of bottom padding when the icon is shown.
                Image(
                    painter = painterResource(iconResource),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 3.dp)
                        .width(16.dp)
                        .height(14.dp)
                )
            }

            // 文本内容
            if (autoSize != null) {
                // With autoSize, the text is kept to one unwrapped line so the font size can scale
                // to fit the width.
                BasicText(
                    text = text,
                    modifier = Modifier.padding(bottom = if (showIcon) 1.dp else 0.dp),
                    style = if (!enabled) disabledTextStyle else textStyle,
                    softWrap = false,
                    maxLines = 1,
                    autoSize = autoSize
                )
            } else {
                // Without autoSize, the text is limited to one line at the style's own size.
                Text(
                    text = text,
                    modifier = Modifier.padding(bottom = if (showIcon) 1.dp else 0.dp),
                    maxLines = 1,
                    style = if (!enabled) disabledTextStyle else textStyle
                )
            }
        }
    }
}
