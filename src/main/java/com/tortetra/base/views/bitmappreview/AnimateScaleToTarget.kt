package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 动画缩放到目标值
 * 
 * 使用弹簧动画平滑地过渡到目标缩放值，提供自然的动画效果
 * 
 * @param animatedScale 动画缩放值
 * @param targetScale 目标缩放比例
 */
suspend fun animateScaleToTarget(
    animatedScale: Animatable<Float, AnimationVector1D>,
    targetScale: Float
) {
    // 使用弹簧动画来平滑过渡到目标缩放值
    animatedScale.animateTo(
        targetValue = targetScale,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 500f
        )
    )
}
