/*
 * Shows a read-only progress bar and a "current of total" counter for a practice session. The
 * composable keeps an Animatable that tweens toward (index + 1) / questionCount whenever either
 * value changes. A disabled Material3 Slider with a zero-size thumb shows that animated value. Its
 * custom track hands painting to drawSliderTrack, which draws the inactive line, the active line
 * and a highlight stripe. Inside it, lerp turns the fraction into pixels and mirrorX flips x
 * positions for right-to-left layouts.
 */
package com.drarevik.pratices.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.getAppTheme

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PracticeProgressComponent(
    modifier: Modifier = Modifier,
    index: MutableIntState,
    questionCount: Int,
    trackHeight: Dp = 14.dp
) {
    // Starts at 0, so on first composition the bar animates from empty up to the first question's
    // share.
    val progressAnimation = remember { Animatable(0f) }
    // Range used to normalise the animated value in the track; since it spans 0 to 1, the fraction
    // equals the animated value clamped to that range.
    val progress = 0f..1.0f
    val primaryColor = getAppTheme().primary
    val surfaceVariantColor = Color(0xFFE0E4ED)

    val interactionSource = remember {
        MutableInteractionSource()
    }
    // Keyed on both values, so the effect restarts when either changes, and an in-flight animateTo
    // is cancelled by the restart.
    LaunchedEffect(index.intValue, questionCount) {
        Logger.error("PracticeProgressComponent","-----index.intValue: ${index.intValue}----count: $questionCount----")
        // An index at or past questionCount leaves the bar where it is; with questionCount 0 the
        // check fails, so the division never runs.
        if (index.intValue < questionCount) {
            // Zero-based index counts the current question as reached, e.g. index 2 of 5 gives 3 /
            // 5 = 0.6.
            val progressRate = (index.intValue + 1) / questionCount.toFloat()
            progressAnimation.animateTo(
                targetValue = progressRate,
                animationSpec = tween(durationMillis = 300, easing = LinearEasing))
        }
    }
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Being disabled with no-op callbacks makes it display-only. The track reads
        // progressAnimation directly instead of the slider positions it receives.
        Slider(
            modifier = Modifier.weight(1f),
            value = progressAnimation.value,
            enabled = false,
            onValueChange = {},
            onValueChangeFinished = {},
            thumb = {
                SliderDefaults.Thumb(
                    interactionSource = interactionSource,
                    colors = SliderDefaults.colors(),
                    thumbSize = DpSize(0.dp, 0.dp))
            },
            track = { sliderPositions ->
                val isRTL = LocalLayoutDirection.current == LayoutDirection.Rtl
                val fraction = ((progressAnimation.value - progress.start) / (progress.endInclusive - progress.start)).coerceIn(0f, 1f)

                Canvas(modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight)) {
                    drawSliderTrack(
                        fraction = fraction,
                        inactiveTrackColor = surfaceVariantColor,
                        isRTL = isRTL,
                        trackHeight = trackHeight,
                        trackColor = primaryColor,
                        drawScope = this
                    )
                }
            }
        )

        // Adds one so the zero-based index shows as a 1-based question number next to the total.
        Text(
            modifier = Modifier.padding(start = 15.dp),
            text = getString2(Res.R.string.practice_progress_count, index.intValue + 1, questionCount),
            style = customTextStyle(Color(0xFF6C6C6D), 18.sp)
        )
    }
}

private fun drawSliderTrack(
    fraction: Float,
    inactiveTrackColor: Color,
    isRTL: Boolean,
    trackHeight: Dp,
    trackColor: Color,
    drawScope: DrawScope
) {
    with(drawScope) {
        val width = size.width
        val height = size.height
        val startY = height / 2
        // Converts the fraction to pixels, e.g. a 300 px wide canvas at 0.6 gives 180 px of active
        // track.
        val progressWidth = lerp(0f, width, fraction)

        // The inactive segment covers the part not yet reached: from progressWidth to width in
        // LTR, or from 0 to width minus progressWidth in RTL.
        drawLine(
            color = inactiveTrackColor,
            start = Offset(if (isRTL) 0f else progressWidth, startY),
            end = Offset(if (isRTL) width - progressWidth else width, startY),
            strokeWidth = trackHeight.toPx(),
            cap = StrokeCap.Round
        )

        // Drawn after the inactive line, so where the round caps overlap at the join, the active
        // colour ends up on top.
        drawLine(
            color = trackColor,
            start = Offset(if (isRTL) width else 0f, startY),
            end = Offset(if (isRTL) width - progressWidth else progressWidth, startY),
            strokeWidth = trackHeight.toPx(),
            cap = StrokeCap.Round
        )

        // The highlight starts 5 dp in and ends 10 dp short of the active end. The end is clamped
        // at 0 when the active part is shorter than 10 dp, then mirrored for RTL.
        val handleSpace = 5.dp.toPx()
        val handledWidth = 10.dp.toPx()

        // Translucent highlight stripe slightly above the middle of the active track
        drawLine(
            color = Color(0xB2FFFFFF),
            start = Offset(mirrorX((0f + handleSpace).coerceAtLeast(0f), width, isRTL), startY - 1.5.dp.toPx()),
            end = Offset(mirrorX((progressWidth - handledWidth).coerceAtLeast(0f), width, isRTL), startY - 1.5.dp.toPx()),
            strokeWidth = 6.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

/**
 * Linear interpolation: fraction 0 returns start, 1 returns stop, 0.5 the midpoint.
 */
private fun lerp(start: Float, stop: Float, fraction: Float): Float {
    return (1 - fraction) * start + fraction * stop
}

/**
 * Reflects an x position across the canvas in RTL, e.g. x 5 on width 300 becomes 295.
 */
private fun mirrorX(x: Float, width: Float, isRTL: Boolean): Float {
    return if (isRTL) width - x else x
}
