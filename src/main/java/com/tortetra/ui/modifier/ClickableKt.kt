/*
 * Provides Compose modifiers for clicks without a ripple, clicks with a cool-down, suppressed
 * drags and nested scrolls, and gradient backgrounds drawn behind content. Each cool-down click
 * keeps a remembered Boolean that the click handler flips to true after it calls onClick. That
 * change disables the clickable and restarts a LaunchedEffect keyed on the flag, which waits 500,
 * 50 or 800 ms and flips the flag back. The gradient modifiers record the drawn size in state so
 * that the brush can be rebuilt once the real size is known. The short aliases at the end forward
 * to these modifiers.
 */
package com.tortetra.ui.modifier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Velocity
import com.tortetra.common.util.nowMillis
import kotlinx.coroutines.delay

/**
 * 点击、拖拽、嵌套滚动及渐变背景相关的Modifier扩展
 */

/**
 * 无点击Ripple效果，点击后500ms内不可再次点击
 */
fun Modifier.clickableNoRipple(
    onClick: () -> Unit
): Modifier = composed {
    // composed gives each element that uses this modifier its own cool-down flag and effect,
    // because remember and LaunchedEffect need a composition.
    clickableNoRippleComposed(onClick)
}

@Composable
private fun Modifier.clickableNoRippleComposed(onClick: () -> Unit): Modifier {
    // false means the element accepts clicks; true means it is cooling down.
    val coolDownState = remember { mutableStateOf(false) }

    // Keyed on the flag, so the effect restarts on every change; when it restarts after the flag
    // returns to false, the if skips the body, so the cycle does not repeat.
    LaunchedEffect(getNoRippleClickState(coolDownState)) {
        if (getNoRippleClickState(coolDownState)) {
            delay(500)
            // This line is reached only while the flag is true, so the toggle writes false; a
            // click at t=0 re-enables the element at about t=500 ms.
            setNoRippleClickState(coolDownState, !getNoRippleClickState(coolDownState))
        }
    }

    // indication = null removes the ripple, and the remembered interaction source stays the same
    // across recompositions.
    return this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = !getNoRippleClickState(coolDownState),
        onClick = remember(onClick) {
            {
                // clickable calls this only while enabled, which means only while the flag is
                // false, so the toggle here always starts the cool-down.
                invokeAndToggleState(onClick, { getNoRippleClickState(coolDownState) }) { setNoRippleClickState(coolDownState, it) }
            }
        }
    )
}

private fun getNoRippleClickState(state: MutableState<Boolean>): Boolean = state.value

private fun setNoRippleClickState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 无点击Ripple效果，可禁用；点击后500ms内不可再次点击
 */
fun Modifier.clickableNoRipple(
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier = composed {
    // Same per-element state as the variant above, combined with the caller's enabled flag.
    clickableNoRippleEnabledComposed(enabled, onClick)
}

@Composable
private fun Modifier.clickableNoRippleEnabledComposed(enabled: Boolean, onClick: () -> Unit): Modifier {
    val coolDownState = remember { mutableStateOf(false) }

    LaunchedEffect(getNoRippleEnabledClickState(coolDownState)) {
        if (getNoRippleEnabledClickState(coolDownState)) {
            delay(500)
            setNoRippleEnabledClickState(coolDownState, !getNoRippleEnabledClickState(coolDownState))
        }
    }

    // Both the caller and the cool-down must allow the click; for example, enabled = true during a
    // cool-down still gives false.
    val safeEnabled = !getNoRippleEnabledClickState(coolDownState) && enabled
    return this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = safeEnabled,
        onClick = remember(onClick) {
            {
                invokeAndToggleState(onClick, { getNoRippleEnabledClickState(coolDownState) }) { setNoRippleEnabledClickState(coolDownState, it) }
            }
        }
    )
}

private fun getNoRippleEnabledClickState(state: MutableState<Boolean>): Boolean = state.value

private fun setNoRippleEnabledClickState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Shared by both 500 ms variants. It runs the action, then inverts whatever getState reads; if
 * onClick throws, setState is never reached and no cool-down starts.
 */
private fun invokeAndToggleState(
    onClick: () -> Unit,
    getState: () -> Boolean,
    setState: (Boolean) -> Unit
) {
    onClick()
    setState(!getState())
}

/**
 * 无点击Ripple效果，点击后50ms内不可再次点击
 */
fun Modifier.clickableNoRippleNoDelay(
    onClick: () -> Unit
): Modifier = composed{
    clickableNoRippleNoDelayComposed(onClick)
}

@Composable
private fun Modifier.clickableNoRippleNoDelayComposed(onClick: () -> Unit): Modifier {
    val coolDownState = remember { mutableStateOf(false) }

    // Same cycle as the 500 ms variant, but the wait is 50 ms, so only near-simultaneous repeat
    // taps are dropped.
    LaunchedEffect(getNoDelayClickState(coolDownState)) {
        if (getNoDelayClickState(coolDownState)) {
            delay(50)
            setNoDelayClickState(coolDownState, !getNoDelayClickState(coolDownState))
        }
    }

    // The handler is written inline here rather than through invokeAndToggleState, but it follows
    // the same order: the action runs first, then the flag flips.
    return this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = !getNoDelayClickState(coolDownState),
        onClick = remember(onClick) { { onClick(); setNoDelayClickState(coolDownState, !getNoDelayClickState(coolDownState)) } }
    )
}

private fun getNoDelayClickState(state: MutableState<Boolean>): Boolean = state.value

private fun setNoDelayClickState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * 无点击Ripple效果的简单点击
 */
fun Modifier.clickableNoRippleNoDoubleClick(
    onClick: () -> Unit
): Modifier = composed {
    clickableNoRippleNoDoubleClickComposed(onClick)
}

@Composable
private fun Modifier.clickableNoRippleNoDoubleClickComposed(onClick: () -> Unit): Modifier {
    // Has no cool-down, so every tap reaches onClick; it only hides the ripple.
    return this.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = remember(onClick) { { onClick() } }
    )
}

/**
 * 防抖点击扩展
 * 800ms时间窗内只执行第一次点击
 */
private var lastClickTime = 0L
/**
 * lastClickTime is one top-level value shared by every element using this modifier, so a tap on
 * one element within 800 ms of an accepted tap on another is also ignored.
 */
fun Modifier.clickableDebounced(
    onClick: () -> Unit
): Modifier {
    return clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        onClick = { if (nowMillis() - lastClickTime > 800) {
            onClick()
            // The time is taken after onClick returns, so the 800 ms window counts from the end of
            // the action.
            lastClickTime = nowMillis()
        }
        }
    )
}

/**
 * 带点击Ripple效果，点击后800ms内不可再次点击
 */
fun Modifier.clickableWithRipple(
    onClick: () -> Unit
): Modifier = composed {
    clickableWithRippleComposed(onClick)
}

@Composable
private fun Modifier.clickableWithRippleComposed(onClick: () -> Unit): Modifier {
    val coolDownState = remember { mutableStateOf(false) }

    // An 800 ms cycle of the same kind; because no indication is passed to clickable below, the
    // default ripple is shown.
    LaunchedEffect(getRippleClickState(coolDownState)) {
        if (getRippleClickState(coolDownState)) {
            delay(800)
            setRippleClickState(coolDownState, !getRippleClickState(coolDownState))
        }
    }

    return this.clickable(
        enabled = !getRippleClickState(coolDownState),
        onClick = remember(onClick) { { onClick(); setRippleClickState(coolDownState, !getRippleClickState(coolDownState)) } }
    )
}

private fun getRippleClickState(state: MutableState<Boolean>): Boolean = state.value

private fun setRippleClickState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

//1.禁用拖拽Modifier扩展：消费所有拖拽事件
fun Modifier.disableDrag(): Modifier = pointerInput(Unit) {
    // Consuming each drag change keeps the drag from reaching other pointer handlers;
    // detectDragGestures reports drags only after the touch slop is passed.
    detectDragGestures(onDrag = { change, _ -> change.consume() })
}

//2.禁用嵌套滚动Modifier扩展：消费剩余的纵向滚动量
fun Modifier.disableNestedScroll(): Modifier = nestedScroll(object : NestedScrollConnection {
    // Claims all leftover vertical scroll and no horizontal scroll; for example, a leftover of (5,
    // 12) is returned as (0, 12), so ancestors see only the horizontal 5.
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = available.copy(x = 0f)
    // Returns zero, so leftover fling velocity is not claimed here and passes on unchanged.
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = Velocity.Zero
})

/**
 * 通用渐变背景扩展函数
 * @param colors 渐变颜色列表
 * @param brushProvider 自定义渐变方向的函数
 */
fun Modifier.gradientBackground(
    colors: List<Color>,
    brushProvider: (List<Color>, Size) -> Brush
): Modifier = composed { gradientBackgroundComposed(colors,brushProvider) }

@Composable
private fun Modifier.gradientBackgroundComposed(
    colors: List<Color>,
    brushProvider: (List<Color>, Size) -> Brush
): Modifier {
    // Starts at Size.Zero, so the first frame draws with a brush built for a zero size.
    val size = remember { mutableStateOf(Size.Zero) }
    // Rebuilt only when the colors or the recorded size change; the first real size written during
    // drawing changes the key, which gives a new brush.
    val brush = remember(colors, size.value) { brushProvider(colors, size.value) }
    return this.drawWithContent {
        // Writes the real draw size into state on each draw; an unchanged size does not count as a
        // change and leaves the brush alone.
        size.value = this.size
        // Fills the whole draw area with the brush before the content, so the gradient sits behind
        // it.
        drawRect(brush)
        drawContent()
    }
}

/**
 * 垂直渐变扩展
 */
fun Modifier.verticalGradientBackground(colors: List<Color>): Modifier =
    gradientBackground(colors) { gradientColors, size ->
        Brush.verticalGradient(
            colors = gradientColors,
            startY = 0f,
            endY = size.height
        )
    }

/**
 * 水平渐变扩展
 */
fun Modifier.horizontalGradientBackground(colors: List<Color>): Modifier =
    gradientBackground(colors) { gradientColors, size ->
        Brush.horizontalGradient(
            colors = gradientColors,
            startX = 0f,
            endX = size.width
        )
    }

/**
 * A no-ripple click for toggles (checkboxes and the like).
 */
fun Modifier.clickableToggle(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)

// The click modifiers under the names screens call: each is the no-ripple click above
// (rippleClickable the ripple one), clickableWhen/clickableNoRippleEnabled the one that can be disabled.
fun Modifier.clickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.appClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.clickableAction(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.clickableButton(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.clickableItem(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.customClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.itemClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.simpleClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.singleClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.textClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
fun Modifier.zClickable(onClick: () -> Unit): Modifier = clickableNoRipple(onClick)
/**
 * Uses the 800 ms cool-down with the ripple.
 */
fun Modifier.rippleClickable(onClick: () -> Unit): Modifier = clickableWithRipple(onClick)
/**
 * Both enabled variants forward to the 500 ms no-ripple click, which combines the caller's flag
 * with the cool-down.
 */
fun Modifier.clickableNoRippleEnabled(enabled: Boolean = true, onClick: () -> Unit): Modifier = clickableNoRipple(enabled, onClick)
fun Modifier.clickableWhen(enabled: Boolean, onClick: () -> Unit): Modifier = clickableNoRipple(enabled, onClick)
