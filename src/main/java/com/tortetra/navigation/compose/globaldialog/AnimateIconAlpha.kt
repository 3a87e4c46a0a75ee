package com.tortetra.navigation.compose.globaldialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates the badge icon's alpha to 1 over 500 ms.
 */
suspend fun animateIconAlpha(iconAlpha: Animatable<Float, AnimationVector1D>) {
    // Suspends until the animation ends; with no easing given, tween uses its default easing.
    iconAlpha.animateTo(1f, animationSpec = tween(durationMillis = 500))
}
