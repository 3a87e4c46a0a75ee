/*
 * A horizontal swipe-to-verify slider. The user drags a thumb image along a rounded track;
 * releasing it near the right end springs it to the end and reports success, otherwise it springs
 * back and reports failure. SwipeToVerifySlider owns the state (an Animatable x offset, a verified
 * flag and a coroutine scope), measures the available width with BoxWithConstraints, and passes
 * everything to SwipeToVerifyContent. That content stacks three layers: the hint text on the track
 * color, a progress-colored copy of the text clipped to the left of the thumb's center, and the
 * draggable thumb on top. Drag deltas and the release springs both write the one shared
 * Animatable, which the clip, the progress ratio and the thumb offset all read.
 */
package com.tortetra.biz.user.ui.login.view

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.biz.user.R
import com.tortetra.common.util.DensityUtil
import com.tortetra.ui.theme.customTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 滑动验证滑块
 */
@Composable
fun SwipeToVerifySlider(
    // 基础配置
    modifier: Modifier = Modifier,
    onVerified: (Boolean) -> Unit,
    height: Dp = 56.dp,
    thumbWidth: Dp = 68.dp,
    thumbHeight: Dp = 58.dp,
    text: String = "请按住滑块，拖动到最右边",

    // 颜色配置
    trackColor: Color = Color(0xFFEAEBF6),          // 轨道背景色
    progressColor: Color = Color(0xFFA4D10F),     // 进度背景色
    textColor: Color = Color(0xFFCACBDD),            // 提示文字颜色
    progressTextColor: Color = Color.White,       // 进度文字颜色

    // 图标配置
    iconRes: Int = R.mipmap.ic_slider_thumb,

    // 行为配置
    successThreshold: Float = 0.98f
) {
    // The scope is needed because snapTo and animateTo are suspend calls, and they are launched
    // from the drag callbacks.
    val coroutineScope = rememberCoroutineScope()
    // 验证状态
    val isVerified = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Pixel distance of the thumb's left edge from the track start. It starts at 0 and is
    // remembered, so it survives recomposition.
    val offsetX = remember { Animatable(0f) }

    // The box height is the thumb height, so a thumb taller than the track (58 dp against 56 dp by
    // default) still fits; its maxWidth sets how far the thumb can travel.
    BoxWithConstraints(
        modifier = modifier
            .height(thumbHeight)
            .fillMaxWidth()
    ) {
        SwipeToVerifyContent(
            density = density,
            height = height,
            iconRes = iconRes,
            thumbWidth = thumbWidth,
            offsetX = offsetX,
            coroutineScope = coroutineScope,
            successThreshold = successThreshold,
            onVerified = onVerified,
            trackColor = trackColor,
            textColor = textColor,
            text = text,
            progressColor = progressColor,
            progressTextColor = progressTextColor,
            isVerified = isVerified,
            thumbHeight = thumbHeight
        )
    }
}

/**
 * Declared on BoxWithConstraintsScope because it reads maxWidth and uses align from the enclosing
 * box.
 */
@Composable
private fun BoxWithConstraintsScope.SwipeToVerifyContent(
    density: Density,
    height: Dp,
    iconRes: Int,
    thumbWidth: Dp,
    offsetX: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    successThreshold: Float,
    onVerified: (Boolean) -> Unit,
    trackColor: Color,
    textColor: Color,
    text: String,
    progressColor: Color,
    progressTextColor: Color,
    isVerified: MutableState<Boolean>,
    thumbHeight: Dp
) {
    val density1 = density
    val thumbWidthPx = with(density1) { thumbWidth.toPx() }
    // The total width is converted through DensityUtil, while the thumb width uses the composition
    // Density.
    val maxWidthPx = DensityUtil.dpToPx(maxWidth)  // 组件总宽度
    // Travel range of the thumb: with a width of 1000 px and a 200 px thumb, maxOffset is 800. A
    // track narrower than the thumb gives 0 instead of a negative value.
    val maxOffset = remember(maxWidthPx, thumbWidthPx) {
        (maxWidthPx - thumbWidthPx).coerceAtLeast(0f)
    }

    // 进度计算
    val progress by remember(maxOffset) {
        derivedStateOf {
            // Fraction of travel from 0 to 1. An offset of 784 out of 800 gives 0.98, which meets
            // the default threshold. When maxOffset is 0 the progress stays 0, so verification
            // cannot pass unless the threshold is 0 or less.
            if (maxOffset == 0f) 0f else offsetX.value / maxOffset
        }
    }

    fun isVerified() = isVerified.value
    fun setVerified(value: Boolean) {
        isVerified.value = value
    }

    // 拖拽逻辑
    val dragState = rememberDraggableState { delta ->
        coroutineScope.launch {
            // Clamping keeps the thumb inside the track; for example, offset 790 plus delta 30
            // becomes 800.
            val newOffset = (offsetX.value + delta).coerceIn(0f, maxOffset)
            // snapTo moves the thumb without animation and cancels any running animation on this
            // Animatable, such as a spring back that is still in progress.
            offsetX.snapTo(newOffset)
        }
    }

    // 滑块图标
    val painter = painterResource(id = iconRes)
    // Both styles share size and line height and differ only in color, so the two texts overlap
    // exactly.
    val textStyle = customTextStyle(textColor, 14.sp, FontWeight.Normal, lineHeight = 20.sp)
    val textStyle2 = customTextStyle(progressTextColor, 14.sp, FontWeight.Normal, lineHeight = 20.sp)

    // 主轨道容器
    Box(
        modifier = Modifier.padding(4.dp)
            .height(height)
            .fillMaxWidth()
            .align(Alignment.Center)
            .clip(RoundedCornerShape(16.dp))
    ) {
        // 背景提示文本
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(trackColor),
            contentAlignment = Alignment.Center
        ) {
            // This text stays visible to the right of the thumb, where the progress layer is
            // clipped away.
            Text(
                text = text,
                style = textStyle,
                textAlign = TextAlign.Center,
            )
        }

        // 进度条容器
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Clipping to the custom shape below shows the progress layer only from the
                    // left edge up to the thumb's center.
                    clip = true
                    // 只保留从左侧到滑块中心的区域
                    shape = object : Shape {
                        override fun createOutline(
                            size: Size,
                            layoutDirection: LayoutDirection,
                            density: Density
                        ): Outline {
                            // The visible width reaches the thumb's center: at offset 0 with a 200
                            // px thumb, 100 px of progress shows. The value is clamped to the
                            // layer width.
                            val progressWidth = offsetX.value + thumbWidthPx / 2
                            return Outline.Rectangle(
                                Rect(
                                    0f,
                                    0f,
                                    progressWidth.coerceIn(0f, size.width),
                                    size.height
                                )
                            )
                        }
                    }
                }
        ) {
            // 进度文本（跟随进度条显示）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(progressColor),
                contentAlignment = Alignment.Center
            ) {
                // This is the same text at the same size as the hint, so the text appears to
                // change color as the thumb passes over it.
                Text(
                    text = text,
                    style = textStyle2,
                    textAlign = TextAlign.Center
                )
            }
        }

        // 可拖拽的滑块
        Image(
            painter = painter,
            contentDescription = "滑动验证滑块",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(thumbWidth)
                .height(thumbHeight)
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    enabled = !isVerified(),
                    onDragStopped = {
                        coroutineScope.launch {
                            // progress reflects the offset at release; with the default of 0.98,
                            // almost the full travel is needed.
                            if (progress >= successThreshold) {
                                // The spring to the end finishes before the flag is set and the
                                // callback runs, because both follow it in the same coroutine.
                                offsetX.animateTo(maxOffset, spring())
                                // Setting the flag recomposes the thumb with dragging disabled, so
                                // it stays at the end; nothing here clears the flag again.
                                setVerified(true)
                                onVerified(true)
                            } else {
                                // On failure the flag is cleared first, and onVerified(false) only
                                // fires after the spring back to 0 completes.
                                setVerified(false)
                                offsetX.animateTo(0f, spring())
                                onVerified(false)
                            }
                        }
                    }
                ),
            contentScale = ContentScale.Fit
        )
    }
}
