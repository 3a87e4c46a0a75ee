/*
 * Reads one pointer gesture and turns it into pinch-zoom and drag updates on the shared scale and
 * offset states. The gesture runs from the first down until all pointers lift, or until an event
 * arrives with a change that is already consumed. Zoom and pan are accumulated from the first
 * event, but nothing is applied until their motion passes the touch slop. Multi-finger zooming
 * scales from the scale at gesture start and shifts offsets around the finger centroid;
 * single-finger drags move the image only when it is zoomed in. Both paths pass offsets through
 * calculateOffsetBounds, and an outward drag at a horizontal edge is left unconsumed for an
 * enclosing pager.
 */
package com.tortetra.base.views.bitmappreview

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import com.tortetra.common.util.Logger
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.zoomableImageGestures(
    minScale: Float,
    maxScale: Float,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
    containerConstraints: MutableState<Constraints>,
    defaultImageSize: MutableState<IntSize>
) {
    // With requireUnconsumed = false the gesture starts even if the down was already consumed.
    val down = awaitFirstDown(requireUnconsumed = false)

    // 初始化状态
    var zoom = 1f
    var pan = Offset.Zero
    var panned = false
    // lastScale holds the scale applied on the previous event, which the per-event ratio in offset
    // compensation needs.
    var lastScale = scale.floatValue

    val touchSlop = viewConfiguration.touchSlop

    // 保存初始状态（用于缩放计算）
    val initialScale = scale.floatValue
    val initialOffsetX = offsetX.floatValue
    val initialOffsetY = offsetY.floatValue

    // 事件循环
    while (true) {
        val event = awaitPointerEvent()
        // A change that is already consumed when the event arrives ends the gesture.
        val canceled = event.changes.any { it.isConsumed }

        if (canceled) break

        // 计算手势变化
        val zoomChange = event.calculateZoom()
        val panChange = event.calculatePan()
        // With useCurrent = false the centroid comes from the previous pointer positions.
        val centroid = event.calculateCentroid(useCurrent = false)
        val isMultiTouch = event.changes.size > 1

        // zoom is the product of all per-event changes, so initialScale * zoom gives the total
        // pinch since the gesture began.
        zoom *= zoomChange
        pan += panChange

        // 检测是否开始移动
        if (!panned) {
            // Converts zoom into pixels so it can be compared with touchSlop like the pan
            // distance. For example, zoom 1.1 at a finger spread of 200 gives 20.
            val zoomMotion = abs(1 - zoom) * event.calculateCentroidSize(useCurrent = false)
            val panMotion = pan.getDistance()

            // Once either motion passes the slop, panned stays true for the rest of the gesture,
            // so small jitter before that changes nothing.
            if (zoomMotion > touchSlop || panMotion > touchSlop) {
                panned = true
            }
        }

        if (panned) {
            // 处理双指缩放（优先级最高）
            val isZooming = abs(zoomChange - 1f) > 0.001f

            Logger.debug(
                "Debug",
                "drag_test-----GESTURE: multi=$isMultiTouch, zoom=${isZooming}, panChange=(${panChange.x}, ${panChange.y})"
            )

            // Pinch handling needs more than one pointer and a per-event zoom change above 0.001;
            // every other event falls through to the drag branch.
            if (isMultiTouch && isZooming) {
                val newScale = (initialScale * zoom).coerceIn(minScale, maxScale)
                // Reaching minScale resets the offsets to zero.
                if (newScale == minScale) {
                    scale.floatValue = minScale
                    offsetX.floatValue = 0f
                    offsetY.floatValue = 0f
                    lastScale = minScale
                } else {
                    scale.floatValue = newScale

                    // 位置补偿
                    if (lastScale != newScale && lastScale > 0) {
                        val containerCenter = Offset(
                            containerConstraints.value.maxWidth / 2f,
                            containerConstraints.value.maxHeight / 2f
                        )
                        val offsetFromCenter = centroid - containerCenter
                        // For example, going from lastScale 2 to newScale 3 gives a ratio of 1.5;
                        // with an offset of 100 and the centroid 200 right of center, x becomes
                        // 150 + 200 * -0.5 = 50.
                        val scaleRatio = newScale / lastScale

                        offsetX.floatValue = offsetX.floatValue * scaleRatio +
                                offsetFromCenter.x * (1 - scaleRatio)
                        offsetY.floatValue = offsetY.floatValue * scaleRatio +
                                offsetFromCenter.y * (1 - scaleRatio)
                    }

                    // 添加平移变化并约束
                    offsetX.floatValue += panChange.x
                    offsetY.floatValue += panChange.y
                    val constrained = calculateOffsetBounds(
                        scale.floatValue,
                        Offset(offsetX.floatValue, offsetY.floatValue),
                        defaultImageSize.value,
                        containerConstraints.value
                    )
                    offsetX.floatValue = constrained.x
                    offsetY.floatValue = constrained.y

                    lastScale = newScale
                }

                // 缩放时消费事件
                event.changes.forEach { it.consume() }
            }
            // 处理拖动（非双指缩放）- 使用原始增量
            else {
                // 只有在图片被放大时才拖动
                if (scale.floatValue > minScale) {
                    // 直接使用原始panChange，应用当前缩放倍数
                    val pixelDeltaX = panChange.x * scale.floatValue
                    // Pan deltas are multiplied by the current scale, so at scale 2 a 10 pixel
                    // finger move adds 20 to the offset.
                    val pixelDeltaY = panChange.y * scale.floatValue

                    Logger.debug(
                        "Debug",
                        "drag_test-----DRAG: offset=(${offsetX.floatValue}, ${offsetY.floatValue}), panChange=(${panChange.x}, ${panChange.y}), scaled=($pixelDeltaX, $pixelDeltaY)"
                    )

                    // 累积原始增量
                    offsetX.floatValue += pixelDeltaX
                    offsetY.floatValue += pixelDeltaY
                    Logger.debug(
                        "Debug",
                        "drag_test-----DRAG: new offset (raw)=(${offsetX.floatValue}, ${offsetY.floatValue})"
                    )

                    // maxOffset is used below as the plus or minus limit for the horizontal edge
                    // test.
                    val maxOffset = calculateMaxHorizontalOffset(
                        currentScale = scale.floatValue,
                        imageSize = defaultImageSize.value,
                        containerConstraints = containerConstraints.value
                    )

                    // 约束到边界
                    val constrained = calculateOffsetBounds(
                        scale.floatValue,
                        Offset(offsetX.floatValue, offsetY.floatValue),
                        defaultImageSize.value,
                        containerConstraints.value
                    )

                    Logger.debug(
                        "Debug",
                        "drag_test-----DRAG: constrained=(${constrained.x}, ${constrained.y}), maxH=$maxOffset"
                    )

                    // 检查是否在边界
                    val atRightEdge = constrained.x >= maxOffset - 1f
                    // A 1 pixel tolerance counts near-limit offsets as edges; with maxOffset 300,
                    // an x of 299.5 is at the right edge.
                    val atLeftEdge = constrained.x <= -maxOffset + 1f
                    val trySwipeRight = panChange.x > 0f
                    val trySwipeLeft = panChange.x < 0f

                    // 如果在边界且是滑动手势，不消费事件，让 Pager 处理
                    if ((atRightEdge && trySwipeRight) || (atLeftEdge && trySwipeLeft)) {
                        // At an edge with the drag pointing outward, the offset is still stored,
                        // but the changes stay unconsumed so the pager can take the swipe.
                        Logger.debug("Debug", "drag_test-----DRAG: at boundary, pass to pager")
                        offsetX.floatValue = constrained.x
                        offsetY.floatValue = constrained.y
                    }
                    // 正常拖动，更新位置并消费事件
                    else {
                        offsetX.floatValue = constrained.x
                        offsetY.floatValue = constrained.y
                        // Consuming here stops the enclosing pager from also acting on this drag.
                        event.changes.forEach { it.consume() }
                        Logger.debug(
                            "Debug",
                            "drag_test-----DRAG: consumed, final=(${offsetX.floatValue}, ${offsetY.floatValue})"
                        )
                    }
                }
            }
        }

        // 检查手势是否结束
        if (event.changes.none { it.pressed }) break
    }
}
