/*
 * Draws a mosaic brush stroke by masking a prepared image with the stroke's path. An offscreen
 * layer is opened and the path is stroked in white with round caps and joins. The image is then
 * drawn over it with SrcIn, so only pixels under the stroke survive, and the layer is restored.
 */
package com.tortetra.photo_emo.ui.picker

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize

internal class MosaicEditLayer(
    path: Path,
    val image: ImageBitmap,
    val strokeWidth: Float
) : PaintEditLayer(path) {
    private val paint = Paint()

    override fun release() {}

    override fun draw(scope: DrawScope) {
        // An empty path never opens a layer, so nothing is composited.
        if (path.isEmpty) return
        val canvas = scope.drawContext.canvas
        val rect = Rect(Offset.Zero, scope.drawContext.size)
        try {
            // saveLayer isolates the blend so SrcIn combines only with the stroke, not with what
            // is already on the canvas; restore sits in finally so save and restore stay balanced
            // even if drawing throws.
            canvas.saveLayer(rect, paint)
            scope.drawPath(
                path = path,
                color = Color.White,
                style = Stroke(
                    width = strokeWidth,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
            )
            // The image only shows through where the stroke was drawn
            val width = scope.drawContext.size.width.toInt()
            val height = scope.drawContext.size.height.toInt()
            // The image is stretched to the whole draw size, and FilterQuality.None samples
            // nearest pixels, so enlarged pixels stay square-edged.
            scope.drawImage(
                image = image,
                dstSize = IntSize(width, height),
                blendMode = BlendMode.SrcIn,
                filterQuality = FilterQuality.None,
            )
        } finally {
            canvas.restore()
        }
    }
}
