/*
 * Lets the user draw freehand strokes on a Compose canvas. Each drag builds one reused in-progress
 * Path, and when the drag ends a copy of it is appended to the controller's paths list. The canvas
 * paints every saved stroke, then the live one, using the style captured when that drag began. A
 * never-equal float state is written on every pointer move and read while drawing, which makes the
 * canvas redraw even though changes to the Path itself are not observed.
 */
package com.tortetra.base.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HandwritingView(
    modifier: Modifier = Modifier,
    controller: HandwritingController,
    color: Color = Color.Black,
    strokeWidth: Dp = 5.dp
) {
    val density = LocalDensity.current
    // The width is converted to pixels once per composition, so PathInfo carries pixels and
    // drawing needs no density.
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    // A single Path is kept across recompositions and reused for every stroke; writes to it alone
    // do not trigger a redraw.
    val currentPath = remember { Path() }
    // Null while no drag is active; a non-null value tells the draw step to paint the live path
    // and holds the color and width that stroke started with.
    val currentPathInfo = remember { mutableStateOf<PathInfo?>(null) }
    // With neverEqualPolicy each write notifies readers even when y repeats, so a flat drag that
    // keeps y at 120f still redraws on every move.
    val lastY = remember { mutableStateOf(0f, neverEqualPolicy()) }

    Canvas(
        modifier = modifier
            .pointerInput(color, strokeWidthPx) {
                detectDragGestures(
                    onDragStart = { offset: Offset ->
                        currentPath.reset()
                        currentPath.moveTo(offset.x, offset.y)
                        currentPathInfo.setCurrentPathInfo(
                            PathInfo(
                                color = color,
                                strokeWidth = strokeWidthPx
                            )
                        )
                        lastY.setLastY(offset.y)
                    },
                    onDragEnd = {
                        currentPathInfo.getCurrentPathInfo()?.let {
                            // A fresh copy is stored because currentPath is reset straight after
                            // and reused for the next stroke, which would otherwise wipe every
                            // saved stroke's geometry.
                            controller.paths.add(
                                PathInfo(
                                    Path().apply { addPath(currentPath) },
                                    it.color,
                                    it.strokeWidth
                                )
                            )
                        }
                        currentPath.reset()
                        currentPathInfo.setCurrentPathInfo(null)
                        lastY.setLastY(-1f)
                    },
                    onDragCancel = {
                        currentPath.reset()
                        currentPathInfo.setCurrentPathInfo(null)
                        lastY.setLastY(-1f)
                    },
                    onDrag = { change: PointerInputChange, drag: Offset ->
                        currentPath.lineTo(change.position.x, change.position.y)
                        lastY.setLastY(change.position.y)
                        change.consume()
                    }
                )
            }
    ) {
        drawHandwriting(
            controller = controller,
            lastYState = lastY,
            currentPathState = currentPathInfo,
            path = currentPath,
            drawScope = this
        )
    }
}

internal fun getPathInfoValue(state: MutableState<PathInfo?>): PathInfo? = state.value

internal fun setPathInfoValue(state: MutableState<PathInfo?>, value: PathInfo?) {
    state.value = value
}

internal fun getFloatValue(state: MutableState<Float>): Float = state.value
internal fun setFloatValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Paints saved strokes in insertion order and then the live stroke on top, all with round caps and
 * joins.
 */
internal fun drawHandwriting(
    controller: HandwritingController,
    lastYState: MutableState<Float>,
    currentPathState: MutableState<PathInfo?>,
    path: Path,
    drawScope: androidx.compose.ui.graphics.drawscope.DrawScope
) {
    // Reading the drag position makes the canvas redraw on every move
    val lastY = getFloatValue(lastYState)
    // paths is a snapshot list, so adding or removing entries also causes a redraw.
    controller.paths.forEach { pathInfo: PathInfo ->
        drawScope.drawPath(
            path = pathInfo.path,
            color = pathInfo.color,
            style = Stroke(
                width = pathInfo.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
    // The live geometry comes from path and its style from the state; when the state is null only
    // saved strokes are drawn.
    getPathInfoValue(currentPathState)?.let { pathInfo: PathInfo ->
        drawScope.drawPath(
            path = path,
            color = pathInfo.color,
            style = Stroke(
                width = pathInfo.strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

internal fun MutableState<PathInfo?>.getCurrentPathInfo(): PathInfo? = getPathInfoValue(this)
internal fun MutableState<PathInfo?>.setCurrentPathInfo(value: PathInfo?) { setPathInfoValue(this, value) }
internal fun MutableState<Float>.setLastY(value: Float) { setFloatValue(this, value) }

@Composable
fun rememberHandwritingController(): HandwritingController {
    // Both the list and the controller are remembered, so the strokes survive recomposition but
    // are lost when the composable leaves the composition.
    val paths = remember { mutableStateListOf<PathInfo>() }
    return remember { HandwritingController(paths) }
}
