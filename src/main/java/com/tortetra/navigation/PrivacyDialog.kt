/*
 * Draws a full-screen privacy prompt with an image, a title, a paragraph whose "《" link spans are
 * tinted and clickable, and up to two buttons, plus the pressable button those buttons use.
 * CusPrivacyDialog reads all its text from string resources. It scans the paragraph for each "《"
 * to place link spans, and reports link taps and the left-button press through onPrivacyLinkClick
 * with an index. Visibility comes from the caller's isShow state, which the buttons also write.
 * DialogButton stacks a face layer over a base layer and animates the face downward while a finger
 * is held.
 */
package com.tortetra.navigation

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.util.getString
import com.tortetra.ui.theme.ConfirmTextColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

/**
 * * @param isShow 为 false 时显示弹窗
 * * @param leftText 非空时显示左按钮
 * * @param rightText 非空时显示右按钮
 * * @param onPrivacyLinkClick 点击回调，如结果值为，0：第一个链接，1：第二个链接，-1：点击左按钮
 * * @param onDismiss 点击果结值为-1的回调
 * * @param onConfirm 点击右按钮回调
 */
@Composable
fun CusPrivacyDialog(
    isShow: MutableState<Boolean>,
    leftText: String = getString(Res.R.string.C),
    rightText: String = getString(Res.R.string.X),
    onPrivacyLinkClick: (Int) -> Unit = {},
    onDismiss: () -> Unit = {},
    onConfirm: () -> Unit = {}
) {
    // Read on every recomposition; this one string feeds both the styling and the tap hit-testing
    // below, so their character offsets line up.
    val privacyTextContent = getString(Res.R.string.ae)
    // Each match marks where a link starts; the code below treats every link as six characters
    // long, beginning at its "《".
    val privacyLinkIndices = "《".toRegex().findAll(privacyTextContent)

    // The dialog content is composed only while isShow.value is false; once a click stores true,
    // nothing below is emitted.
    if (!isShow.value) {
            // Dims the whole screen with a 40%-alpha black scrim and centres the card on it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000)),
                contentAlignment = Alignment.Center
            ) {
                // The clip comes before the gradient so the background follows the 16dp rounded
                // corners; the outer 40dp horizontal padding keeps the card off the screen edges.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 40.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.verticalGradient(listOf(Color(0xFFE3E3FF), Color(0xFFFFFFFF))))
                        .padding(start = 26.dp, end = 26.dp, top = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = com.tortetra.navigation.R.mipmap.m),
                        contentDescription = null,
                        modifier = Modifier.width(163.51.dp).height(161.63.dp)
                    )
                    Text(
                        text = getString(Res.R.string.ce),
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally),
                        style = customTextStyle(
                            color = Color(0xFF0C0C0D),
                            fontSize = 17.sp,
                            textAlign = TextAlign.Center
                        )
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // 带有超链接的文本
                    val annotatedString = buildAnnotatedString {
                        // The whole paragraph is appended first, so the style ranges below index
                        // straight into it.
                        append(privacyTextContent)
                        privacyLinkIndices.forEach {
                            // Tints six characters from each "《" in the theme primary colour; for
                            // a match at index 10, characters 10 through 15 are coloured, because
                            // end is exclusive.
                            addStyle(style = SpanStyle(color = getAppTheme().primary), start = it.range.first, end = it.range.first+ 6)
                        }
                    }
                    ClickableText(
                        text = annotatedString,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally),
                        style = customTextStyle(
                            color = Color(0xFF6C6C6D),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Justify,
                            lineHeight = 24.sp
                        ),
                        onClick = { offset ->
                            privacyLinkIndices.forEachIndexed { index, item ->
                                val range = item.range
                                // The inclusive range first..first+5 covers the same six
                                // characters as the tint, so in the example above a tap at offset
                                // 15 counts and one at 16 does not.
                                if (offset in range.first..range.first + 5) {
                                    // Only the first two links report a tap, as 0 and 1; a third
                                    // or later "《" is tinted, but a tap on it calls nothing.
                                    when (index) {
                                        0 -> {
                                            onPrivacyLinkClick(0)
                                        }

                                        1 -> {
                                            onPrivacyLinkClick(1)
                                        }
                                    }
                                }
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(21.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // leftText only decides whether this button appears; its label comes from
                        // a fixed string resource.
                        if(leftText.isNotEmpty()){
                            // On press it reports -1 through onPrivacyLinkClick, writes false into
                            // isShow, then calls onDismiss, in that order.
                            DialogButton(
                                modifier = Modifier.width(113.dp),
                                height = 40,
                                width = 3,
                                cornerRadius = 11,
                                text = getString(Res.R.string.be),
                                textStyle = customTextStyle(
                                    color = Color(0xFFA8AEBC),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 20.sp
                                ),
                                backgroundColor = Color(0xFFD0D5E1),
                                borderColor = Color(0xFFF5F7FB),
                                onClick = {
                                    onPrivacyLinkClick(-1)
                                    isShow.value = false
                                    onDismiss()
                                }
                            )
                        }

                        // As with the left button, rightText only gates visibility and the label
                        // comes from a resource.
                        if(rightText.isNotEmpty()) {
                            // On press it writes true into isShow before calling onConfirm, so the
                            // dialog stops composing on the next recomposition.
                            DialogButton(
                                modifier = Modifier.width(113.dp),
                                height = 40,
                                width = 3,
                                cornerRadius = 11,
                                text = getString(Res.R.string.de),
                                textStyle = customTextStyle(
                                    color = ConfirmTextColor,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 20.sp
                                ),
                                onClick = {
                                    isShow.value = true
                                    onConfirm()
                                }
                            )
                        }
                    }
                }
            }
    }
}

/**
 * Draws a two-layer button: a base layer starting width dp below the top, and a face height minus
 * width dp tall that slides down by up to width dp while pressed. With height 40 and width 3, the
 * base fills 3 to 40dp and the face 0 to 37dp, leaving a 3dp strip of base visible. Pressing moves
 * the face to 3 to 40dp, covering the strip. A null isEnable means always enabled. color is only
 * checked for null, to switch the border on.
 */
@Composable
fun DialogButton(
    modifier: Modifier = Modifier,
    height: Int,
    width: Int = 5,
    cornerRadius: Int = 16,
    text: String,
    textStyle: TextStyle = customTextStyle(
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    ),
    backgroundColor: Color = getAppTheme().primary,
    borderColor: Color = Color(0xFFA7A3F1),
    color: Color? = null,
    borderWidth: Int = 2, //仅当 color 不为 null 时生效
    isEnable: MutableState<Boolean>? = null,
    pressedColor: Color = Color.Transparent,
    disabledColor: Color = Color.Transparent,
    onClick: () -> Unit
) {
    // True only between a press on an enabled button and its release or cancellation.
    var isPress by remember { mutableStateOf(false) }
    // Animates the face offset between 0 and width dp over 200 ms whenever isPress flips.
    val offsetDp by animateDpAsState(
        targetValue = if (isPress) width.dp else 0.dp,
        animationSpec = tween(durationMillis = 200),
        label = ""
    )
    // Keyed on Unit, so the gesture handler is installed once; it reads isEnable.value at event
    // time, so toggling enablement takes effect without reinstalling it.
    Box(
        modifier = modifier
            .height(height.dp)
            .pointerInput(Unit) {
                // Both onPress and onTap check enablement, so a disabled button neither shows the
                // pressed look nor fires onClick.
                detectTapGestures(
                    onPress = {
                        val state = isEnable == null ||  isEnable.value
                        isPress = state //是否渲染按压样式：假则代表跳过渲染
                        try { // 等待手指抬起或取消
                            // Suspends until the pointer lifts or the gesture is cancelled.
                            awaitPointerEventScope {
                                waitForUpOrCancellation()
                            }
                        } finally {
                            // Runs even when the wait is cancelled, so the offset target returns
                            // to 0 and the face animates back up.
                            isPress = false
                        }
                    },
                    onTap = {
                        if (isEnable == null || isEnable.value) onClick()
                    }
                )
            },
        contentAlignment = Alignment.TopCenter
    ) {
            // Base layer; its top padding keeps it below the face's resting position, so it shows
            // only as the bottom strip. When disabled it takes pressedColor instead of
            // backgroundColor.
            Spacer(
                modifier = Modifier
                    .padding(top = width.dp)
                    .clip(RoundedCornerShape(cornerRadius.dp))
                    .fillMaxSize()
                    .background(if (isEnable != null && !isEnable.value) pressedColor else backgroundColor)
            )
            // Face layer; it is filled with borderColor and its border is drawn in
            // backgroundColor, and both are replaced by disabledColor when disabled. The border
            // width is borderWidth only when color is non-null, otherwise 0.
            Text(
                text = text,
                modifier = Modifier
                    .padding(top = offsetDp)
                    .clip(RoundedCornerShape(cornerRadius.dp))
                    .background(if (isEnable != null && !isEnable.value) disabledColor else borderColor)
                    .border(
                        width = (if (color != null) borderWidth else 0).dp,
                        color = if (isEnable != null && !isEnable.value) disabledColor else backgroundColor,
                        shape = RoundedCornerShape(cornerRadius.dp)
                    )
                    .fillMaxWidth()
                    .height((height - width).dp)
                    .wrapContentSize(Alignment.Center),
                style = textStyle
            )
    }
}
