/*
 * Shows a full-screen, horizontally paged viewer of bitmaps with close, page-counter, save and
 * delete controls, where each page is an image that can be pinched, panned and double-tapped to
 * zoom. BitmapImagePreview owns the pager, sends delete and close to the caller's callbacks, and
 * sends save to saveCurrentBitmapPage, asking for the storage permission first on Android 9 and
 * below. ZoomableImage keeps a scale and an offset in state and applies them through a graphics
 * layer. Every change goes through calculateOffsetBounds, which keeps the offset within half of
 * the amount by which the scaled image overflows the container on each axis.
 * calculateMaxHorizontalOffset decides whether a drag belongs to the image or to the pager.
 */
package com.tortetra.base.views.bitmappreview

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.tortetra.common.extension.showShortAppText
import com.tortetra.common.util.Logger
import com.tortetra.common.util.getString2
import com.tortetra.ui.modifier.clickableNoRipple
import com.tortetra.ui.theme.OverlayTextColor
import com.tortetra.ui.theme.PreviewBackgroundColor
import com.tortetra.ui.theme.customTextStyle
import com.tortetra.ui.widget.safeNavigationBarsPadding
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The pager follows changes to clickedIndex, but the pager's own swipes never write back to it.
 * saveBitmaps is indexed with the same page number as bitmaps, so its order has to match.
 */
@Composable
fun BitmapImagePreview(
    bitmaps: List<Bitmap>,
    clickedIndex: MutableIntState,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onDeleteItem: (Int) -> Unit,
    saveBitmaps: List<Bitmap> = bitmaps,
) {
    // An empty list closes the preview through an effect, so onClose runs after composition rather
    // than during it. The early return also skips creating any pager state.
    if (bitmaps.isEmpty()) {
        LaunchedEffect(Unit) {
            onClose()
        }
        return
    }
    // The clicked index is clamped so that a stale index past the end opens the last page. For
    // example, 5 with three bitmaps opens page 2. pageCount is a lambda, so it reads the list size
    // at the time it is asked.
    val pagerState = rememberPagerState(
        initialPage = clickedIndex.intValue.coerceAtMost(bitmaps.lastIndex),
        pageCount = { bitmaps.size }
    )
    // After a deletion the pager can still report a page the list no longer has. For example,
    // deleting the last of three bitmaps while on page 2 leaves a size of 2, and 2 is clamped to
    // 1. The counter, save and delete all use this clamped value.
    val currentPage = pagerState.currentPage.coerceAtMost(bitmaps.lastIndex)
    val context = LocalContext.current
    // The scope is cancelled when this composable leaves the composition, and any save job still
    // running in it is cancelled with it.
    val scopeCoroutine = rememberCoroutineScope()
    // The lambda captures currentPage from the composition it was created in. It returns the
    // launched job, which no caller waits on.
    val saveCurrentBitmap: () -> Job = {
        scopeCoroutine.launch {
            com.tortetra.base.views.bitmappreview.saveCurrentBitmapPage(
                context,
                saveBitmaps,
                currentPage
            )
        }
    }
    // The launcher is only launched by the save button on Android 9 and below. A grant goes
    // straight on to the save the user asked for, while a denial only shows a short message.
    val requestPermission =
        rememberLauncherForActivityResult<String, Boolean>(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                saveCurrentBitmap()
            } else {
                showShortAppText(getString2(Res.R.string.permission_denied))
            }
        }
    // This effect re-runs whenever the clicked index changes and animates the pager to it, clamped
    // the same way as the initial page. On the first composition the target is already the initial
    // page, so nothing moves.
    LaunchedEffect(clickedIndex.intValue) {
        pagerState.animateScrollToPage(clickedIndex.intValue.coerceAtMost(bitmaps.lastIndex))
    }
    // Back presses close the preview instead of going through the default back handling.
    BackHandler { onClose() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PreviewBackgroundColor)
    ) {
        // Pages are looked up with getOrNull because after a deletion the pager can briefly
        // compose an index that no longer exists. That page then renders nothing.
        HorizontalPager(
            state = pagerState, modifier = Modifier.fillMaxSize()
        ) { page ->
            bitmaps.getOrNull(page)?.let { bmp ->
                key(bmp) {
                    // The key ties ZoomableImage's remembered zoom state to the bitmap object.
                    // When a deletion shifts a different bitmap into this page slot, that bitmap
                    // starts unzoomed instead of inheriting the previous bitmap's scale and
                    // offset.
                    ZoomableImage(
                        bitmap = bmp, modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
        // The close button calls the same onClose as the back handler and the empty-list effect.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp, top = 45.dp)
                .clip(CircleShape)
                .size(35.dp)
                .background(Color(0x33000000))
                .clickableNoRipple { onClose() },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(Res.R.mipmap.ic_close), contentDescription = null, modifier = Modifier
                    .padding(end = 3.dp)
                    .size(18.dp), contentScale = ContentScale.Fit
            )
        }
        // The counter is 1-based and uses the clamped page, so the second of three bitmaps shows
        // "2/3".
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 45.dp)
                .clip(RoundedCornerShape(12.dp))
                .height(28.dp)
                .background(Color(0x33000000))
                .padding(horizontal = 15.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "${currentPage + 1}/${bitmaps.size}",
                style = customTextStyle(
                    color = OverlayTextColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
        // The save button checks the permission before saving. On Android 10 and above it saves
        // directly without any check.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .safeNavigationBarsPadding()
                .padding(start = 16.dp, bottom = 70.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x66000000))
                .clickableNoRipple {
                    // Writing to shared storage needs the legacy permission up to Android 9
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                        // When the permission is missing, the request is launched and the click
                        // ends here. The save then happens only in the launcher's result callback.
                        if (!granted) {
                            requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            return@clickableNoRipple
                        }
                    }
                    saveCurrentBitmap()
                }
                .padding(horizontal = 14.dp, vertical = 6.dp)) {
            Text(
                text = getString2(Res.R.string.save),
                style = customTextStyle(
                    color = OverlayTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
        // The delete button only reports the clamped current page. What the pager shows afterwards
        // depends on the list passed in on the next recomposition.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .safeNavigationBarsPadding()
                .padding(end = 16.dp, bottom = 70.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF27474))
                .clickableNoRipple { onDeleteItem(currentPage) }
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(Res.R.mipmap.ic_delete),
                contentDescription = null,
                modifier = Modifier
                    .width(13.dp)
                    .height(15.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = getString2(Res.R.string.delete),
                style = customTextStyle(
                    color = OverlayTextColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    }
}

/**
 * The committed scale and offsets are the source of truth. The Animatables are only displayed
 * while a double-tap animation runs, and isAnimating selects which set the layer reads. Scale is
 * held between 1 and 5.
 */
@Composable
fun ZoomableImage(
    bitmap: Bitmap, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Fit
) {
    // The wrapper is rebuilt only when a different bitmap object is passed in.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    val scope = rememberCoroutineScope()
    val currentScale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val animatableScale = remember { Animatable(1f) }
    val animatableOffsetX = remember { Animatable(0f) }
    val animatableOffsetY = remember { Animatable(0f) }
    val isAnimating = remember { mutableStateOf(false) }
    // containerSize starts at 0×0 and imageSize at zero. Gestures that arrive before the first
    // layout therefore clamp every offset to zero.
    val containerSize = remember { mutableStateOf(Constraints.fixed(0, 0)) }
    val imageSize = remember { mutableStateOf(IntSize.Zero) }
    val minScale = 1f
    val maxScale = 5f
    // These values are read during composition, so changes to the committed states or to the
    // Animatables recompose this function and refresh the layer lambda.
    val currentScaleValue = if (isAnimating.value) animatableScale.value else currentScale.floatValue
    val currentOffsetXValue = if (isAnimating.value) animatableOffsetX.value else offsetX.floatValue
    val currentOffsetYValue = if (isAnimating.value) animatableOffsetY.value else offsetY.floatValue

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .graphicsLayer {
                // The layer scales about its centre and translates in pixels. The whole box is
                // transformed, including the Image inside it.
                val baseScale = currentScaleValue
                scaleX = baseScale
                scaleY = baseScale
                translationX = currentOffsetXValue
                translationY = currentOffsetYValue
            }
            .pointerInput(Unit) {
                detectTapGestures(onDoubleTap = { tapOffset ->
                    scope.launch {
                        // Double tap zooms in around the tap point, or back to the minimum scale when zoomed
                        val fromScale = currentScale.floatValue
                        // Any scale above the minimum returns to 1, and only scale 1 zooms to 2.
                        // For example, after a pinch to 3.5 a double tap goes back to 1, not to 2.
                        val targetScale = if (fromScale > minScale) minScale else minScale * 2f
                        val targetOffset = if (targetScale > minScale) {
                            // This zoom only starts from scale 1, where the offset is always
                            // clamped to zero, so the tap position is in unscaled container
                            // coordinates. The tapped point is moved toward the centre. For
                            // example, a 1080-wide container tapped at x=270 and zoomed to 2 gives
                            // (540−270)×1 = 270, which stays inside the 540 limit of a 1080-wide
                            // fitted image.
                            calculateOffsetBounds(
                                targetScale,
                                Offset(
                                    (containerSize.value.maxWidth / 2f - tapOffset.x) * (targetScale - 1f),
                                    (containerSize.value.maxHeight / 2f - tapOffset.y) * (targetScale - 1f),
                                ),
                                imageSize.value,
                                containerSize.value,
                            )
                        } else {
                            Offset.Zero
                        }
                        // The Animatables are snapped to the committed values before isAnimating
                        // turns on. Otherwise the first animated frame would start from values
                        // left over by the previous animation.
                        animatableScale.snapTo(fromScale)
                        animatableOffsetX.snapTo(offsetX.floatValue)
                        animatableOffsetY.snapTo(offsetY.floatValue)
                        isAnimating.value = true
                        // coroutineScope waits for all three animations to finish before the
                        // targets are committed below.
                        coroutineScope {
                            launch { animatableScale.animateTo(targetScale) }
                            launch { animatableOffsetX.animateTo(targetOffset.x) }
                            launch { animatableOffsetY.animateTo(targetOffset.y) }
                        }
                        // The targets are committed before isAnimating turns off, so the layer
                        // switches to states that hold the same final values and nothing jumps.
                        currentScale.floatValue = targetScale
                        offsetX.floatValue = targetOffset.x
                        offsetY.floatValue = targetOffset.y
                        isAnimating.value = false
                    }
                })
            }
            .pointerInput(Unit) {
                // Each iteration handles one gesture, from the first down until every pointer is
                // up or another handler has consumed a change.
                forEachGesture {
                    awaitPointerEventScope {
                        var zoom = 1f
                        var pan = Offset.Zero
                        var pastTouchSlop = false
                        val touchSlop = viewConfiguration.touchSlop

                        // requireUnconsumed = false lets tracking start even when another handler
                        // has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Once any change is consumed by someone else, this gesture stops at
                            // the end of the loop.
                            val canceled = event.changes.any { it.isConsumed }
                            if (!canceled) {
                                val zoomChange = event.calculateZoom()
                                val panChange = event.calculatePan()

                                // Zoom and pan are accumulated until their motion exceeds the
                                // touch slop. zoomMotion turns the zoom factor into pixels through
                                // the centroid size. For example, a zoom of 1.05 around a centroid
                                // size of 200 px counts as 10 px.
                                if (!pastTouchSlop) {
                                    zoom *= zoomChange
                                    pan += panChange

                                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                                    val zoomMotion = abs(1 - zoom) * centroidSize
                                    val panMotion = pan.getDistance()

                                    if (zoomMotion > touchSlop ||
                                        panMotion > touchSlop) {
                                        pastTouchSlop = true
                                    }
                                }

                                // From the event that crosses the slop onward, every event that
                                // zooms or moves is applied directly.
                                if (pastTouchSlop) {
                                    if (zoomChange != 1f || panChange != Offset.Zero) {
                                        // Pointer positions are in the layer's scaled local space,
                                        // so the pan is multiplied by the scale it was measured at.
                                        val panScale = currentScale.floatValue
                                        // For example, a scale of 4.5 with a zoomChange of 1.2
                                        // gives 5.4, which is clamped to 5.
                                        val newScale = currentScale.floatValue * zoomChange
                                        currentScale.floatValue = newScale.coerceIn(minScale, maxScale)

                                        // The offset is clamped against the new scale, so zooming
                                        // out pulls the image back into bounds. At scale 1 the
                                        // fitted image never overflows, so the offset becomes
                                        // zero.
                                        val boundedOffset = calculateOffsetBounds(
                                            currentScale.floatValue,
                                            Offset(
                                                offsetX.floatValue + panChange.x * panScale,
                                                offsetY.floatValue + panChange.y * panScale
                                            ),
                                            imageSize.value,
                                            containerSize.value,
                                        )
                                        offsetX.floatValue = boundedOffset.x
                                        offsetY.floatValue = boundedOffset.y

                                        // Leave horizontal swipes to the pager while the image fits its container
                                        val maxOffsetX = calculateMaxHorizontalOffset(
                                            currentScale.floatValue,
                                            imageSize.value,
                                            containerSize.value,
                                        )
                                        // Changes are consumed only while pinching or while the
                                        // scaled image is wider than the container. In that case
                                        // the pager also stays put when the image is panned
                                        // against its edge. A one-finger drag at a width that fits
                                        // stays unconsumed and can swipe pages.
                                        if (zoomChange != 1f || maxOffsetX > 0f) {
                                            event.changes.forEach { pointerInputChange ->
                                                if (pointerInputChange.positionChange() != Offset.Zero) {
                                                    // Only changes that actually moved are consumed.
                                                    pointerInputChange.consume()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } while (!canceled && event.changes.any { it.pressed })
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The latest constraints are recorded so the gesture handlers, which run outside
        // composition, can clamp against them.
        containerSize.value = constraints
        // Size of the bitmap once fitted into the container, keeping its aspect ratio
        val fittedSize = remember(imageBitmap, containerSize.value) {
            val containerWidth = containerSize.value.maxWidth.toFloat()
            val containerHeight = containerSize.value.maxHeight.toFloat()
            val imageAspectRatio = imageBitmap.width.toFloat() / imageBitmap.height
            if (imageAspectRatio > containerWidth / containerHeight) {
                IntSize(
                    containerWidth.toInt(), (containerWidth / imageAspectRatio).toInt()
                )
            } else {
                IntSize(
                    (imageAspectRatio * containerHeight).toInt(), containerHeight.toInt()
                )
            }
        }
        // The fitted size, not the raw bitmap size, is what both clamp functions measure overflow
        // against.
        imageSize.value = fittedSize
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = scale
        )
    }
}

/**
 * The result is how far the image may shift horizontally: half of the overflow, because the layer
 * scales about its centre. For example, a fitted width of 1080 at scale 2 gives 2160, and in a
 * 1080 container that allows 540. The result is 0 whenever the image fits.
 */
internal fun calculateMaxHorizontalOffset(
    currentScale: Float,
    imageSize: IntSize,
    containerConstraints: Constraints,
): Float {
    val containerWidth = containerConstraints.maxWidth.toFloat()
    val imageWidth = imageSize.width * currentScale
    return if (imageWidth > containerWidth) {
        (imageWidth - containerWidth) / 2f
    } else 0f
}

/**
 * Each axis is clamped to ±half of its overflow. For example, a 1080×810 fitted image at scale 2
 * in a 1080×2000 container allows 540 on x, but y is forced to 0 because 1620 < 2000. An input of
 * (700, 100) becomes (540, 0).
 */
internal fun calculateOffsetBounds(
    currentScale: Float,
    currentOffset: Offset,
    imageSize: IntSize,
    containerConstraints: Constraints,
): Offset {
    val containerWidth = containerConstraints.maxWidth.toFloat()
    val containerHeight = containerConstraints.maxHeight.toFloat()
    val imageWidth = imageSize.width * currentScale
    val imageHeight = imageSize.height * currentScale
    val maxOffsetX = if (imageWidth > containerWidth) {
        (imageWidth - containerWidth) / 2f
    } else 0f
    val maxOffsetY = if (imageHeight > containerHeight) {
        (imageHeight - containerHeight) / 2f
    } else 0f
    val clampedX = currentOffset.x.coerceIn(-maxOffsetX, maxOffsetX)
    val clampedY = currentOffset.y.coerceIn(-maxOffsetY, maxOffsetY)
    // This runs on every pan event after the slop and on every double-tap zoom, so the log line is
    // written often while a gesture is in progress.
    Logger.debug(
        "Debug",
        "drag_test-----calculateOffsetBounds: scale=$currentScale, inputOffset=(${currentOffset.x}, ${currentOffset.y}), imageSize=$imageSize, scaledSize=($imageWidth, $imageHeight), maxOffset=($maxOffsetX, $maxOffsetY), result=($clampedX, $clampedY)",
    )
    return Offset(clampedX, clampedY)
}
