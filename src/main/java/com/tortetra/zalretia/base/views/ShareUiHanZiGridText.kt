/*
 * Draws a square cell with a rounded border and dashed horizontal and vertical center lines behind
 * one text character, so the character sits on a cross grid. The cell is made square by
 * aspectRatio, and the font size comes from the cell's measured width. Vertical centering happens
 * after layout: onTextLayout measures the character boxes and stores an offset in remembered
 * state. That offset is applied through graphicsLayer, so the first frame draws with offset 0 and
 * later frames draw shifted.
 */
package com.tortetra.zalretia.base.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * strokeWidth is handed straight to DrawScope calls, so it is in pixels, not dp, and it is used
 * for both the border and the dashed lines.
 */
@Composable
fun ShareUiHanziGridText(
    character: String,
    modifier: Modifier = Modifier,
    family: FontFamily? = null,
    borderColor: Color = Color.Black,
    textColor: Color = Color(0xFF111111),
    weight: FontWeight? = FontWeight.Normal,
    strokeWidth: Float = 1.5f
) {
    // The caller's modifier comes first, then aspectRatio(1f), then drawBehind, so the grid is
    // drawn over the square size rather than the raw incoming bounds.
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(1f)
            .drawBehind {
                // Because of the square aspect ratio, w and h are normally equal; both are kept so
                // each line spans its own axis.
                val w = size.width
                val h = size.height
                
                // 十字交叉线的虚线样式
                val intersectionPattern = PathEffect.dashPathEffect(floatArrayOf(5f, 5f), 0f)
                
                // 绘制外框
                drawRoundRect(
                    color = borderColor,
                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                    style = Stroke(width = strokeWidth)
                )
                
                // 水平虚线
                drawLine(
                    color = borderColor,
                    start = Offset(0f, h / 2f),
                    end = Offset(w, h / 2f),
                    strokeWidth = strokeWidth,
                    pathEffect = intersectionPattern
                )
                
                // 垂直虚线
                drawLine(
                    color = borderColor,
                    start = Offset(w / 2f, 0f),
                    end = Offset(w / 2f, h),
                    strokeWidth = strokeWidth,
                    pathEffect = intersectionPattern
                )
            },
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        // constraints.maxWidth is in pixels, and toSp divides by both density and fontScale, so
        // the rendered glyph stays at 64% of the cell width whatever the user's font scale is. For
        // example, a 200 px cell at density 2 gives 128 px, which is 64.sp at font scale 1.
        val targetFontSize = with(density) { (constraints.maxWidth * 0.64f).toSp() }
        // 用于将字形垂直居中的 Y 轴偏移
        var translateY by remember { mutableStateOf(0f) }

        // If character is empty, textLength is 0, so no box is found and translateY keeps its
        // previous value.
        Text(
            text = character,
            modifier = Modifier.graphicsLayer { translationY = translateY },
            color = textColor,
            onTextLayout = { result ->
                if (result.lineCount == 0) return@Text

                // 收集所有非空字符包围盒的上下边界
                val textLength = result.layoutInput.text.text.length
                var minTop = Float.POSITIVE_INFINITY
                var maxBottom = Float.NEGATIVE_INFINITY

                for (i in 0 until textLength) {
                    val rect = result.getBoundingBox(i)
                    // Empty rectangles (zero width or height) are skipped so they cannot stretch
                    // the top and bottom bounds.
                    if (!rect.isEmpty) {
                        if (rect.top < minTop) minTop = rect.top
                        if (rect.bottom > maxBottom) maxBottom = rect.bottom
                    }
                }

                if (minTop != Float.POSITIVE_INFINITY) {
                    // canvasHeight is the laid-out text height in pixels. For example, with height
                    // 100, minTop 20 and maxBottom 90, the box midpoint is 55, so the offset is 50
                    // − 55 = −5 and the glyph moves up 5 px.
                    val canvasHeight = result.size.height.toFloat()
                    // 画布实际 Px 高度除以 2 减去字形边界中点
                    val targetTranslateY = (canvasHeight / 2f) - (minTop + maxBottom) / 2f
                    
                    // Writing the state on every layout pass would keep invalidating the layer, so
                    // it is written only when the exact float value differs.
                    if (targetTranslateY != translateY) {
                        // 仅在值变化时更新
                        translateY = targetTranslateY
                    }
                }
            },
            style = TextStyle(
                fontSize = targetFontSize,
                fontWeight = weight,
                fontFamily = family,
                textAlign = TextAlign.Center,
                lineHeight = targetFontSize,
                // 移除 Android 特有的字体内边距
                platformStyle = shareUiPlatformTextStyleNoPadding(),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center, 
                    trim = LineHeightStyle.Trim.Both
                )
            )
        )
    }
}
