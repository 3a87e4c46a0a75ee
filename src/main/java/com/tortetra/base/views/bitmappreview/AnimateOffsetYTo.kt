package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/**
 * 动画移动Y轴偏移量到指定值
 * 
 * 将Y轴偏移量平滑地过渡到目标值，提供自然的动画效果
 * 
 * @param animatedOffsetY 动画Y轴偏移量
 * @param constrainedOffset 约束后的偏移量
 */
suspend fun animateOffsetYTo(
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    constrainedOffset: Offset
) {
    // 使用弹簧动画来平滑过渡到目标Y轴偏移位置
    animatedOffsetY.animateTo(
        targetValue = constrainedOffset.y,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 500f
        )
    )
}
