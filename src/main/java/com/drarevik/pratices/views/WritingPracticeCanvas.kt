/*
 * Draws a faint copy of a word in the centre of a canvas and records the user's drags as a single
 * growing path drawn over it. In ENGLISH mode, an invisible Text lays out the same word so that
 * each character's bounding box can be captured. A drag must then start inside the current
 * character's box or the next one, and starting in the next box moves the index and the red
 * outline forward. When an accepted stroke ends on the last character, onComplete is called once.
 * All state is remembered against key, so a new key clears the path, index, boxes and completion
 * flag.
 */
package com.drarevik.pratices.views

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortetra.ui.theme.customTextStyle

@Composable
fun WritingPracticeCanvas(
    key: Any,
    word: String,
    mode: PracticeMode,
    strokeWidth: Dp,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit,
) {
    val path = remember(key) { mutableStateOf(Path()) }
    val charIndex = remember(key) { mutableIntStateOf(0) }
    // Boxes are in the invisible Text's layout coordinates and must be shifted by the centring
    // offset before they are compared with canvas positions.
    val charRects = remember(key) { mutableStateListOf<Rect>() }
    val textLayoutResult = remember(key) { mutableStateOf<TextLayoutResult?>(null) }
    val canvasSize = remember(key) { mutableStateOf(IntSize.Zero) }
    val strokeActive = remember(key) { mutableStateOf(false) }
    val completed = remember(key) { mutableStateOf(false) }

    val density = LocalDensity.current
    val fontSize = 120.sp
    val fontSizeInPx = with(density) { fontSize.toPx() }
    val strokePx = with(density) { 2.dp.toPx() }
    val strokeWidthPx = with(density) { strokeWidth.toPx() }

    val ghostPaint = remember(key, fontSizeInPx) {
        Paint().apply {
            isAntiAlias = true
            textSize = fontSizeInPx
            textAlign = Paint.Align.CENTER
            color = android.graphics.Color.BLACK
        }
    }

    // Copies the ghost paint's settings and lowers alpha to 40 out of 255 for the faint outline of
    // the word.
    val fadedPaint = remember(key, ghostPaint) {
        Paint(ghostPaint).apply {
            alpha = 40
        }
    }

    val textStyle = customTextStyle(fontSize = fontSize)

    Box(modifier = modifier) {
        // Invisible text, only laid out to obtain the bounding box of each character
        Text(
            text = word,
            modifier = Modifier.align(Alignment.Center),
            color = Color.Transparent,
            onTextLayout = { result ->
                if (mode == PracticeMode.ENGLISH && charRects.isEmpty()) {
                    textLayoutResult.value = result
                    charRects.clear()
                    charRects.addAll((0 until word.length).map { i -> result.getBoundingBox(i) })
                }
            },
            style = textStyle
        )

        Canvas(modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { canvasSize.value = it }
            .pointerInput(key, mode, canvasSize.value, textLayoutResult.value) {
                detectDragGestures(
                    onDragStart = onDragStart@{ pos ->
                        val currentPath = path.value
                        // This is cleared first so that a rejected start leaves both onDrag and
                        // onDragEnd inactive for the whole gesture.
                        strokeActive.value = false
                        if (mode != PracticeMode.CHINESE) {
                            val layoutResult = textLayoutResult.value
                            if (layoutResult == null || canvasSize.value == IntSize.Zero || charRects.isEmpty()) {
                                return@onDragStart
                            }
                            // These values centre the layout box in the canvas to match
                            // Alignment.Center. For example, a canvas 1000 wide with a layout 400
                            // wide gives offsetX 300, so a box spanning x 0 to 100 maps to 300 to
                            // 400.
                            val offsetX = (canvasSize.value.width - layoutResult.size.width) / 2f
                            val offsetY = (canvasSize.value.height - layoutResult.size.height) / 2f
                            val current = charIndex.intValue
                            // A stroke must start on the current character or on the next one
                            if (!charRects[current].translate(offsetX, offsetY).contains(pos)) {
                                // This caps next at the last index. On the last character next
                                // equals current, so only that character's box accepts a start.
                                val next = (current + 1).coerceAtMost(word.length - 1)
                                if (next == current || !charRects[next].translate(offsetX, offsetY).contains(pos)) {
                                    return@onDragStart
                                }
                                charIndex.intValue = next
                            }
                        }
                        strokeActive.value = true
                        // moveTo starts a new contour on the same path, so earlier strokes stay
                        // visible.
                        currentPath.moveTo(pos.x, pos.y)
                        // The path is edited in place, so a new Path copy is assigned to make the
                        // state change visible and trigger a redraw.
                        path.value = Path().apply { addPath(currentPath) }
                    },
                    onDragEnd = {
                        if (mode == PracticeMode.ENGLISH && strokeActive.value && !completed.value &&
                            charIndex.intValue == word.length - 1
                        ) {
                            // The flag stops later strokes on the last character from calling
                            // onComplete again.
                            completed.value = true
                            onComplete()
                        }
                        strokeActive.value = false
                    },
                    onDragCancel = {},
                    onDrag = { change, _ ->
                        val currentPath = path.value
                        if (strokeActive.value && !currentPath.isEmpty) {
                            currentPath.lineTo(change.position.x, change.position.y)
                            path.value = Path().apply { addPath(currentPath) }
                        }
                    }
                )
            }
        ) {
            // Subtracting half of (descent + ascent) centres the glyphs vertically, because ascent
            // is negative. For example, ascent -110 and descent 30 place the baseline 40 px below
            // the centre.
            drawContext.canvas.nativeCanvas.drawText(
                word,
                size.width / 2,
                size.height / 2 - (fadedPaint.descent() + fadedPaint.ascent()) / 2,
                fadedPaint
            )

            val layoutResult = textLayoutResult.value
            if (mode == PracticeMode.ENGLISH && charRects.isNotEmpty() && layoutResult != null) {
                val offsetX = (size.width - layoutResult.size.width) / 2
                val offsetY = (size.height - layoutResult.size.height) / 2
                // The index stays within charRects because onDragStart only ever sets it to a
                // valid position in the word.
                val targetRect = charRects[charIndex.intValue].translate(offsetX, offsetY)

                drawRect(
                    color = Color.Red.copy(alpha = 0.5f),
                    topLeft = targetRect.topLeft,
                    size = targetRect.size,
                    style = Stroke(width = strokePx)
                )
            }

            // The path is drawn last so the strokes appear above both the ghost text and the
            // target outline.
            drawPath(
                path = path.value, color = Color.Black, style = Stroke(
                    width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round
                )
            )
        }
    }
}
