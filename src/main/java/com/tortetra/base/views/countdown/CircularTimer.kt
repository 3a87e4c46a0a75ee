/*
 * Draws a circular countdown: a fixed light-grey ring, a coloured arc whose length shrinks as
 * progress rises, and centred text giving the duration in whole seconds. CircularTimer stacks two
 * full-size canvases and a Text in a Box of the given size, and each private DrawScope helper
 * paints one layer. The ring canvas comes first so the arc canvas paints over it.
 */
package com.tortetra.base.views.countdown

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.customTextStyle
import kotlin.math.roundToInt

@Composable
fun CircularTimer(
    modifier: Modifier = Modifier,
    progress: Float,
    durationMillis: Int,
    size: Dp = 80.dp,
    strokeWidth: Dp = 4.dp,
    color: Color = Color(0xFF8273F0),
) {
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawBackgroundRing(strokeWidth)
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            drawProgressArc(progress, color, strokeWidth)
        }

        // Milliseconds become fractional seconds before rounding, so 2500 gives 2.5, which rounds
        // to 3 and shows "3s".
        Text(
            text = "${(durationMillis / 1000f).roundToInt()}s",
            style = customTextStyle(Color(0xFF4C4C4C), 14.sp)
        )
    }
}

private fun DrawScope.drawBackgroundRing(strokeWidth: Dp) {
    drawCircle(
        color = Color(0xFFE0E4ED),
        style = Stroke(width = strokeWidth.toPx())
    )
}

private fun DrawScope.drawProgressArc(
    progress: Float,
    color: Color,
    strokeWidth: Dp
) {
    // The arc starts at the top (-90 degrees), and its negative sweep runs counter-clockwise over
    // the remaining share: progress 0 draws a full circle, 0.25 gives -270 (three quarters) and 1
    // gives 0, drawing nothing; progress is not clamped here.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = -360 * (1 - progress),
        useCenter = false,
        style = Stroke(
            width = strokeWidth.toPx(),
            cap = StrokeCap.Round
        )
    )
}
