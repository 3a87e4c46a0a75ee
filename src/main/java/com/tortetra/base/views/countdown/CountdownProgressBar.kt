/*
 * Renders a horizontal bar whose filled share is currentTime divided by totalTime, clamped to
 * 0..1, and whose fill steps from the high to the medium to the low colour as that share falls.
 * The raw share and its threshold colour are recomputed only when the state values change. They
 * then feed animateFloatAsState and animateColorAsState, so width and colour glide over their
 * tween durations. An outer rounded track clips and paints the background, and an inner box fills
 * the animated fraction of its width.
 */
package com.tortetra.base.views.countdown

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CountdownProgressBar(
    currentTime: MutableState<Float>,
    totalTime: MutableState<Float>,
    modifier: Modifier = Modifier,
    height: Dp = 10.dp,
    backgroundColor: Color = Color.Black.copy(alpha = 0.3f),
    highColor: Color = Color(0xFF4CAF50),    // Green
    mediumColor: Color = Color(0xFFFFC107),  // Amber
    lowColor: Color = Color(0xFFF44336),     // Red
    colorAnimationDuration: Int = 300,
    progressAnimationDuration: Int = 100
) {



    // Keyed on both state values; a total of zero or less yields 0 instead of dividing, and
    // current 15 over total 20 gives 0.75.
    val progress = remember(currentTime.value, totalTime.value) {
        if (totalTime.value <= 0) 0f
        else (currentTime.value / totalTime.value).coerceIn(0f, 1f)
    }

    // The comparisons are strict, so exactly 0.3 picks the medium colour and exactly 0.1 the low
    // one. The colour parameters are not keys, so a changed colour appears only once progress
    // changes.
    val progressColor = remember(progress) {
        when {
            progress > 0.3f -> highColor
            progress > 0.1f -> mediumColor
            else -> lowColor
        }
    }

    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(progressAnimationDuration),
        label = "ProgressAnimation"
    )

    val animatedColor by animateColorAsState(
        targetValue = progressColor,
        animationSpec = tween(colorAnimationDuration),
        label = "ColorAnimation"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(backgroundColor),
        contentAlignment = Alignment.CenterStart
    ) {
        // The animated fraction sets the fill width, so 0.75 covers three quarters of the track
        // from its start edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .fillMaxWidth(animatedProgress)
                .background(animatedColor)
        )
    }
}
