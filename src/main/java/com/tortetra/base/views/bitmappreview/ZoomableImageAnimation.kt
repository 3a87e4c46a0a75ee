/*
 * Toggles an image between minScale and a fixed 2.5x zoom by animating scale and offsets in a
 * coroutine. The three Animatables are first snapped to the current values in the float states,
 * then animated in parallel, and only after all three finish are the end values written back into
 * those states. The isAnimating flag is set to true before the run and back to false after it.
 */
package com.tortetra.base.views.bitmappreview

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.zoomableImageAnimation(
    animatedScale: Animatable<Float, AnimationVector1D>,
    animatedOffsetX: Animatable<Float, AnimationVector1D>,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    minScale: Float,
    tapOffset: Offset,
    isAnimating: MutableState<Boolean>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    containerConstraints: MutableState<Constraints>,
    defaultImageSize: MutableState<IntSize>
) {
    isAnimating.value = true

    // 动画起点与当前状态同步
    animatedScale.snapTo(scale.floatValue)
    // Snapping first makes each animation start from where gestures left the image rather than
    // from its last animated value.
    animatedOffsetX.snapTo(offsetX.floatValue)
    animatedOffsetY.snapTo(offsetY.floatValue)

    // Any scale above minScale counts as zoomed in, so this branch zooms out; otherwise it zooms
    // in.
    if (scale.floatValue > minScale) {
        joinAll(
            launch { animatedScale.animateTo(minScale) },
            launch { animatedOffsetX.animateTo(0f) },
            launch { animatedOffsetY.animateTo(0f) }
        )

        scale.floatValue = minScale
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    } else {
        val containerCenter = Offset(
            containerConstraints.value.maxWidth / 2f,
            containerConstraints.value.maxHeight / 2f
        )

        val zoomScale = 2.5f
        // For example, a 1000 by 2000 container has its center at (500, 1000), so a tap at (300,
        // 800) gives (200, 200) * 1.5 = (300, 300).
        val offsetFromCenter = (containerCenter - tapOffset) * (zoomScale - 1)
        // The raw offset is passed through calculateOffsetBounds at the target scale, and that
        // result becomes the animation target.
        val adjustedOffset = calculateOffsetBounds(
            currentScale = zoomScale,
            currentOffset = Offset(
                offsetFromCenter.x,
                offsetFromCenter.y,
            ),
            imageSize = defaultImageSize.value,
            containerConstraints = containerConstraints.value
        )

        joinAll(
            launch { animatedScale.animateTo(zoomScale) },
            launch { animatedOffsetX.animateTo(adjustedOffset.x) },
            launch { animatedOffsetY.animateTo(adjustedOffset.y) }
        )

        scale.floatValue = zoomScale
        offsetX.floatValue = adjustedOffset.x
        offsetY.floatValue = adjustedOffset.y
    }
    isAnimating.value = false
}
