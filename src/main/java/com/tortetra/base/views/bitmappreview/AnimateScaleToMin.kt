package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 动画缩放到最小值（回弹效果）
 * 
 * 使用弹簧动画回弹到最小值
 * 
 * @param animatedScale 动画缩放值
 * @param minScale 最小缩放值
 */
suspend fun animateScaleToMin(
    animatedScale: Animatable<Float, AnimationVector1D>,
    minScale: Float,
) {
    // 使用弹簧动画平滑地缩放到最小值
    animatedScale.animateTo(
        targetValue = minScale,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 500f
        )
    )
}
