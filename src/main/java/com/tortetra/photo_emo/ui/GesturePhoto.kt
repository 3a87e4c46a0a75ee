/*
 * Shows a photo in a full-container viewer that supports pinch zoom, panning, double-tap zoom, tap
 * to close and pull-down to dismiss, with an animated open and close. GesturePhoto sizes a frame
 * from the photo's aspect ratio and keeps scale and offset as Compose state. Two coroutines read
 * the same pointer input in parallel and update that state. A Transition<Boolean> driven by a
 * visible flag feeds the black background's fade and either a rect morph from initRect or a plain
 * fade. Both paths end in PhotoTransformContent, which applies the final scale, offset and clip in
 * one graphics layer, and onTapExit is called once the hide transition settles.
 */
package com.tortetra.photo_emo.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateRect
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Full-size black backdrop whose opacity comes from the caller, here the animated value from
 * PhotoBackgroundWithTransition.
 */
@Composable
internal fun PhotoBackground(alpha: Float) {
    Box(
        Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(Color.Black)
    )
}

/**
 * Fits an image of the given aspect ratio into the container; long images and
 * unknown ratios take the whole container.
 */
private fun calculateImageSize(
    containerWidth: Dp,
    containerHeight: Dp,
    imageRatio: Float,
    isLongImage: Boolean,
): Pair<Dp, Dp> {
    val containerRatio = containerWidth / containerHeight
    if (isLongImage || imageRatio <= 0f) {
        return containerWidth to containerHeight
    }
    // The ratio comparison picks the limiting side: in a 360x640 dp container (ratio 0.5625), a
    // 1.5 image is wider and takes 360 x 240 dp, while a 0.25 image is taller and takes 160 x 640
    // dp.
    if (imageRatio >= containerRatio) {
        return containerWidth to containerWidth / imageRatio
    }
    return imageRatio * containerHeight to containerHeight
}

/**
 * Photo viewer that owns its transform state and passes content the transition, the current scale,
 * the image's on-screen rect and a callback for reporting the real aspect ratio. width and height
 * are the container size, and ratio and isLong size the frame. The default rectLimit is the
 * container in pixels and bounds panning once the photo is zoomed. onBeginPullExit can veto a
 * pull-down dismiss, and onTapExit(true) is called after the hide transition finishes.
 */
@Composable
fun GesturePhoto(
    width: Dp,
    height: Dp,
    ratio: Float,
    isLong: Boolean,
    initRect: Rect? = null,
    disableGesture: Boolean = false,
    animateOpenCloseTransition: Boolean = false,
    enablePullExit: Boolean = true,
    initialVisible: Boolean = true,
    duration: Int = 360,
    edgeThreshold: Dp = 72.dp,
    rectLimit: Rect? = Rect(
        0f,
        0f,
        LocalDensity.current.run { width.toPx() },
        LocalDensity.current.run { height.toPx() },
    ),
    maxTransformScale: Float = 4f,
    onTransformStart: (suspend PressGestureScope.(Offset) -> Unit)? = {},
    onBeginPullExit: () -> Boolean,
    onOverlayTap: (() -> Unit)? = null,
    onTapExit: (withAnim: Boolean) -> Unit,
    content: @Composable (
        animateStateTransition: Transition<Boolean>,
        transformScale: Float,
        imageFrameRect: Rect?,
        onTransformScaleChange: (Float) -> Unit,
    ) -> Unit,
) {

    // The frame size comes from the ratio given up front and stays the layout box even after
    // content reports a different real ratio.
    val (frameWidth, frameHeight) = calculateImageSize(width, height, ratio, isLong)
    // Starts at the given ratio and is replaced only by positive values from onRatioChange; each
    // change recomputes imageOffset.
    var imageRatio by remember { mutableStateOf(ratio) }
    val density = LocalDensity.current
    // offset of the image inside its frame once the real ratio is known
    val imageOffset by remember(density, rectLimit, isLong, width, height, imageRatio, ratio) {
        // Example: a 360x240 dp frame (ratio 1.5) whose real ratio turns out to be 2 gives a
        // 360x180 dp image, so the offset is 0 horizontally and 30 dp vertically, in pixels; both
        // axes are halved to center the image.
        val (imageWidth, imageHeight) = calculateImageSize(width, height, imageRatio, isLong)
        val imageOffsetX = density.run { (frameWidth - imageWidth).toPx() }
        val imageOffsetY = density.run { (frameHeight - imageHeight).toPx() } / 2
        mutableStateOf((imageOffsetX / 2) to imageOffsetY)
    }
    // Remembered without keys, so content receives one stable callback; it works across
    // recompositions because it writes state.
    val onRatioChange: (Float) -> Unit = remember {
        { value: Float -> if (value > 0f) imageRatio = value }
    }
    // Background opacity, lowered while pulling to dismiss and restored to 1 by resetTransform.
    var backgroundAlpha by remember { mutableStateOf(1f) }
    // Pixel offset that centers the frame in the container; it is also the rest position for
    // resetTransform and the base that pull distance is measured from.
    val initOffsetX = LocalDensity.current.run { ((width - frameWidth) / 2f).toPx() }
    val initOffsetY = LocalDensity.current.run { ((height - frameHeight) / 2f).toPx() }

    // Transform state is keyed to the container size, so a size change resets zoom and position to
    // the centered rest state.
    var scale by remember(width, height) { mutableStateOf(1f) }
    var offsetX by remember(width, height) { mutableStateOf(initOffsetX) }
    var offsetY by remember(width, height) { mutableStateOf(initOffsetY) }
    val containerWidth = LocalDensity.current.run { width.toPx() }
    val containerHeight = LocalDensity.current.run { height.toPx() }
    val frameWidthPx = LocalDensity.current.run { frameWidth.toPx() }
    val frameHeightPx = LocalDensity.current.run { frameHeight.toPx() }
    // Set only after a successful pull exit, so the photo stays where it was dropped instead of
    // easing back while it fades.
    var disableAnimate by remember(width, height) { mutableStateOf(false) }
    var visible by remember(width, height, initialVisible) { mutableStateOf(initialVisible) }
    // When the open/close is animated, starting at false makes the first targetState = visible run
    // the show animation; otherwise the photo starts already shown. If it starts false and
    // initialVisible is false, the check at the end calls onTapExit on the first composition.
    val transitionState = remember(width, height) {
        MutableTransitionState(!animateOpenCloseTransition)
    }

    // Zooms about the centroid, with scale capped at maxTransformScale but not bounded below; a
    // pinch below 1 is undone on release by the gesture loop.
    val onTransform: (Offset, Float, Boolean) -> Unit = remember(ratio, width, height, maxTransformScale) {
        { centroid: Offset, zoomChange: Float, limitBounds: Boolean ->
            var zoomFactor = zoomChange
            // Example: at scale 3 with a max of 4, a zoomChange of 2 would give 6, so the factor
            // becomes 4/3 and scale lands on 4; at scale 4, any further zoom-in becomes 1 and is
            // ignored.
            if (scale * zoomFactor > maxTransformScale) {
                zoomFactor = maxTransformScale / scale
            }
            if (zoomFactor != 1f) {
                // Scaling the offset's distance from the centroid keeps the point under the
                // fingers fixed on screen.
                var x = centroid.x + (offsetX - centroid.x) * zoomFactor
                var y = centroid.y + (offsetY - centroid.y) * zoomFactor
                val finalWidth = frameWidthPx * scale * zoomFactor
                val finalHeight = frameHeightPx * scale * zoomFactor
                // Every call in this function passes true here.
                if (limitBounds) {
                    // center when smaller than the container, otherwise keep the edges inside it
                    if (containerWidth > finalWidth) {
                        x = (containerWidth - finalWidth) / 2
                    } else if (x > 0f) {
                        x = 0f
                    } else if (x + finalWidth < containerWidth) {
                        x = containerWidth - finalWidth
                    }
                    if (containerHeight > finalHeight) {
                        y = (containerHeight - finalHeight) / 2
                    } else if (y > 0f) {
                        y = 0f
                    } else if (y + finalHeight < containerHeight) {
                        y = containerHeight - finalHeight
                    }
                }
                offsetX = x
                offsetY = y
                scale *= zoomFactor
            }
        }
    }

    // Returns to the centered, unzoomed rest state with a fully opaque background; used on double
    // tap when zoomed and on release when the photo is not pulled past the threshold.
    val resetTransform: () -> Unit = remember(width, height, ratio) {
        {
            backgroundAlpha = 1f
            scale = 1f
            offsetX = initOffsetX
            offsetY = initOffsetY
        }
    }

    // Assigned on every composition, so any change to visible (tap or pull exit) starts the show
    // or hide animation.
    transitionState.targetState = visible
    val transition = updateTransition(transitionState = transitionState, label = "PhotoPager")
    val nestScrollConnection = remember { GestureNestScrollConnection() }

    Box(
        Modifier
            .width(width)
            .height(height),
        contentAlignment = Alignment.TopStart,
    ) {
        // The background animates from 0 to backgroundAlpha, so the pull fade and the open/close
        // fade share one value.
        PhotoBackgroundWithTransition(backgroundAlpha, transition, duration) { PhotoBackground(alpha = it) }
        // When disableGesture is true, no input handlers are attached and the photo only shows and
        // animates.
        Box(
            Modifier
                .fillMaxSize()
                .then(
                    if (disableGesture) Modifier
                    else Modifier
                        .nestedScroll(nestScrollConnection)
                        .pointerInput(width, height, maxTransformScale, enablePullExit, onTapExit, onBeginPullExit, imageOffset) {
                            // Tap detection and transform tracking run as sibling coroutines on
                            // the same input, so both taps and pinches are seen; the block
                            // restarts when any listed key changes.
                            coroutineScope {
                                launch {
                                    detectTapGestures(
                                        onPress = { offset -> onTransformStart?.invoke(this, offset) },
                                        onDoubleTap = { centroid ->
                                            if (scale > 1f) {
                                                resetTransform()
                                            } else {
                                                // Zooms until the frame fills the container on the
                                                // other axis: a 360x240 dp frame in a 360x640 dp
                                                // container gives max(1, 2.67) = 2.67, so the
                                                // image's height fills the screen.
                                                onTransform(centroid, maxOf(width / frameWidth, height / frameHeight), true)
                                            }
                                        },
                                        onTap = {
                                            if (onOverlayTap != null) {
                                                onOverlayTap()
                                            } else {
                                                // Hiding starts the close transition, and the check
                                                // at the end of GesturePhoto then calls
                                                // onTapExit(true).
                                                visible = false
                                            }
                                        },
                                    )
                                }
                                launch {
                                    awaitEachGesture {
                                        // requireUnconsumed = false lets this loop see the down
                                        // even if the tap detector has consumed it.
                                        awaitFirstDown(requireUnconsumed = false)
                                        // Each event either zooms, pans a zoomed photo, or drags
                                        // an unzoomed one for pull exit, until no pointer is
                                        // pressed.
                                        do {
                                            val event = awaitPointerEvent()
                                            val zoomChange = event.calculateZoom()
                                            val pan = event.calculatePan()
                                            if (zoomChange != 1f) {
                                                onTransform(event.calculateCentroid(useCurrent = false), zoomChange, true)
                                            } else if (scale > 1f) {
                                                // Pans are bounded by rectLimit, or by the input
                                                // area when it is null.
                                                val limit = rectLimit ?: Rect(0f, 0f, size.width.toFloat(), size.height.toFloat())
                                                val scaledWidth = frameWidthPx * scale
                                                val scaledHeight = frameHeightPx * scale
                                                // Pans on an axis only when the scaled frame is
                                                // larger than the limit there, which also keeps
                                                // coerceIn's lower bound below its upper bound; for
                                                // example, a 2160 px wide frame in a 1080 px limit
                                                // at left 0 may sit between -1080 and 0.
                                                if (scaledWidth > limit.width) {
                                                    offsetX = (offsetX + pan.x).coerceIn(limit.right - scaledWidth, limit.left)
                                                }
                                                if (scaledHeight > limit.height) {
                                                    offsetY = (offsetY + pan.y).coerceIn(limit.bottom - scaledHeight, limit.top)
                                                }
                                            } else if (enablePullExit) {
                                                // Only vertical movement applies, and the background
                                                // fades with distance: pulling 500 px in a 2000 px
                                                // tall container gives alpha 0.75.
                                                offsetY += pan.y
                                                backgroundAlpha = (1f - abs(offsetY - initOffsetY) / containerHeight).coerceIn(0f, 1f)
                                            }
                                        } while (event.changes.any { it.pressed })
                                        // A zoomed photo keeps its position after release. Only an
                                        // unzoomed or pinched-below-1 photo is dismissed or
                                        // snapped back. Only downward pulls count, and
                                        // onBeginPullExit is asked only once the distance passes
                                        // edgeThreshold; if it returns false, the photo snaps
                                        // back.
                                        if (scale <= 1f) {
                                            // pulled far enough: leave without animating the transform
                                            if (offsetY - initOffsetY > edgeThreshold.toPx() && onBeginPullExit()) {
                                                disableAnimate = true
                                                visible = false
                                            } else {
                                                resetTransform()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                )
        ) {
            // The rect morph needs a non-empty start rect and a known ratio; otherwise the photo
            // fades in place.
            if (initRect != null && initRect != Rect.Zero && !(ratio <= 0f)) {
                // The rect animates between initRect and the current transform rect.
                // imageFrameRect adds the scaled imageOffset, so it covers the real image inside
                // the frame rather than the whole frame.
                PhotoContentWithRectTransition(
                    frameWidthPx, frameHeightPx, initRect, scale, offsetX, offsetY, transition, duration
                ) { scaleWidth, scaleHeight, imageLeft, imageTop ->
                    PhotoTransformContent(1f, frameWidthPx, frameHeightPx, scaleWidth, scaleHeight, imageLeft, imageTop) { realScale ->
                        val left = imageLeft + imageOffset.first * realScale
                        val top = imageTop + imageOffset.second * realScale
                        content(
                            transition,
                            realScale,
                            Rect(left, top, frameWidthPx * realScale + left, realScale * frameHeightPx + top),
                            onRatioChange,
                        )
                    }
                }
            } else {
                // This path also tweens scale and offsets, so gestures and resets ease over
                // duration unless disableAnimate is set.
                PhotoContentWithAlphaTransition(
                    transition, duration, disableAnimate, scale, offsetX, offsetY
                ) { photoAlpha, photoScale, photoOffsetX, photoOffsetY ->
                    PhotoTransformContent(photoAlpha, frameWidthPx, frameHeightPx, photoScale, photoScale, photoOffsetX, photoOffsetY) { realScale ->
                        val left = photoOffsetX + imageOffset.first * realScale
                        val top = photoOffsetY + imageOffset.second * realScale
                        content(
                            transition,
                            realScale,
                            Rect(left, top, frameWidthPx * realScale + left, realScale * frameHeightPx + top),
                            onRatioChange,
                        )
                    }
                }
            }
        }
    }

    // the hide transition has finished
    if (!transitionState.currentState && !transitionState.targetState) {
        onTapExit(true)
    }
}

/**
 * Animates the background between 0 when hidden and the caller's alpha when shown, over duration
 * ms, and passes the current value to content.
 */
@Composable
private fun PhotoBackgroundWithTransition(alpha: Float, transition: Transition<Boolean>, duration: Int, content: @Composable (alpha: Float) -> Unit) {
    val bgAlphaState = transition.animateFloat(
        transitionSpec = { tween(durationMillis = duration) },
        label = "PhotoBackgroundWithTransition"
    ) { transitionIn -> if (transitionIn) alpha else 0f }
    return content.invoke(bgAlphaState.value)
}

/**
 * The photo's alpha follows the visible transition between 0 and 1, while scale and offsets each
 * tween toward their latest values independently of that transition; disabledAnimate makes those
 * three take effect at once.
 */
@Composable
private fun PhotoContentWithAlphaTransition(transition: Transition<Boolean>, duration: Int, disabledAnimate: Boolean, scale: Float, offsetX: Float, offsetY: Float, content: @Composable (alpha: Float, scale: Float, offsetX: Float, offsetY: Float) -> Unit) {
    val photoAlphaState = transition.animateFloat(
        transitionSpec = { tween(durationMillis = duration) },
        label = "PhotoContentWithAlphaTransition"
    ) { transitionIn -> if (transitionIn) 1f else 0f }
    val scaleState = animateFloatAsState(targetValue = scale, animationSpec = tween(durationMillis = if(disabledAnimate) 0 else duration))
    val offsetXState = animateFloatAsState(targetValue = offsetX, animationSpec = tween(durationMillis = if(disabledAnimate) 0 else duration))
    val offsetYState = animateFloatAsState(targetValue = offsetY, animationSpec = tween(durationMillis = if(disabledAnimate) 0 else duration))
    content.invoke(photoAlphaState.value, scaleState.value, offsetXState.value, offsetYState.value)
}

/**
 * Morphs the photo between initRect and its current transform rect and reports the result as
 * per-axis scale factors relative to the box, plus the top-left corner. For a 1080x720 px box and
 * a 270x270 px initRect, this gives 0.25 and 0.375, which PhotoTransformContent turns into a
 * cropped view of that size.
 */
@Composable
private fun PhotoContentWithRectTransition(
    boxWidth: Float, boxHeight: Float,
    initRect: Rect,
    scale: Float, offsetX: Float, offsetY: Float,
    transition: Transition<Boolean>, duration: Int,
    content: @Composable (scaleWidth: Float, scaleHeight: Float, imageLeft: Float, imageTop: Float) -> Unit
) {
    val imageRectState = transition.animateRect(
        transitionSpec = { tween(durationMillis = duration) },
        label = "PhotoContentWithRectTransition"
    ) { transitionIn ->
        if (transitionIn) {
            // The shown target is the frame's rect in pixels at the current scale and offset.
            Rect(offsetX, offsetY, boxWidth * scale + offsetX, boxHeight * scale + offsetY)
        } else {
            initRect
        }
    }
    // Clamped at zero so a degenerate rect never produces a negative scale.
    val imageWidth = imageRectState.value.let { rect -> (rect.right - rect.left) / boxWidth }.coerceAtLeast(0f)
    val imageHeight = imageRectState.value.let { rect -> (rect.bottom - rect.top) / boxHeight }.coerceAtLeast(0f)
    val imageLeft = imageRectState.value.left
    val imageTop = imageRectState.value.top
    content.invoke(imageWidth, imageHeight, imageLeft, imageTop)
}

/**
 * Draws content at a uniform scale but crops it to boxWidth*scaleX by boxHeight*scaleY with its
 * top-left at offsetX, offsetY. Unequal factors therefore show a centered crop rather than a
 * stretched image.
 */
@Composable
internal fun PhotoTransformContent(
    alpha: Float,
    boxWidth: Float,
    boxHeight: Float,
    scaleX: Float,
    scaleY: Float,
    offsetX: Float,
    offsetY: Float,
    content: @Composable (scale: Float) -> Unit
) {
    val boxWidthDp = LocalDensity.current.run { boxWidth.toDp() }
    val boxHeightDp = LocalDensity.current.run { boxHeight.toDp() }
    // The uniform scale uses the larger factor so the crop covers the target on both axes.
    val realScale = scaleX.coerceAtLeast(scaleY)
    // part of the box cut off on each side when scaling uniformly by the larger factor
    val clipOffset = remember(boxWidth, boxHeight, scaleX, scaleY) {
        // A zero scale would divide by zero below, so the clip inset is zero instead.
        if (realScale == 0f) {
            Size(0f, 0f)
        } else {
            // Example: a 1080x720 box with scaleX 0.25 and scaleY 0.375 gives realScale 0.375, a
            // width inset of (1080 - 720)/2 = 180 px and a height inset of 0; the kept 720 px
            // width, scaled by 0.375, shows 270 px.
            Size(
                (boxWidth - boxWidth * scaleX / realScale) / 2,
                (boxHeight - boxHeight * scaleY / realScale) / 2,
            )
        }
    }
    Box(
        modifier = Modifier
            .width(boxWidthDp)
            .height(boxHeightDp)
            .graphicsLayer {
                // Scaling from the top-left corner keeps the translation math simple: a local
                // point x ends at x*realScale + translationX.
                this.transformOrigin = TransformOrigin(0f, 0f)
                this.alpha = alpha
                this.scaleX = realScale
                this.scaleY = realScale
                this.clip = true
                // The clip shape is in unscaled layer coordinates, so it uses the unscaled
                // clipOffset insets.
                this.shape = object : Shape {
                    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
                        Outline.Rectangle(
                            Rect(
                                clipOffset.width,
                                clipOffset.height,
                                size.width - clipOffset.width,
                                size.height - clipOffset.height,
                            )
                        )
                }
                // Subtracting the scaled inset moves the clipped region's left edge to offsetX,
                // not the layer's left edge.
                this.translationX = offsetX - clipOffset.width * realScale
                this.translationY = offsetY - clipOffset.height * realScale
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content receives the uniform scale, which GesturePhoto uses to place imageFrameRect.
        content.invoke(realScale)
    }
}
