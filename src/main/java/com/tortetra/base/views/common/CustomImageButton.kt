/*
 * Draws a square button from a background image and an icon stacked in a Box; the icon slides down
 * by offsetTop while pressed. A tap detector inside pointerInput sets the press flag and fires the
 * click either on press or on tap. Every click passes through handleClick, which checks isEnable
 * and requires more than 800 ms between clicks unless canQuickClick is set. The detector's
 * callbacks share three remembered states: the press flag that drives the animation, the time of
 * the last accepted click, and a flag that stops a click fired on press from firing again on tap.
 */
package com.tortetra.base.views.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * 自定义图片按钮组件
 *
 * 支持背景和前景图层的图片按钮，提供按压动画效果和快速点击控制。
 * 按钮包含背景图层和前景图标，按下时前景图标有下移动画效果。
 * 支持禁用状态和快速点击模式，适用于各种交互场景。
 *
 * @param iconResId 前景图标资源ID
 * @param backgroundResId 背景图层资源ID
 * @param modifier 修饰符
 * @param size 按钮尺寸（dp）
 * @param offsetTop 顶部偏移量（dp），用于调整按压动画
 * @param canQuickClick 是否允许快速点击（true时不进行防抖处理）
 * @param triggerClickOnPress 是否在按下时立即触发点击事件
 * @param isEnable 是否启用按钮，null表示始终启用
 * @param onClick 点击事件回调
 */
@Composable
fun CustomImageButton(
    iconResId: Int,
    backgroundResId: Int,
    modifier: Modifier = Modifier,
    size: Int = 113,
    offsetTop: Int = 5,
    canQuickClick: Boolean = false,
    triggerClickOnPress: Boolean = false,
    isEnable: MutableState<Boolean>? = null,
    onClick: () -> Unit
) {
    // Written only by the detector; its value picks the animation target, so the icon drops while
    // true and rises back once cleared.
    var isPress = remember { mutableStateOf(false) }
    // 防止连续点击的时间间隔控制
    var lastClickTime = remember { mutableLongStateOf(0L) }
    // True after a click fired in onPress went through; onTap reads and clears it so one gesture
    // does not call onClick twice.
    var clickHandledOnPress = remember { mutableStateOf(false) }
    // Always holds the onClick from the latest composition, so the long-lived detector calls it.
    val currentOnClick by rememberUpdatedState(onClick)
    
    // 按压时前景图下移的动画
    val heightInPx by animateDpAsState(
        targetValue = if (isPress.value) {
            // The icon's top padding animates from 0 to offsetTop over 200 ms, ending level with
            // the background's fixed offsetTop padding.
            offsetTop.dp
        } else {
            0.dp
        },
        animationSpec = tween(
            durationMillis = 200
        ),
        label = ""
    )

    // pointerInput restarts its detector when any key changes; isEnable?.value is read during
    // composition, so toggling that state rebuilds the detector.
    Box(
        modifier = modifier
            .size(size = size.dp)
            .pointerInput(triggerClickOnPress, canQuickClick, isEnable?.value) {
                detectTapGestures(
                    onPress = {
                        clickHandledOnPress.value = false
                        if (!(isEnable?.value ?: true)) {
                            // A disabled button shows no pressed look, but the code below still
                            // waits for the release.
                            isPress.value = false
                        } else {
                            isPress.value = true
                            if (triggerClickOnPress) {
                                // The result is kept so onTap can skip; if handleClick rejected
                                // the click, the flag stays false and onTap asks handleClick
                                // again.
                                clickHandledOnPress.value = handleClick(isEnable, canQuickClick, currentOnClick, lastClickTime)
                            }
                        }
                        try {
                            // Suspends until the pointer lifts or the gesture is cancelled;
                            // finally clears the press even if the coroutine is cancelled, so the
                            // icon does not stay down.
                            awaitPointerEventScope { waitForUpOrCancellation() }
                        } finally {
                            isPress.value = false
                        }
                    },
                    onTap = {
                        if (clickHandledOnPress.value) {
                            clickHandledOnPress.value = false
                            return@detectTapGestures
                        }
                        handleClick(isEnable, canQuickClick, currentOnClick, lastClickTime)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = backgroundResId),
            contentDescription = null,
            modifier = Modifier
                .padding(top = offsetTop.dp) // 从上往下摁的时候，背景图往下移动
                .fillMaxSize(), // 必须设置背景图大小填满
            contentScale = ContentScale.Fit
        )
        // The icon is sized size minus offsetTop, 108 dp with the defaults 113 and 5, so with its
        // full 5 dp padding it still fits in the square.
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier
                .padding(top = heightInPx) // 从上往下摁的时候，前景图往下移动
                .fillMaxWidth() // 前景图大小要比背景图小
                .size(size = (size - offsetTop).dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 处理点击事件
 *
 * 检查启用状态和防抖逻辑，决定是否执行点击回调
 *
 * @param isEnable 是否启用状态
 * @param canQuickClick 是否允许快速点击
 * @param onClick 点击回调函数
 * @param lastClickTime 上次点击时间状态
 * @return 是否成功处理了点击事件
 */
private fun handleClick(
    isEnable: MutableState<Boolean>?,
    canQuickClick: Boolean,
    onClick: () -> Unit,
    lastClickTime: MutableLongState
): Boolean {
    // A null isEnable counts as enabled.
    if (isEnable != null && !isEnable.value) {
        return false
    }
    // This path skips the time check and leaves lastClickTime unchanged.
    if (canQuickClick) {
        onClick()
        return true
    }
    val currentTime = System.currentTimeMillis()
    // Example: last accepted click at 1000, a click at 1500 is 500 ms later and rejected, one at
    // 1900 is 900 ms later, runs and stores 1900. The initial 0 lets the first click through.
    if (currentTime - lastClickTime.longValue > 800) {
        lastClickTime.longValue = currentTime
        onClick()
        return true
    }
    // False tells the caller onClick did not run, so a rejected press-click leaves onTap free to
    // try.
    return false
}
