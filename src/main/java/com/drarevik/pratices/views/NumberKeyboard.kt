/*
 * Draws an on-screen numeric keypad in Compose. NumberKeyboard sizes a three-column grid of twelve
 * keys from the screen width. It sends a tap on the key valued 1000 to the delete callback and
 * every other key, including the dot key's -1, to the digit callback. NumberKeyboardItem draws one
 * key as a border-colored base with a face on top, and the face slides down while a finger is
 * held. Both functions share a scale factor, the chosen width divided by 249, and every size is
 * multiplied by it so the keypad shrinks evenly on narrow screens.
 */
package com.drarevik.pratices.views

import Res.R
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.util.DensityUtil
import com.tortetra.ui.modifier.clickableNoRippleNoDelay
import com.tortetra.ui.theme.keyFaceColor
import com.tortetra.ui.theme.keyboardBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.keyBorderColor

@Composable
fun NumberKeyboard(
    onNumberClick: (Int) -> Unit,
    onDeleteClick: () -> Unit
) {
    // -1 is the dot key, 1000 is the delete key
    val numbers = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, 1000)
    // The keyboard width is a third of the screen width, capped at 249 dp, with the comparison
    // made in pixels. When the cap applies, width is 249 and scale is exactly 1.
    val width = if ((DensityUtil.getScreenWidth() / 3f) > DensityUtil.dp2px(249f)) {
        249f
    } else {
        DensityUtil.px2dp(DensityUtil.getScreenWidth() / 3f)
    }
    // For example, a width of 124.5 gives a scale of 0.5, so each 42 dp key becomes 21 dp tall.
    val scale = width / 249f

    // The box is as tall as the computed width, so the keypad's height also tracks a third of the
    // screen width.
    Box(
        modifier = Modifier
            .background(keyboardBackgroundColor())
            .fillMaxWidth()
            .height(width.dp)
            .padding(
                horizontal = (15 * scale).dp,
                vertical = (19 * scale).dp
            ),
        contentAlignment = Alignment.Center
    ) {
        // Twelve items in three fixed columns make four rows. At scale 1 the grid's 211 dp is
        // exactly the 249 dp box minus 19 dp of vertical padding on each side.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .height((211 * scale).dp)
        ) {
            // The key height is truncated to an Int, so at scale 0.5 it is 21 dp.
            items(numbers.size) { index ->
                NumberKeyboardItem((42 * scale).toInt(), numbers[index], scale) { number ->
                    if (number == 1000) {
                        onDeleteClick()
                    } else {
                        onNumberClick(number)
                    }
                }

            }
        }
    }
}

@Composable
fun NumberKeyboardItem(
    height: Int,
    number: Int,
    scale: Float = 1f,
    onNumberClick: (Int) -> Unit
) {
    // The press flag is kept separately for each key and survives recomposition.
    var isPress by remember { mutableStateOf(false) }

    // The face's top padding moves between 0 and 5*scale. This matches the base's top offset, so a
    // pressed face sits flush on its base.
    val bottomPadding by animateDpAsState(
        targetValue = if (isPress) (5 * scale).dp else 0.dp,
        animationSpec = tween(durationMillis = 200), // 设置动画时长
        label = ""
    )

    Box(
        modifier = Modifier
            .padding(5.dp * scale)
            .fillMaxWidth()
            .height(height.dp)
            .pointerInput(Unit) {
                // The press flag is cleared in finally, so the face springs back even when the
                // gesture is cancelled. onTap reports the key only for a completed tap.
                detectTapGestures(onPress = {
                    isPress = true
                    try {
                        awaitPointerEventScope { waitForUpOrCancellation() }
                    } finally {
                        isPress = false
                    }
                }, onTap = {
                    onNumberClick(number)
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // The delete key shows only an icon, with no base, face or press animation. The icon's own
        // click handler also reports 1000.
        if(number == 1000) {
            Image(
                painter = painterResource(R.mipmap.ic_key_delete),
                contentDescription = null,
                modifier = Modifier
                    .width((45* scale).dp)
                    .height((scale * 28.3).dp)
                    .align(Alignment.Center)
                    .clickableNoRippleNoDelay {
                        onNumberClick(number)
                    })
        }else {

            // The base is pushed down by 5*scale. Because the face is 5*scale shorter than the
            // key, a strip of the base shows beneath the face until it is pressed.
            Spacer(
                modifier = Modifier
                    .padding(top = 5.dp * scale)
                    .clip(RoundedCornerShape((8 * scale).dp))
                    .background(keyBorderColor())
                    .fillMaxWidth()
                    .fillMaxHeight()
            )

            // The key value -1 is drawn as a bullet, and every other value as its digits.
            Text(
                number.run {
                    when (this) {
                        -1 -> "\u2022"
                        else -> number.toString()
                    }
                },
                modifier = Modifier
                    .padding(top = bottomPadding)
                    .clip(RoundedCornerShape((8 * scale).dp))
                    .background(keyFaceColor())
                    .border(
                        width = (2 * scale).dp,
                        color = keyBorderColor(),
                        shape = RoundedCornerShape((8 * scale).dp)
                    )
                    .fillMaxWidth()
                    .height(height.toFloat().dp - (5.dp * scale))


                    .wrapContentSize(Alignment.Center),
                style = customTextStyle(
                    color = Color(0xFF4C4C4C),
                    fontSize = (24 * scale).sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}
