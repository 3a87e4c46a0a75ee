/*
 * Draws a pressable button from two stacked layers: a shadow strip in the back and a face on top
 * that slides down by shadowHeight while pressed. A tap first passes the enabled check and the tap
 * lock, then an optional 800 ms repeat guard, and then either calls onClick directly or hands the
 * call to Interfaces.userProvider.runWithUser. The flags isPress, lastClickTime and isTapLocked
 * are remembered state that the gesture handlers write and the layout and effects read. Colours,
 * the text style and the press offset all follow isEnable and isPress, and the colours and offset
 * change through animations.
 */
package com.tortetra.base.views.common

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.projectbase.Interfaces
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme
import kotlinx.coroutines.delay

/**
 * 自定义按钮组件
 */
@Composable
fun CustomButton(
    modifier: Modifier = Modifier,
    // 按钮整体高度
    height: Int,
    // 底部阴影层的高度，按下时按钮下沉的距离
    shadowHeight: Int = 5,
    //控制圆角值
    cornerRadius: Int = 16,
    text: String,
    //按钮可以点击时的文字样式
    textStyle: TextStyle = customTextStyle(
        textColor = Color.White,
        fontSize = 16.sp,                       // Int 转 TextUnit
        fontWeight = FontWeight.Bold
    ),
    //按钮可以点击时的边框和阴影颜色
    shadowColor: Color = getAppTheme().mainColor,
    //按钮可以点击时的背景颜色
    backgroundColor: Color = Color(0xFFA7A3F1),
    // 不为null时显示边框
    borderColor: Color? = null,
    //控制按钮整体的边框大小
    borderWidth: Int = 2,
    // 为null或值为true时按钮可以点击
    isEnable: MutableState<Boolean>? = null,
    //按钮不能被点击时的边框和阴影颜色
    shadowColorDisabled: Color = Color.Transparent,
    //按钮不能被点击时的背景颜色
    backgroundColorDisabled: Color = Color.Transparent,
    //按钮不能被点击的字体样式
    disabledTextStyle: TextStyle = customTextStyle(
        textColor = Color(0xFFA8AEBC),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    ),
    // 是否允许快速连续点击（不做800毫秒的点击锁定）
    canQuickClick: Boolean = false,
    // 是否先经过用户服务再执行点击
    requireUser: Boolean = false,
    // icon图标
    iconRes: Int = Res.R.mipmap.ic_button_icon,
    // 是否有图标
    hasIcon: Boolean = false,
    //图标大小
    iconWidth: Dp = 16.dp,
    iconHeight: Dp = 14.dp,
    // 为true时颜色直接切换，不使用动画
    disableColorAnimation: Boolean = false,
    onClick: () -> Unit
) {
    // 按钮按压状态
    var isPress by remember { mutableStateOf(false) }
    // 上次点击时间，用于防止重复点击
    var lastClickTime by remember { mutableLongStateOf(0L) }
    // 点击后锁定状态，锁定期间不响应点击
    var isTapLocked by remember { mutableStateOf(false) }
    // The pointerInput block is not keyed on onClick, so it can outlive a recomposition; reading
    // through this state makes a tap call the newest lambda without restarting gesture detection.
    val currentOnClick by rememberUpdatedState(onClick)

    // 使用动画实现按钮按下时的下沉效果
    val pressOffset by animateDpAsState(
        if (isPress) shadowHeight.dp else 0.dp, tween(200, delayMillis = 0), label = ""
    )

    // 点击锁定800毫秒后自动解锁，允许快速点击时立即解锁
    LaunchedEffect(canQuickClick, isTapLocked) {
        // The effect restarts each time isTapLocked changes. Setting it to true starts an 800 ms
        // wait that then clears it, so a lock always ends by itself.
        if (!canQuickClick && isTapLocked) {
            delay(800)
            isTapLocked = false
        } else if (canQuickClick) {
            // With quick clicks allowed, any leftover lock is dropped at once.
            isTapLocked = false
        }
    }

    // A null isEnable counts as enabled; only a state holding false disables the button.
    val isDisabledState = isEnable != null && !isEnable.value
    // 背景颜色的动态值
    val animatedBackgroundColor by animateColorAsState(
        if (isDisabledState) backgroundColorDisabled else backgroundColor,
        tween(300, delayMillis = 0),
        label = ""
    )
    // 边框和阴影颜色的动态值
    val animatedShadowColor by animateColorAsState(
        if (isDisabledState) shadowColorDisabled else shadowColor,
        tween(300, delayMillis = 0),
        label = ""
    )
    // These plain targets are used in place of the animated colours when disableColorAnimation is
    // true. The animations still run, but their output is ignored.
    val currentBackgroundColor = if (isDisabledState) backgroundColorDisabled else backgroundColor
    val currentShadowColor = if (isDisabledState) shadowColorDisabled else shadowColor

    // 按钮的主体容器
    Box(
        modifier = modifier
            .height(height.dp)
            .pointerInput(canQuickClick, requireUser, isEnable?.value, isTapLocked) {
                // The keys restart gesture detection whenever enabled, lock, quick-click or
                // requireUser changes, so the handlers below never act on stale values of these.
                detectTapGestures(onPress = {
                    if (isEnable != null && !isEnable.value) {
                        // A disabled button stays raised, yet the release wait below still runs.
                        isPress = false
                    } else {
                        isPress = true
                    }
                    //手指抬起或取消后恢复未按压状态
                    try {
                        // This suspends until the finger lifts or the gesture is cancelled; the
                        // face stays sunk until then.
                        awaitPointerEventScope { waitForUpOrCancellation() }
                    } finally {
                        // Running in finally resets the press even if the coroutine is cancelled,
                        // for example when a pointerInput key changes mid-press.
                        isPress = false
                    }
                }, onTap = {
                    if (isEnable != null && !isEnable.value || isTapLocked) return@detectTapGestures // 锁定中不响应点击
                    val performClick = {
                        if (canQuickClick) {
                            // Quick clicks skip both the timestamp and the lock, so every tap that
                            // gets here fires.
                            currentOnClick()
                        } else {
                            // This wall-clock check backs up isTapLocked. lastClickTime starts at
                            // 0, so the first tap always passes.
                            val now = System.currentTimeMillis()
                            // Example: a tap at t=10 000 fires. A tap at t=10 500 is dropped (500
                            // ≤ 800), and one at t=10 801 passes.
                            if (now - lastClickTime > 800) {
                                lastClickTime = now
                                //点击后锁住点击
                                isTapLocked = true
                                // isTapLocked has just turned true, which also triggers the
                                // LaunchedEffect countdown that unlocks 800 ms later.
                                currentOnClick()
                            }
                        }
                    }
                    if (requireUser) {
                        // With requireUser set, performClick is not called here but passed to
                        // runWithUser, so whether and when it runs depends on that call.
                        Interfaces.userProvider.runWithUser { performClick() }
                    } else {
                        performClick()
                    }
                })
            }
    ) {
        // 底部阴影层
        Spacer(
            modifier = Modifier
                .padding(top = shadowHeight.dp)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .fillMaxSize()
                .background(if (!disableColorAnimation) animatedShadowColor else currentShadowColor)
        )

        // 按钮面层，显示按钮的图标和文字
        Row(
            modifier = Modifier
                .padding(top = pressOffset)
                .clip(RoundedCornerShape(cornerRadius.dp))
                .background(if (!disableColorAnimation) animatedBackgroundColor else currentBackgroundColor)
                //边框颜色
                .border(
                    if (borderColor != null) borderWidth.dp else 0.dp,
                    if (!disableColorAnimation) animatedShadowColor else currentShadowColor,
                    RoundedCornerShape(cornerRadius.dp)
                )
                .fillMaxWidth()
                .height((height - shadowHeight).dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // With height 48 and shadowHeight 5, the face is 43 dp tall. At rest it covers 0–43,
            // leaving the shadow visible from 43 to 48. Pressed, it shifts to 5–48 and hides the
            // shadow.
            if (hasIcon) {
                // When present, the icon sits left of the text with 3 dp of space, and the Row
                // centres the pair.
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.padding(end = 3.dp).width(iconWidth).height(iconHeight)
                )
            }

            // The text is cut to one line. It switches to the disabled style without animation,
            // even while the colours are still fading.
            Text(
                text = text,
                modifier = Modifier.padding(bottom = if (hasIcon) 1.dp else 0.dp),
                maxLines = 1,
                style = if (isDisabledState) disabledTextStyle else textStyle,
            )
        }
    }
}
