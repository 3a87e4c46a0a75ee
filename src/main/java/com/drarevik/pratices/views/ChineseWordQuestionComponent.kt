/*
 * Renders a practice question card: the question text centred over horizontal guide lines, an
 * optional speech hint in the top-right corner, and a countdown border that follows the card's
 * rounded outline. ChineseWordQuestionComponent stacks the card and RoundedCountdownTimer in one
 * Box. The caller supplies elapsed and duration, and the timer turns their ratio into an animated
 * fraction. drawRoundedProgressBorder then draws that fraction as part of a stroke around a
 * rounded rectangle, while CnPinyinText hands its guide lines to drawDashedGuides. The caller owns
 * isPause; setting it stops the animation and ignores new targets until it is cleared.
 */
package com.drarevik.pratices.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drarevik.pratices.R
import com.drarevik.pratices.ui.practice.resolveQuestionId
import com.tortetra.common.extension.isNullOrBlankText
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.PrimaryTextColor
import com.tortetra.ui.theme.customTextStyle

/**
 * Lays the card and the countdown border over the same padded area. The timer is the later child
 * of the outer Box, so it draws on top of the card; elapsed and duration are passed through
 * unchanged.
 */
@Composable
fun ChineseWordQuestionComponent(
    modifier: Modifier = Modifier,
    question: QuestionBean,
    elapsed: Float,
    duration: Float,
    isPause: MutableState<Boolean>
) {
    Box(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 11.dp)
    ) {
        // The card's 16.dp corner matches the timer's default cornerRadius, so the stroke follows
        // the card outline. The timer's 4.dp stroke covers the outer 0 to 4.dp, so the card edge
        // at 2.dp lies under it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(2.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFFBFBFF))
                .border(
                    width = 1.dp,
                    color = Color(0xFFEBE8FA),
                    shape = RoundedCornerShape(16.dp)
                ), contentAlignment = Alignment.Center
        ) {
            CnPinyinText(
                pinyin = question.question,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth(),
                textFontSize = 24.sp
            )
            // The speech hint row appears only when isNullOrBlankText() returns true for
            // speechUrl. It is aligned to the card's top-end corner, separately from the centred
            // text.
            if (question.speechUrl.isNullOrBlankText()) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 14.dp, end = 14.dp)
                ) {
                    Image(
                        painter = painterResource(R.mipmap.ic_speech),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .size(14.dp)
                    )
                    Text(
                        text = R.string.speech_tip.getString2(),
                        modifier = Modifier
                            .padding(
                                start = 4.dp
                            ),
                        style = customTextStyle(
                            color = Color(0xFFA7A7A7),
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                        )
                    )
                }

            }
        }
        // Round  Dynamic timer
        RoundedCountdownTimer(
            key = question.resolveQuestionId(),
            elapsed = elapsed,
            duration = duration,
            modifier = Modifier.fillMaxSize(),
            isPause = isPause
        )
    }

}

/**
 * Shows one line of centred, semi-bold text with guide lines drawn behind it, sized from
 * textFontSize.
 */
@Composable
fun CnPinyinText(
    pinyin: String,
    modifier: Modifier = Modifier,
    textFontSize: TextUnit = 40.sp,
    textColor: Color = PrimaryTextColor,       // text color
    guideLineColor: Color = Color(0xFFEBE8FA), // guiding line color
    borderWidth: Float = 2f,                   // border line width
) {
    // The height is the font size number times 2.2, read as dp, so 24.sp gives 52.8.dp. Because
    // drawBehind comes after wrapContentSize, the guides are drawn in the bounds of the centred
    // Text rather than over the full fixed height.
    Box(
        modifier = modifier
            .height((textFontSize * 2.2f).value.dp)
            .wrapContentSize(Alignment.Center)
            .drawBehind {
                drawDashedGuides(guideLineColor, borderWidth, this)
            }
    ) {
        Text(
            text = pinyin,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                fontSize = textFontSize,
                fontWeight = FontWeight.SemiBold,
                color = textColor,
                textAlign = TextAlign.Center
            )
        )
    }
}

/**
 * Draws the four horizontal guide lines behind the pinyin text.
 */
private fun drawDashedGuides(color: Color, strokeWidth: Float, drawScope: DrawScope) {
    val height = drawScope.size.height
    val width = drawScope.size.width
    // With the gap at half the height, the four guides sit at -0.2, 0.3, 0.8 and 1.3 of the
    // height. For a 100 px tall area they fall at y = -20, 30, 80 and 130, so the outer two land
    // beyond the measured area, which drawBehind does not clip.
    val gap = 1 * (height / 2)
    val line1 = height * 0.3f - gap
    val line2 = height * 0.3f
    val line3 = height * 0.8f
    val line4 = height * 0.8f + gap
    val dashLength = 10f
    val gapLength = 10f
    val dashPathEffect = PathEffect.dashPathEffect(
        intervals = floatArrayOf(dashLength, gapLength),
        phase = 0f
    )

    // Each line spans the full width at its y. strokeWidth is used as pixels, so the default 2f is
    // 2 px at any density.
    drawScope.drawLine(
        color = color,
        start = Offset(0f, line1),
        end = Offset(width, line1),
        strokeWidth = strokeWidth,
    )
    drawScope.drawLine(
        color = color,
        start = Offset(0f, line2),
        end = Offset(width, line2),
        strokeWidth = strokeWidth,
    )
    drawScope.drawLine(
        color = color,
        start = Offset(0f, line3),
        end = Offset(width, line3),
        strokeWidth = strokeWidth,
    )
    drawScope.drawLine(
        color = color,
        start = Offset(0f, line4),
        end = Offset(width, line4),
        strokeWidth = strokeWidth,
    )
}

/**
 * Draws a rounded-rectangle border whose stroked length tracks elapsed / duration, animating only
 * when progress goes down.
 */
@Composable
fun RoundedCountdownTimer(
    key: Any? = null,
    elapsed: Float,
    duration: Float,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 4.dp,
    cornerRadius: Dp = 16.dp,
    progressColor: Color = Color(0xFFFFCC38),
    backgroundColor: Color = Color.Transparent,
    isPause: MutableState<Boolean>
) {
    // Dp values are converted to pixels once per composition, because drawRoundedProgressBorder
    // works in pixels.
    val density = LocalDensity.current
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    // The ratio is clamped to 0..1, so elapsed 3 with duration 10 gives 0.3 and elapsed 12 gives
    // 1. A zero or negative duration gives 0 instead of an infinite or NaN ratio.
    val targetProgress =
        if (duration > 0f) (elapsed / duration).coerceIn(0f, 1f) else 0f

    // A new Animatable starting at the current target is created only when key changes. A new
    // question therefore starts at its own progress instead of animating from the previous one.
    val progressAnim = remember(key) { Animatable(targetProgress) }
    // Stops a running animation as soon as pause turns on, so the border freezes where it is.
    LaunchedEffect(isPause.value) {
        if (isPause.value) {
            progressAnim.stop()
        }
    }
    // Restarts whenever the target or the pause flag changes, which also cancels any animateTo
    // still running from the previous launch.
    LaunchedEffect(targetProgress, isPause.value) {
        if (isPause.value)return@LaunchedEffect
        // Forward moves jump straight to the target. A drop, such as 0.9 to 0.1 when elapsed
        // resets, sweeps back over 300 ms at a constant rate.
        if (targetProgress >= progressAnim.value) {
            progressAnim.snapTo(targetProgress)
        } else {
            progressAnim.animateTo(
                targetValue = targetProgress,
                animationSpec = tween(durationMillis = 300, easing = LinearEasing)
            )
        }
    }

    // Reading value during composition recomposes the timer on every animation frame, so the
    // drawBehind lambda captures the current progress.
    val progress = progressAnim.value
    Box(
        modifier = modifier
            .drawBehind {
                drawRoundedProgressBorder(
                    strokeWidth = strokeWidthPx,
                    cornerRadius = cornerRadiusPx,
                    backgroundColor = backgroundColor,
                    progress = progress,
                    progressColor = progressColor,
                    drawScope = this
                )
            }
    )
}

/**
 * Builds a closed, clockwise rounded-rectangle path inside the draw area, then strokes the
 * trailing progress share of its length.
 */
private fun drawRoundedProgressBorder(
    strokeWidth: Float,
    cornerRadius: Float,
    backgroundColor: Color,
    progress: Float,
    progressColor: Color,
    drawScope: DrawScope
) {
    val path = Path()
    val progressPath = Path()
    val pathMeasure = PathMeasure()

    // Inset rectangle so stroke is fully inside bounds
    val inset = strokeWidth / 2f

    // With a 4.dp stroke at density 2, strokeWidth is 8 px and the inset 4 px, so a 300 by 200
    // area gives a rect from (4, 4) to (296, 196).
    val rect = Rect(
        left = inset,
        top = inset,
        right = drawScope.size.width - inset,
        bottom = drawScope.size.height - inset
    )

    // Clamp corner radius to not exceed rect dimensions
    val safeRadius = CornerRadius(
        cornerRadius.coerceAtMost((rect.right - rect.left) / 2f),
        cornerRadius.coerceAtMost((rect.bottom - rect.top) / 2f)
    )

    // Draw the full path
    path.apply {
        reset()
        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom

        // Start from top-left corner area
        moveTo(left + safeRadius.x, top)

        // Top edge to top-right corner
        lineTo(right - safeRadius.x, top)
        // Angles are measured clockwise from the positive x axis because y grows downward, so 270
        // to 360 degrees is the top-right quarter. forceMoveTo false joins each arc to the
        // previous edge without a gap.
        arcTo(
            rect = Rect(
                left = right - safeRadius.x * 2,
                top = top,
                right = right,
                bottom = top + safeRadius.y * 2
            ),
            startAngleDegrees = 270f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Right edge
        lineTo(right, bottom - safeRadius.y)
        arcTo(
            rect = Rect(
                left = right - safeRadius.x * 2,
                top = bottom - safeRadius.y * 2,
                right = right,
                bottom = bottom
            ),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Bottom edge
        lineTo(left + safeRadius.x, bottom)
        arcTo(
            rect = Rect(
                left = left,
                top = bottom - safeRadius.y * 2,
                right = left + safeRadius.x * 2,
                bottom = bottom
            ),
            startAngleDegrees = 90f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // Left edge
        lineTo(left, top + safeRadius.y)
        arcTo(
            rect = Rect(
                left = left,
                top = top,
                right = left + safeRadius.x * 2,
                bottom = top + safeRadius.y * 2
            ),
            startAngleDegrees = 180f,
            sweepAngleDegrees = 90f,
            forceMoveTo = false
        )

        // close() joins the end of the top-left arc back to the starting point at the same
        // position, so it adds no length.
        close()
    }

    // Draw background track (optional - only if specified)
    if (backgroundColor != Color.Transparent) {
        // The default backgroundColor is Transparent, so no track is drawn unless a caller passes
        // a colour.
        drawScope.drawPath(
            path = path,
            color = backgroundColor,
            style = Stroke(width = strokeWidth)
        )
    }

    // Calculate the path length
    pathMeasure.setPath(path, false)
    // The length is measured along the built path, including its arcs, so clamped corner radii
    // change it.
    val length = pathMeasure.length

    // Clear previous progress path and take the trailing segment for the progress
    progressPath.reset()
    // Takes the last progress share of the perimeter, which ends at the start point just right of
    // the top-left corner. With length 1000 and progress 0.25 the segment runs from 750 to 1000,
    // so the bar grows counter-clockwise from that point as progress rises. Progress 0 gives an
    // empty segment, and 1 gives the whole loop.
    pathMeasure.getSegment(
        startDistance = length - length * progress,
        stopDistance = length,
        destination = progressPath,
        startWithMoveTo = true
    )

    // Draw the progress line
    drawScope.drawPath(
        path = progressPath,
        color = progressColor,
        style = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Round // Round line cap
        )
    )
}
