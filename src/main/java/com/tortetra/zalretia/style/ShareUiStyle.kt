/*
 * Provides shared-layer style helpers and converts them into Compose types for drawing. Gradients
 * keep relative coordinates and become pixel offsets only in createLinearGradientBrush, once the
 * drawing width and height are known.
 */
package com.tortetra.zalretia.style

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/**
 * 基础视图样式。
 */
fun ShareUiDefaultViewStyle(): ShareUiViewStyle = ShareUiViewStyle()

/**
 * 由起止两种颜色创建线性渐变。
 */
fun ShareUiLinearGradient2(
    startColor: ShareUiColor,
    endColor: ShareUiColor,
    startX: Float = 0f,
    startY: Float = 0f,
    endX: Float = 1f,
    endY: Float = 1f,
): ShareUiLinearGradient {
    return ShareUiLinearGradient(
        colors = listOf(startColor, endColor),
        startX = startX,
        startY = startY,
        endX = endX,
        endY = endY,
    )
}

/**
 * 按相对坐标和实际尺寸创建线性渐变画刷。
 */
internal fun createLinearGradientBrush(
    gradient: ShareUiLinearGradient,
    width: Float,
    height: Float,
): Brush {
    // Each relative coordinate is scaled by its axis size; with the defaults on a 200×100 area the
    // gradient runs from (0,0) to (200,100). Values outside 0~1 are not clamped.
    return Brush.linearGradient(
        colors = gradient.colors.map(ShareUiColor::toColor),
        start = Offset(width * gradient.startX, height * gradient.startY),
        end = Offset(width * gradient.endX, height * gradient.endY),
    )
}

/**
 * 把共享层 Alignment 转为 Compose Alignment。
 */
internal fun ShareUiAlignment.toComposeAlignment(): Alignment {
    // The when has no else branch, so an unmapped ShareUiAlignment value fails to compile rather
    // than falling back silently.
    return when (this) {
        ShareUiAlignment.TopStart -> Alignment.TopStart
        ShareUiAlignment.TopCenter -> Alignment.TopCenter
        ShareUiAlignment.TopEnd -> Alignment.TopEnd
        ShareUiAlignment.CenterStart -> Alignment.CenterStart
        ShareUiAlignment.Center -> Alignment.Center
        ShareUiAlignment.CenterEnd -> Alignment.CenterEnd
        ShareUiAlignment.BottomStart -> Alignment.BottomStart
        ShareUiAlignment.BottomCenter -> Alignment.BottomCenter
        ShareUiAlignment.BottomEnd -> Alignment.BottomEnd
    }
}
