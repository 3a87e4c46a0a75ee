/*
 * Compose modifiers that make an element clickable without ripple and disable it briefly after
 * each tap. Each keeps a remembered flag: the wrapped handler runs the action and then sets the
 * flag, which disables clickable. A LaunchedEffect keyed on the flag waits and clears it,
 * re-enabling the element. The lockout is 500 ms for both clickableNoRipple overloads and 50 ms
 * for clickableNoRippleNoDelay.
 */
package com.tortetra.zalretia.base.ext

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import kotlinx.coroutines.delay

/**
 * 无波纹点击效果,点击后500毫秒内禁用
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit) = composed {
    val clickState = remember { mutableStateOf(false) }
    // The key restarts the effect on each flip, but only the true state waits; clearing the flag
    // launches an effect that does nothing.
    LaunchedEffect(clickState.value) {
        if (clickState.value) {
            delay(500L)
            clickState.value = !clickState.value
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val onClickMemo = remember(onClick) {
        {
            onClick()
            // The flag is set only after onClick returns, so an onClick that throws starts no
            // lockout.
            clickState.value = !clickState.value
        }
    }
    this.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = !clickState.value,
        onClick = onClickMemo
    )
}

/**
 * 无波纹点击效果,点击后500毫秒内禁用
 */
fun Modifier.clickableNoRipple(enabled: Boolean = true, onClick: () -> Unit) = composed {
    val clickState = remember { mutableStateOf(false) }
    LaunchedEffect(clickState.value) {
        if (clickState.value) {
            delay(500L)
            clickState.value = !clickState.value
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val onClickMemo = remember(onClick) {
        {
            onClick()
            clickState.value = !clickState.value
        }
    }
    // Both must hold, so enabled=false blocks clicks outright; with enabled=true, a tap 200 ms ago
    // keeps the element disabled for 300 ms more.
    this.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = !clickState.value && enabled,
        onClick = onClickMemo
    )
}

/**
 * 无波纹点击效果,点击后50毫秒内禁用
 */
fun Modifier.clickableNoRippleNoDelay(onClick: () -> Unit) = composed {
    val clickState = remember { mutableStateOf(false) }
    LaunchedEffect(clickState.value) {
        if (clickState.value) {
            // This is the same cycle as above, with a 50 ms wait.
            delay(50L)
            clickState.value = !clickState.value
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val onClickMemo = remember(onClick) {
        {
            onClick()
            clickState.value = !clickState.value
        }
    }
    this.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = !clickState.value,
        onClick = onClickMemo
    )
}
