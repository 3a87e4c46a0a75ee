/*
 * Draws a dashed, optionally rounded outline over any content and makes the whole area clickable
 * without a ripple. The container stacks a padded content box under a Canvas that matches its
 * size. The Canvas passes its DrawScope to the private helper, which converts the Dp settings to
 * pixels and strokes a rounded rectangle with a dash path effect.
 */
package com.tortetra.base.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tortetra.ui.modifier.clickableNoRipple

/**
 * 虚线容器
 */
/**
 * 带可配置虚线边框和圆角的Compose容器
 * @param modifier 修饰符外部传递的布局
 * @param borderWidth 虚线宽度
 * @param dashLength 虚线长度
 * @param gapLength 虚线间隔长度
 * @param color 虚线颜色
 * @param cornerRadius 虚线形状圆角
 * @param onClick 点击事件
 * @param content 内容
 */
@Composable
fun DashedBorderContainer(
    modifier: Modifier = Modifier,
    borderWidth: Dp = 2.dp,
    dashLength: Dp = 10.dp,
    gapLength: Dp = 5.dp,
    color: Color = Color(0xFFD3D3D3),
    cornerRadius: Dp = 0.dp,
    onClick: () -> Unit = {},
    content: @Composable (modifier: Modifier) -> Unit
) {
    // The outer box takes the caller's modifier, so its size sets the border's size, and the click
    // covers both the content and the border.
    Box(
        modifier = modifier.clickableNoRipple { onClick() }, // 点击事件
        contentAlignment = Alignment.Center
    ) {
        // 内容区域平放在最底层
        Box(Modifier.padding(borderWidth), contentAlignment = Alignment.Center) {
            // Padding by borderWidth keeps the content clear of the stroke, and the caller gets a
            // centred modifier to apply to its own root.
            content.invoke(Modifier.align(Alignment.Center))
        }

        // 虚线边框绘制在内容上层
        Canvas(Modifier.matchParentSize()) {
            drawDashedBorder(
                borderWidth,
                dashLength,
                gapLength,
                cornerRadius,
                color,
                this
            )
        }
    }
}

private fun drawDashedBorder(
    borderWidth: Dp,
    dashLength: Dp,
    gapLength: Dp,
    cornerRadius: Dp,
    color: Color,

    scope: DrawScope
) = with(scope) {
    // The conversion uses the DrawScope's density: with the defaults at density 2, the stroke is 4
    // px and each dash-plus-gap cycle is 20 + 10 = 30 px.
    val strokeWidth = borderWidth.toPx()
    val dash = dashLength.toPx()
    val gap = gapLength.toPx()
    val radius = cornerRadius.toPx()

    // The stroke is centred on the rectangle's edge at the canvas bounds, so half its width falls
    // outside them; Butt caps keep each dash exactly dash pixels long.
    drawRoundRect(
        color = color,
        topLeft = Offset.Zero,
        size = size,
        cornerRadius = CornerRadius(radius, radius),
        style = Stroke(
            width = strokeWidth,
            cap = StrokeCap.Butt,
            join = StrokeJoin.Miter,
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(dash, gap),
                phase = 0f
            )
        )
    )
}
