/*
 * Draws a rounded horizontal progress bar whose inner fill is sized from currentProgress as a
 * percentage of the track width. That width is unknown while composing, so onGloballyPositioned on
 * the track calls updateProgressWidths after layout. It writes dp widths into remembered
 * MutableState, and the write recomposes the fill at its new width. On the first frame the fill is
 * therefore 0dp wide.
 */
package com.drarevik.shm.parent.plan.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tortetra.common.util.DensityUtil

@Composable
fun PlanProgressView(
    modifier: Modifier,
    currentProgress: Int,
    expectedProgress: Int,
    progressLagLevel: Int,
    barHeight: Int = 8
) {
    // Remembered so the measured widths survive recomposition; both start at 0dp until the first
    // layout pass reports a size.
    val expectedWidth = remember { mutableStateOf(0.dp) }
    val currentWidth = remember { mutableStateOf(0.dp) }
    // An 8dp inset in pixels, subtracted from the measured track width before scaling, because
    // that width is also in pixels.
    val barContainerPadding = DensityUtil.dpToPx(8)
    Box(
        modifier = modifier
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .fillMaxWidth()
                .height(barHeight.dp)
                .background(Color(4292928749))
                .onGloballyPositioned { layoutCoordinates ->
                    updateProgressWidths(
                        expectedWidth,
                        barContainerPadding,
                        expectedProgress,
                        currentWidth,
                        currentProgress,
                        layoutCoordinates
                    )
                }
        ) {
            Spacer(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .width(currentWidth.value)
                    .fillMaxHeight()
                    .background(
                        when (progressLagLevel) {
                            // Fill color depends on progressLagLevel: 0 and 2 each get their own
                            // color, and every other value falls to the else color.
                            0 -> Color(4286961230)
                            2 -> Color(4294923862)
                            else -> Color(4294939986)
                        }
                    )
            )
        }
    }
}

/**
 * Helper function for PlanProgressView's onGloballyPositioned block
 */
fun updateProgressWidths(
    expectedWidth: MutableState<Dp>,
    barContainerPadding: Int,
    expectedProgress: Int,
    currentWidth: MutableState<Dp>,
    currentProgress: Int,
    layoutCoordinates: LayoutCoordinates
) {
    // Pixel width of the track as measured in this layout pass.
    val barContainerWidth = layoutCoordinates.size.width
    // The integer product is divided by the float 100f, so fractional pixels are kept; for
    // example, a 316px track with a 16px inset at 50 gives 300 * 50 / 100 = 150px before
    // conversion.
    var expectedBarWidth = ((barContainerWidth - barContainerPadding) * expectedProgress / 100f)
    expectedBarWidth = DensityUtil.pxToDp(expectedBarWidth)
    // Adds 8dp back after scaling so even 0% shows a nub; maxOf clamps to 0 if the track is
    // narrower than the inset.
    expectedWidth.value = Dp(maxOf(0f, expectedBarWidth + 8f))

    // Same formula as the expected width, applied to currentProgress; values above 100 give a fill
    // wider than the track.
    var currentBarWidth = ((barContainerWidth - barContainerPadding) * currentProgress / 100f)
    currentBarWidth = DensityUtil.pxToDp(currentBarWidth)
    // MutableState skips recomposition when an equal Dp is written, so repeated layout callbacks
    // with an unchanged size do not redraw the fill.
    currentWidth.value = Dp(maxOf(0f, currentBarWidth + 8f))
}
