/*
 * Renders the clickable swatch for the mosaic brush: a white circle with a smaller black disc
 * inside. Compose converts 2dp to pixels and passes it to drawIndicator, which derives both radii
 * from the canvas width.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class MosaicEditPaint(val scaleLevel: Int) : EditPaint() {

    /**
     * Example with a width of 40px and space 2: if isBlackOrWhite, white radius 20 and black 16
     * give a 4px ring; otherwise white 18 and black 16 give a 2px ring inset 2px from the edge.
     */
    private fun DrawScope.drawIndicator(isBlackOrWhite: Boolean, space: Float) {
        val halfSize = this.size.width / 2
        drawCircle(
            color = Color.White,
            radius = halfSize - (if (isBlackOrWhite) 0f else space),
        )

        drawCircle(
            color = Color.Black,
            radius = halfSize - space * 2,
        )
    }

    @Composable
    override fun Compose(
        size: Dp,
        isBlackOrWhite: Boolean,
        onClick: () -> Unit
    ) {
        val space = with(LocalDensity.current) { 2.dp.toPx() }
        Canvas(
            modifier = Modifier
                .size(size)
                .clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        ) {
            drawIndicator(
                isBlackOrWhite = isBlackOrWhite,
                space = space,
            )
        }
    }
}
