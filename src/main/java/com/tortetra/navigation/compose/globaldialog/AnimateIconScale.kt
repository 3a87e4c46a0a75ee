/*
 * Drives a float Animatable to full size, suspending the caller until the tween finishes or its
 * coroutine is cancelled.
 */
package com.tortetra.navigation.compose.globaldialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Animates the badge icon's scale to 1 over 500 ms.
 */
suspend fun animateIconScale(iconScale: Animatable<Float, AnimationVector1D>) {
    // FastOutSlowInEasing makes most of the growth happen early, then slows as the scale settles
    // at 1.
    iconScale.animateTo(1f, animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing))
}
