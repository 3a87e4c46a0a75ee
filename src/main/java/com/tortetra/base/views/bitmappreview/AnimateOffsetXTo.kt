/*
 * Suspends while a spring animation moves the X-offset Animatable to the x component of the given
 * offset; the y component is ignored.
 */
package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

/**
 * 动画移动X轴偏移量到指定值
 * 
 * 将X轴偏移量平滑地过渡到目标值
 * 
 * @param animatedOffsetX 动画X轴偏移量
 * @param constrainedOffset 约束后的偏移量
 */
suspend fun animateOffsetXTo(
    animatedOffsetX: Animatable<Float, AnimationVector1D>,
    constrainedOffset: Offset
) {
    // Damping 0.8 with stiffness 500 gives a slightly underdamped spring, the same spec the Y,
    // scale and reset helpers use, so every axis settles alike.
    animatedOffsetX.animateTo(
        targetValue = constrainedOffset.x, 
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 500f
        )
    )
}
