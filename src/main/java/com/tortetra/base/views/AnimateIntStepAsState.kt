/*
 * Animates an integer toward each new target by driving a float Animatable and publishing every
 * frame, rounded, through a Compose State. Both are remembered once, so a new targetValue
 * continues from the current float value rather than restarting.
 */
package com.tortetra.base.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun animateIntStepAsState(
    targetValue: Int,
    animationSpec: AnimationSpec<Float> = tween(500),
): State<Int> {
    val animatable = remember { Animatable(targetValue.toFloat()) }
    val animatedInt = remember { mutableStateOf(targetValue) }
    val scope = rememberCoroutineScope()

    // The animation runs in the remembered scope, not the effect's own, so a later animateTo on
    // the same Animatable takes over from it.
    LaunchedEffect(targetValue) {
        scope.launch {
            animatable.animateTo(targetValue.toFloat(), animationSpec) {
                // Publish each animation frame as the nearest whole number
                animatedInt.value = value.roundToInt()
            }
        }
    }
    return animatedInt
}
