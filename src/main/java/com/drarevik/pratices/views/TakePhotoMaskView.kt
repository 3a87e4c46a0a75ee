/*
 * Draws a camera framing overlay: a Box whose area is painted with four corner brackets and a
 * three-by-three guide grid, with a bold label centered on top. TakePhotoMaskView converts fixed
 * dp sizes to Int pixels during composition and hands them to drawMaskGrid. drawMaskGrid reads the
 * Box's size at draw time, so the overlay follows whatever size the caller's modifier gives. Every
 * bracket line and grid line is inset from the edges by the same padding.
 */
package com.drarevik.pratices.views

import Res.R
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.common.util.DensityUtil
import com.tortetra.common.util.getString2
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.theme.primaryColor
import com.tortetra.ui.theme.secondaryColor

@Composable
fun TakePhotoMaskView(
    modifier: Modifier = Modifier
) {
    // Sizes are converted here to Int pixels because drawMaskGrid takes Ints. Inside the draw pass
    // they are only turned into floats.
    val paddingInPx = DensityUtil.dpToPx(20)
    val sideLineLengthInPx = DensityUtil.dpToPx(42)
    val sideLineStrokeWidth = DensityUtil.dpToPx(1)
    // The solid corner arm is half the length of the dashed arm (21dp against 42dp) and twice its
    // stroke (2dp against 1dp). It therefore draws a thick solid stretch over the first half of
    // each dashed arm.
    val cornerLineLengthInPx = DensityUtil.dpToPx(21)
    val cornerLineStrokeWidth = DensityUtil.dpToPx(2)

    // drawBehind paints beneath the Box content, so the centered label is drawn on top of the
    // lines.
    Box(modifier = modifier.drawBehind {
        drawMaskGrid(
            paddingInPx,
            sideLineLengthInPx,
            sideLineStrokeWidth,
            cornerLineLengthInPx,
            cornerLineStrokeWidth
        )
    }, contentAlignment = Alignment.Center) {
        // The 130dp horizontal padding narrows the label's width, so longer text wraps into
        // centered lines in the middle of the frame.
        Text(
            text = getString2(R.string.da),
            modifier = Modifier.padding(horizontal = 130.dp),
            style = customTextStyle(primaryColor(), 18.sp, FontWeight.Bold),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * All sizes are in pixels, and coordinates are measured from the top-left of the DrawScope. Each
 * corner gets a dashed arm and a solid arm along both of its edges, and both arms start at the
 * same inset corner point.
 */
fun DrawScope.drawMaskGrid(
    paddingInPx: Int,
    sideLineLengthInPx: Int,
    sideLineStrokeWidth: Int,
    cornerLineLengthInPx: Int,
    cornerLineStrokeWidth: Int,
) {
    val width = this.size.width
    val height = this.size.height
    // Dashes are 10px drawn, then 10px skipped, starting at phase 0. Only the long corner arms use
    // this effect.
    val dashEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)

    // A zero or negative width or height returns before anything is drawn.
    if (width <= 0f || height <= 0f) return

    // Top-left corner, horizontal arms running right from (padding, padding). The dashed arm is
    // drawn first, so the thicker solid arm is painted over its start.
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset((paddingInPx + sideLineLengthInPx).toFloat(), paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset((paddingInPx + cornerLineLengthInPx).toFloat(), paddingInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Top-left corner, vertical arms running down from the same point.
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(paddingInPx.toFloat(), (paddingInPx + sideLineLengthInPx).toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(paddingInPx.toFloat(), (paddingInPx + cornerLineLengthInPx).toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Top-right corner, horizontal arms running left from x = width - padding. For example, with
    // width 1000, padding 50 and arm 105, the dashed arm runs from x 950 to 845.
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(width - paddingInPx - sideLineLengthInPx.toFloat(), paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(width - paddingInPx - cornerLineLengthInPx.toFloat(), paddingInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Top-right corner, vertical arms running down from (width - padding, padding).
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(width - paddingInPx.toFloat(), (paddingInPx + sideLineLengthInPx).toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), paddingInPx.toFloat()),
        end = Offset(width - paddingInPx.toFloat(), (paddingInPx + cornerLineLengthInPx).toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Bottom-left corner, horizontal arms running right along y = height - padding.
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset((paddingInPx + sideLineLengthInPx).toFloat(), height - paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset((paddingInPx + cornerLineLengthInPx).toFloat(), height - paddingInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Bottom-left corner, vertical arms running up from height - padding, so each end y is smaller
    // than its start y.
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(paddingInPx.toFloat(), height - paddingInPx - sideLineLengthInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(paddingInPx.toFloat(), height - paddingInPx - cornerLineLengthInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Bottom-right corner, horizontal arms running left from (width - padding, height - padding).
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(width - paddingInPx - sideLineLengthInPx.toFloat(),  height - paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(width - paddingInPx - cornerLineLengthInPx.toFloat(), height - paddingInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // Bottom-right corner, vertical arms running up from the same point.
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(width - paddingInPx.toFloat(), height - paddingInPx - sideLineLengthInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat(),
        pathEffect = dashEffect
    )
    drawLine(
        color = primaryColor(),
        start = Offset(width - paddingInPx.toFloat(), height - paddingInPx.toFloat()),
        end = Offset(width - paddingInPx.toFloat(), height - paddingInPx - cornerLineLengthInPx.toFloat()),
        strokeWidth = cornerLineStrokeWidth.toFloat()
    )

    // The inset area is split into thirds using float math. For example, with height 1000 and
    // padding 50, (1000 - 100) / 3 = 300, which puts the horizontal lines at y 350 and 650.
    val horizontalGridHeight = (height - paddingInPx * 2) / 3
    val verticalGridWidth = (width - paddingInPx * 2) / 3
    // The grid lines are solid and thin, in the secondary color. They span the full inset width
    // between the corner points' x positions.
    drawLine(
        color = secondaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx + horizontalGridHeight),
        end = Offset(width - paddingInPx.toFloat(), paddingInPx + horizontalGridHeight),
        strokeWidth = sideLineStrokeWidth.toFloat()
    )
    drawLine(
        color = secondaryColor(),
        start = Offset(paddingInPx.toFloat(), paddingInPx + horizontalGridHeight * 2),
        end = Offset(width - paddingInPx.toFloat(), paddingInPx + horizontalGridHeight * 2),
        strokeWidth = sideLineStrokeWidth.toFloat()
    )

    // The vertical lines are placed at padding plus one and two thirds of the inset width, and
    // each spans the full inset height.
    drawLine(
        color = secondaryColor(),
        start = Offset(paddingInPx + verticalGridWidth, paddingInPx.toFloat()),
        end = Offset(paddingInPx + verticalGridWidth, height - paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat()
    )

    drawLine(
        color = secondaryColor(),
        start = Offset(paddingInPx + verticalGridWidth * 2, paddingInPx.toFloat()),
        end = Offset(paddingInPx + verticalGridWidth * 2, height - paddingInPx.toFloat()),
        strokeWidth = sideLineStrokeWidth.toFloat()
    )
}
