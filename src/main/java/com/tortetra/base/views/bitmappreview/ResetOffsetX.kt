/*
 * Springs the X-offset Animatable back to zero, suspending the caller until the animation ends.
 */
package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * 重置X轴偏移量
 */
suspend fun resetOffsetX(
    animatedOffsetX: Animatable<Float, AnimationVector1D>,
) {
    // The spring spec matches animateOffsetXTo, so a reset moves at the same pace as a constrained
    // snap.
    animatedOffsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 500f
        ),
    )
}
