/*
 * Runs one pointer gesture from the first down to the last release and picks once per gesture
 * between zooming and panning, then updates the shared translate, scale and alpha state. Zoom
 * factors go to scaleHandler. A pan moves the image only until its edges reach panEdgeProtection.
 * A mostly downward drag at scale 1 can switch the pan into pull-to-exit, which moves, shrinks and
 * fades freely. On release it calls reset or sets transitionTargetState to false. The
 * nestedScrollConnection flags are cleared for each gesture and read on every event to decide
 * whether an event is skipped.
 */
package com.tortetra.photo_emo.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

// 拖动或缩放检测
// 缩放和其余移动不会同时触发
internal suspend fun AwaitPointerEventScope.detectGesturePhotoPull(
    nestedScrollConnection: GestureNestScrollConnection,
    scaleHandler: (center: Offset, factor: Float, isPan: Boolean) -> Unit,
    panEdgeProtection: Rect,
    imageWidthPx: Float,
    onBeginPullExit: () -> Boolean,
    // 图片，容器尺寸
    imageHeightPx: Float,
    containerHeightPx: Float,
    reset: () -> Unit,

    // Y轴
    targetNormalTranslateY: Float,
    pullExitMiniTranslateY: Dp,

    // flags
    isGestureHandling: MutableState<Boolean>,
    // 非对齐
    imagePaddingFix: MutableState<Pair<Float, Float>>,
    // 缩放参数
    targetScale: MutableState<Float>,
    // 偏移动画值
    targetTranslateX: MutableState<Float>,
    targetTranslateY: MutableState<Float>,
    // 退出过渡动画透明度值
    backgroundTargetAlpha: MutableState<Float>,
    transitionTargetState: MutableState<Boolean>,
) {
    // The one threshold used for both zoom and pan detection.
    val touchSlop = viewConfiguration.touchSlop

    // Cleared at the start so that a gesture which never passes the slop leaves the flag false.
    isGestureHandling.value = false


    // 缩放比例
    var zoom = 1f
    // 偏移量
    var pan = Offset.Zero

    // Once set, these flags stay set for the rest of the gesture, and only one can be set because
    // the choosing block runs only while both are false.
    var zooming = false
    var panning = false
    // 拖出退出过渡动画
    var panToExit = false

    // With requireUnconsumed = false, the gesture starts even if another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)

    // 每次手势开始都是独立的，重置
    nestedScrollConnection.scrolledForward = false
    nestedScrollConnection.allowPreFling = false
    var event = awaitPointerEvent()
    // Each pass handles the event already received and awaits another only while a pointer is
    // pressed, so the final up event is processed too.
    while (true) {
        // 事件已被其他手势消费时跳过处理
        val gestured = if (!nestedScrollConnection.scrolledForward) event.changes
            .any { it.isConsumed } else false

        // 有缩放或拖出时开启对父容器的滑屏影响
        if (zooming || panToExit)
            // Nothing in the loop clears this flag, so once zooming or pulling to exit starts it
            // stays true until the next gesture.
            nestedScrollConnection.allowPreFling = true

        // An event already consumed elsewhere is skipped unless scrolledForward is set, but the
        // loop keeps waiting for the release.
        if (!gestured) {
            val zoomChange = event.calculateZoom()
            val panChange = event.calculatePan()

            // Motion is accumulated until one kind passes the slop, and zoom is checked first.
            // Example: a pinch with centroid size 100 px and accumulated zoom 1.1 gives zoomMotion
            // 10 px, which beats a touchSlop of 8 even if the pan is also past it.
            if (!zooming && !panning) {
                zoom *= zoomChange
                pan += panChange

                val centroidSize = event.calculateCentroidSize(useCurrent = false)
                // A single pointer has centroid size 0, so one finger can only ever start a pan.
                val zoomMotion = abs(1 - zoom) * centroidSize
                val panMotion = pan.getDistance()

                // 缩放优先级高，会挂起拖移
                if (zoomMotion > touchSlop) {
                    isGestureHandling.value = true
                    zooming = true
                } else if (panMotion > touchSlop) {
                    isGestureHandling.value = true
                    panning = true
                }
            }

            if (zooming) {
                val centroid = event.calculateCentroid(useCurrent = false)
                // A factor of 1f would not change the scale, so it is not sent.
                if (zoomChange != 1f) {
                    scaleHandler(centroid, zoomChange, true)
                }
                // Moved changes are consumed so that other detectors do not also act on the pinch.
                event.changes.forEach {
                    if (it.positionChanged()) it.consume()
                }
            } else if (panning) {
                // Each axis moves only while the image edge is still short of its limit, and the
                // move is clamped at that limit. The padding fix, multiplied by the scale, extends
                // the limit outward.
                if (!panToExit) {
                    // 拖动边界保护
                    var panXConsumed = false
                    var panYConsumed = false
                    if (panChange != Offset.Zero) {
                        // X轴
                        if (panChange.x > 0f) {
                            // Example: left 0, padding 20 and scale 2 give a limit of -40, so a
                            // translateX of -100 dragged by +80 stops at -40.
                            val panEdgeX =
                                (panEdgeProtection.left - imagePaddingFix.value.first * targetScale.value)

                            if (targetTranslateX.value < panEdgeX) {
                                targetTranslateX.value =
                                    (targetTranslateX.value + panChange.x).coerceAtMost(
                                        panEdgeX
                                    )

                                panXConsumed = true
                            }
                        }


                        // 对边界同时做判定
                        if (panChange.x < 0f) {
                            val panEdgeX =
                                (panEdgeProtection.right + imagePaddingFix.value.first * targetScale.value)
                            val imageWidthPxScaled =
                                (imageWidthPx * targetScale.value)

                            // Compares the right edge of the scaled image with the right limit.
                            if (targetTranslateX.value + imageWidthPxScaled > panEdgeX) {
                                targetTranslateX.value =
                                    (targetTranslateX.value + panChange.x).coerceAtLeast(
                                        panEdgeX - imageWidthPxScaled
                                    )

                                panXConsumed = true
                            }
                        }

                        // Y轴
                        // 向下
                        if (panChange.y > 0f) {
                            // If the top is already at its limit, a drag that is more vertical
                            // than horizontal and moved nothing on the X axis may start the exit.
                            // Short-circuiting means onBeginPullExit is called only when the scale
                            // is exactly 1.
                            val panEdgeY =
                                (panEdgeProtection.top - imagePaddingFix.value.second * targetScale.value)

                            // 不在界限内才拖动图片
                            if (targetTranslateY.value < panEdgeY) {

                                targetTranslateY.value =
                                    (targetTranslateY.value + panChange.y).coerceAtMost(
                                        panEdgeY
                                    )

                                panYConsumed = true
                            } else
                            // 接近顶部，拖出，且 x 轴拖动量应小于 y 轴（水平拖动优先级更高）
                                if (!panXConsumed && panChange.y > abs(panChange.x)) {

                                // 仅在未缩放时开启
                                panToExit = (targetScale.value == 1f && onBeginPullExit())
                            }
                        }
                        if (panChange.y < 0f) {
                            val panEdgeY =
                                (panEdgeProtection.bottom + imagePaddingFix.value.second * targetScale.value)
                            val imageHeightPxScaled =
                                (imageHeightPx * targetScale.value)

                            if (targetTranslateY.value + imageHeightPxScaled > panEdgeY) {
                                targetTranslateY.value =
                                    (targetTranslateY.value + panChange.y).coerceAtLeast(
                                        panEdgeY - imageHeightPxScaled
                                    )

                                panYConsumed = true
                            }
                        }

                    }
                    // When nothing moved, for example at an edge, the drag stays unconsumed and is
                    // left to other handlers.
                    if (panYConsumed || panXConsumed)
                        event.changes.forEach {
                            if (it.positionChanged()) it.consume()
                        }
                }
                // This block also runs on the same event that set panToExit.
                if (panToExit) {
                    // panToExit 中当前帧圆心
                    val centroid = event.calculateCentroid(useCurrent = true)

                    // 根据下拉的距离更改背景透明度
                    var alphaModifier = (targetScale.value * (1 - (panChange.y) / containerHeightPx / 2))
                        .coerceAtLeast(0.5f)
                        .coerceAtMost(1f) // min 0.5f ~ max 1f
                    // The alpha uses only this event's delta and compounds through the current
                    // scale. Example: scale 1, delta 100 px and container 2000 px give 1 × (1 −
                    // 0.025) = 0.975. The same value divided by the scale becomes the scale
                    // factor.
                    backgroundTargetAlpha.value = alphaModifier

                    // 修改偏移
                    targetTranslateX.value = targetTranslateX.value + panChange.x
                    // No edge clamping applies during the exit drag.
                    targetTranslateY.value = targetTranslateY.value + panChange.y
                    // 修改缩放
                    scaleHandler(centroid, alphaModifier / targetScale.value, false)
                    // 消耗事件
                    event.changes.forEach {
                        if (it.positionChanged()) it.consume()
                    }
                }
            }
        }
        if (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        } else {
            break
        }
    }

    isGestureHandling.value = false

    // 动画重置缩放比例
    if (zooming && targetScale.value < 1f) {
        // A pinch that ends below scale 1 always snaps back.
        reset()
    }

    // pan至退出 || 归位
    if (panToExit) {
        // 满足归位条件
        if (targetTranslateY.value - targetNormalTranslateY < pullExitMiniTranslateY.toPx()) {
            // Example: normal Y 0 and a 100 dp minimum at density 2 give a 200 px threshold, so a
            // release at 150 px restores the image and a release at 250 px exits.
            reset()
        } else {
            // This is the same value that a tap writes to exit in the tap handler.
            transitionTargetState.value = false
        }
    }
}
