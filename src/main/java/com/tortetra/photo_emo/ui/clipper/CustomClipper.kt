/*
 * Lets the user frame a photo under a dimmed overlay that has a clear focus window, and crops the
 * bitmap under that window on request. CustomPhotoClipper measures the available box and passes
 * everything to clipperBoxContent. clipperBoxContent fixes the focus rectangle, lays the
 * gesture-driven photo under an overlay Canvas, and hands the caller's content a crop getter.
 * While the photo is laid out and loaded, clipperContent writes the displayed image rect, ratio
 * and drawable into one shared CustomClipperPhotoInfo. The getter reads that state only when
 * called: cropPhoto maps screen coordinates to bitmap pixels, and the crop processor (cropBitmap
 * by default) cuts and rescales.
 */
package com.tortetra.photo_emo.ui.clipper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import cn.qhplus.emo.ui.core.Loading
import com.tortetra.common.util.Logger
import com.tortetra.photo_emo.data.PhotoLoadStatus
import com.tortetra.photo_emo.data.PhotoProvider
import com.tortetra.photo_emo.data.PhotoResult
import com.tortetra.photo_emo.ui.GesturePhoto
import com.tortetra.photo_emo.video.CoilVideoProvider
import com.tortetra.ui.theme.ThemeTextColor

private const val logTag = "CustomPhotoClipper"

/**
 * 自定义图片裁剪组件
 *
 * @param photoProvider 图片提供者，提供需要裁剪的图片资源
 * @param overlayColor 遮罩颜色，默认为半透明黑色
 * @param isDrawCircle 是否绘制圆形框及标签，默认为 false
 * @param initialFocusArea 初始聚焦区域，默认使用预设值
 * @param focusAreaDrawer 聚焦区域绘制器
 * @param cropProcessor 裁剪处理器，用于裁剪图片
 * @param operateContent 操作区域组件，可获取裁剪后的图片
 */
@Composable
fun CustomPhotoClipper(
    photoProvider: PhotoProvider,
    overlayColor: Color = Color.Black.copy(alpha = 0.64f),
    isDrawCircle: Boolean = false,
    initialFocusArea: Rect = defaultFocusArea(),
    focusAreaDrawer: DrawScope.(Rect) -> Unit = DrawScope::clearFocusArea,
    cropProcessor: (Bitmap, Rect, Float) -> Bitmap = ::cropBitmap,
    operateContent: @Composable BoxWithConstraintsScope.(() -> Bitmap?) -> Unit,
) {
    // BoxWithConstraints supplies the max width and height that clipperBoxContent uses to size the
    // default focus area and the GesturePhoto.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        clipperBoxContent(
            initialFocusArea,
            photoProvider,
            overlayColor,
            focusAreaDrawer,
            isDrawCircle,
            cropProcessor,
            operateContent,
            this
        )
    }
}

/**
 * 自定义图片裁剪组件内容
 *
 * @param provider 图片提供者
 * @param onDrawable 图片加载完成回调
 */
@Composable
fun BoxScope.CustomPhotoClipperContent(
    provider: PhotoProvider,
    onDrawable: (Drawable?) -> Unit
) {
    // status starts at Loading and only the photo callbacks below change it; the spinner is shown
    // while it stays Loading.
    var status by remember { mutableStateOf(PhotoLoadStatus.Loading) }
    // Keyed on provider, so the photo object is rebuilt only when a different provider is passed.
    val photo = remember(provider) { provider.createPhoto() }
    if (photo != null) {
        Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
            // Keyed on onDrawable so a new caller callback replaces the captured one; the error
            // handler has no key because it only sets status.
            val onPhotoResult = remember<(PhotoResult) -> Unit>(onDrawable) {
                {
                    status = PhotoLoadStatus.Success
                    onDrawable(it.drawable)
                }
            }
            val onPhotoError = remember<(Throwable) -> Unit> {
                {
                    status = PhotoLoadStatus.Failed
                }
            }
            photo.Compose(ContentScale.Fit, true, onPhotoResult, onPhotoError)
        }
    }
    if (status == PhotoLoadStatus.Loading) {
        Loading(Modifier.align(Alignment.Center), 48.dp)
    }
}

/**
 * 清除聚焦区域
 *
 * @param area 聚焦区域
 */
fun DrawScope.clearFocusArea(area: Rect) {
    // BlendMode.Clear makes the rectangle's pixels transparent instead of painting them, so the
    // color has no effect. Inside drawClippedContent's layer it removes only the overlay over the
    // focus area, and the photo below shows through.
    this.drawRect(
        Color.Black,
        area.topLeft,
        area.size,
        blendMode = BlendMode.Clear,
    )
}

/**
 * 裁剪图片
 *
 * @param origin 原始图片
 * @param clipArea 裁剪区域
 * @param scale 缩放比例
 * @return 裁剪后的图片
 */
fun cropBitmap(origin: Bitmap, clipArea: Rect, scale: Float): Bitmap {
    // Scaling by it makes the output match the displayed size. With scale = 0.5, a 400 px bitmap crop
    // gives a 200 px result.
    val m = Matrix()

    //按比例缩放
    m.postScale(scale, scale)
    // destHeight keeps the requested height unless the crop runs past the bottom of the bitmap.
    // Example: bitmap height 1000, top 950, height 200 gives destHeight 50.
    var destHeight = clipArea.height
    Logger.debug(
        logTag,
        "x = ${clipArea.left}, y = ${clipArea.top}, width = ${clipArea.right - clipArea.left}, height = ${clipArea.bottom - clipArea.top}, bitmap height = ${origin.height}, width = ${origin.width}"
    )

    //防止截取高度超出图片大小
    if (clipArea.top + clipArea.height > origin.height) {
        destHeight = origin.height - clipArea.top
        //高度不足1像素时使用固定值
        if (destHeight < 1f) {
            // When top is at or below the bottom edge, e.g. top 1000 on a 1000 px bitmap,
            // destHeight becomes 10, or the full height for bitmaps shorter than 10 px.
            destHeight = minOf(10f, origin.height.toFloat())
        }
    }
    // Moves the start row up so that top plus height fits. In the top-1000 case destTop is
    // min(1000, 990) = 990, so the crop takes the last 10 rows.
    val destTop = minOf(clipArea.top.toInt(), origin.height - destHeight.toInt())
    // The matrix scale is applied to the cut region, and filter false skips bilinear smoothing
    // while scaling.
    return Bitmap.createBitmap(
        origin,
        clipArea.left.toInt(),
        destTop,
        clipArea.width.toInt(),
        destHeight.toInt(),
        m,
        false
    )
}

/**
 * Resolves the focus rectangle and keeps the shared crop state in step with it. It then stacks the
 * gesture photo, the overlay canvas, the optional tag and the caller's content in that order, so
 * each later one draws on top.
 */
@Composable
private fun clipperBoxContent(
    focusArea: Rect,
    provider: PhotoProvider,
    overlayColor: Color,
    focusAreaDrawer: DrawScope.(Rect) -> Unit,
    isDrawCircle: Boolean,
    cropProcessor: (Bitmap, Rect, Float) -> Bitmap,
    actionCompose: @Composable BoxWithConstraintsScope.(() -> Bitmap?) -> Unit,
    boxScope: BoxWithConstraintsScope
) {
    // When the caller keeps the default area, the window is rebuilt from the box: full width minus
    // 40 dp, 272 dp tall, centered. Example: a 1080x2000 px box at density 3 gives width 960,
    // height 816, left 60, top 592.
    val focusArea = if (focusArea == defaultFocusArea()) {
        val density = LocalDensity.current
        val boxWidth = boxScope.constraints.maxWidth.toFloat()
        val boxHeight = boxScope.constraints.maxHeight.toFloat()
        val width = boxWidth - with(density) {
            40.dp.toPx()
        }
        val height = with(density) {
            272.dp.toPx()
        }
        val left = (boxWidth - width) / 2
        val top = (boxHeight - height) / 2
        Rect(left, top, left + width, top + height)
    } else {
        focusArea
    }
    Logger.info(logTag, "focusArea = $focusArea")
    // 裁剪图片信息
    val clipperPhotoInfo = remember(provider) {
        CustomClipperPhotoInfo(
            containerRect = focusArea
        )
    }
    // remember keeps the first info object for each provider, so the rect is written again on
    // every recomposition to follow size changes.
    clipperPhotoInfo.containerRect = focusArea
    // 获取裁剪后图片信息
    val clippedBitmap = remember<() -> Bitmap?>(clipperPhotoInfo) {
        { cropPhoto(clipperPhotoInfo, cropProcessor) }
    }
    // rectLimit hands the focus area to GesturePhoto, and the pull and tap exits are switched off.
    GesturePhoto(
        width = boxScope.maxWidth,
        height = boxScope.maxHeight,
        ratio = provider.getAspectRatio(),
        isLong = provider.isNarrow,
        rectLimit = focusArea,
        enablePullExit = false,
        onBeginPullExit = { false },
        onTapExit = {},
        content = { _, ratio, rect, callback ->
            if (rect != null) {
                // Crop state is recorded only after GesturePhoto reports a rect. Until then
                // cropRect stays null and the crop getter returns null.
                clipperContent(
                    clipperPhotoInfo,
                    boxScope,
                    provider,
                    ratio,
                    rect,
                    callback
                )
            }
        }
    )
    // Composed after GesturePhoto, so the overlay is drawn above the photo.
    Canvas(Modifier.fillMaxSize()) {
        drawClippedContent(overlayColor, focusAreaDrawer, focusArea, isDrawCircle)
    }
    if (isDrawCircle) {
        highlightFocusTag(focusArea, "")
    }
    // The caller receives a function, not a bitmap. Each call crops from the current shared state
    // and yields null until a drawable and a displayed rect exist.
    actionCompose(boxScope, clippedBitmap)
}

/**
 * 内容部分
 */
@Composable
private fun clipperContent(
    clipperPhotoInfo: CustomClipperPhotoInfo,
    boxScope: BoxScope,
    provider: PhotoProvider,
    ratio: Float,
    rect: Rect,
    callback: (Float) -> Unit
) {
    // 缩放比例
    clipperPhotoInfo.ratio = ratio
    // 裁剪区域
    clipperPhotoInfo.cropRect = rect
    // Feeds the drawable's width/height ratio back to GesturePhoto. A drawable with no intrinsic
    // size reports -1, so non-positive sizes are skipped to avoid a bad or zero division.
    boxScope.CustomPhotoClipperContent(
        provider
    ) { drawable ->
        drawable?.let {
            clipperPhotoInfo.drawable = it
            if (it.intrinsicWidth > 0 && it.intrinsicHeight > 0)
                callback(
                    it.intrinsicWidth.toFloat() / it.intrinsicHeight
                )
        }
    }
}

/**
 * Draws into an offscreen layer the size of the canvas: first the full overlay, then the clear
 * focus window, then the frame. Because of the layer, a Clear blend erases only overlay pixels.
 */
private inline fun DrawScope.drawClippedContent(
    overlayColor: Color,
    focusAreaDrawer: DrawScope.(Rect) -> Unit,
    focusArea: Rect,
    isDrawCircle: Boolean,
) {
    val canvas = drawContext.canvas
    val rect = Rect(Offset.Zero, drawContext.size)
    val paint = Paint()
    try {
        canvas.saveLayer(rect, paint)
        this.drawRect(overlayColor)
        focusAreaDrawer(focusArea)
        drawFocusFrame(focusArea, isDrawCircle)
    } finally {
        // Restoring in finally keeps saveLayer and restore paired even if a drawer throws.
        canvas.restore()
    }
}

/**
 * Draws one translucent 2 dp segment from (x, y) to the right or downward, and returns its end
 * point so callers can chain segments.
 */
private fun DrawScope.drawCornerHandle(
    x: Float,
    y: Float,
    size: Float,
    isHorizontal: Boolean = true
): Offset {
    val end: Offset = if (isHorizontal) {
        Offset(x + size, y)
    } else {
        Offset(x, y + size)
    }
    drawLine(
        color = Color.White.copy(alpha = 0.3f),
        start = Offset(x, y),
        end = end,
        strokeWidth = 2.dp.toPx()
    )
    return end
}

private fun DrawScope.drawFocusFrame(focusArea: Rect, isDrawCircle: Boolean = true) {
    val topLeft = focusArea.topLeft
    val bottomLeft = focusArea.bottomLeft
    val containerWidth = focusArea.width
    val containerHeight = focusArea.height
    if (isDrawCircle) {
        // The circle fits the shorter side of the focus area and is centered in it.
        val radius = focusArea.size.minDimension / 2
        drawCircle(
            color = Color.White,
            radius = radius,
            center = focusArea.center,
            style = Stroke(width = 1.dp.toPx())
        )
    }
    // h values are horizontal segment lengths (48 dp at corners, 96 dp in the middle); v values
    // are vertical lengths (24 dp at corners, 64 dp in the middle).
    val hWidth = 48.dp.toPx()
    val vWidth = 24.dp.toPx()

    val hHeight = 96.dp.toPx()
    val vHeight = 64.dp.toPx()

    // Example: a 320 dp wide area puts the middle segment 112 dp from the left and the right
    // corner segment at 272 dp, so that segment ends on the right edge.
    val centerOffsetX = (containerWidth - hHeight) / 2
    val rightOffsetX = containerWidth - hWidth

    // 上边左侧横向线段
    val topLeftHorizontal =
        drawCornerHandle(topLeft.x, topLeft.y, hWidth)
    // 上边中间横向线段
    val topCenterHorizontal =
        drawCornerHandle(
            topLeft.x + centerOffsetX,
            topLeftHorizontal.y,
            hHeight
        )
    // 上边右侧横向线段
    drawCornerHandle(
        topLeft.x + rightOffsetX,
        topCenterHorizontal.y,
        hWidth
    )

    // 下边左侧横向线段
    val bottomLeftHorizontal =
        drawCornerHandle(
            topLeft.x,
            bottomLeft.y,
            hWidth
        )
    // 下边中间横向线段
    val bottomCenterHorizontal =
        drawCornerHandle(
            topLeft.x + centerOffsetX,
            bottomLeftHorizontal.y,
            hHeight
        )
    // 下边右侧横向线段
    drawCornerHandle(
        topLeft.x + rightOffsetX,
        bottomCenterHorizontal.y,
        hWidth
    )

    // Example: a 272 dp tall area starts the middle vertical segment 104 dp down and the bottom
    // corner segment at 248 dp.
    val centerOffsetY = (containerHeight - vHeight) / 2
    val bottomOffsetY = containerHeight - vWidth

    // 左边上侧竖向线段
    val leftTopVertical =
        drawCornerHandle(
            topLeft.x,
            topLeft.y,
            vWidth,
            false
        )
    // 左边中间竖向线段
    val leftCenterVertical =
        drawCornerHandle(
            leftTopVertical.x,
            leftTopVertical.y + centerOffsetY,
            vHeight,
            false
        )
    // 左边下侧竖向线段
    drawCornerHandle(
        leftCenterVertical.x,
        topLeft.y + bottomOffsetY,
        vWidth,
        false
    )

    // 右边上侧竖向线段
    val rightTopVertical =
        drawCornerHandle(
            topLeft.x + containerWidth,
            topLeft.y,
            vWidth,
            false
        )
    // 右边中间竖向线段
    val rightCenterVertical =
        drawCornerHandle(
            rightTopVertical.x,
            rightTopVertical.y + centerOffsetY,
            vHeight,
            false
        )
    // 右边下侧竖向线段
    drawCornerHandle(
        rightCenterVertical.x,
        topLeft.y + bottomOffsetY,
        vWidth,
        false
    )
}

/**
 * Draws a 64x28 dp white pill that is centered horizontally on the focus area and straddles its
 * bottom edge.
 */
@Composable
private fun highlightFocusTag(focusArea: Rect, tag: String) {
    val tagWidth = 64.dp
    val tagHeight = 28.dp
    val density = LocalDensity.current
    // remember has no keys, so the offsets are computed on first composition and kept after that.
    val (offsetX, offsetY) = remember {
        val centerX = with(density) { (focusArea.left + focusArea.width / 2).toDp() } - tagWidth / 2
        val centerY = with(density) { focusArea.bottom.toDp() } - tagHeight / 2
        centerX to centerY
    }
    Box(
        Modifier
            .size(tagWidth, tagHeight)
            .offset(offsetX, offsetY)
            .background(Color.White, RoundedCornerShape(30.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = tag,
            color = ThemeTextColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 裁剪图片
 *
 * @param clipperPhotoInfo 裁剪图片信息
 * @param cropBitmapFunction 裁剪图片函数
 */
private fun cropPhoto(
    clipperPhotoInfo: CustomClipperPhotoInfo,
    cropBitmapFunction: (Bitmap, Rect, Float) -> Bitmap
): Bitmap? {
    // The drawable is converted to a bitmap on every call to the getter.
    val drawable = clipperPhotoInfo.drawable ?: return null
    val bitmap = drawable.toBitmap()
    val cropRect = clipperPhotoInfo.cropRect ?: return null
    // 裁剪框原始大小
    val containerRect = clipperPhotoInfo.containerRect
    //原图裁剪区域必须大于等于compose容器裁剪框
    if (cropRect.width < containerRect.width) return null
    // 比较高度，高度小于裁剪框时跳出
    if (cropRect.height < containerRect.height) return null

    // 按宽度计算图片与显示区域的比例
    val translate = cropRect.width / bitmap.width
    // 以图片显示区域的原点为新的坐标系原点
    val translatedRect = containerRect.translate(
        Offset(-cropRect.left, -cropRect.top)
    )
    // x，y的偏移量如果是负值，则平移到0，正值偏移量无影响
    val deltaX = if (translatedRect.left < 0) -translatedRect.left else 0f
    val deltaY = if (translatedRect.top < 0) -translatedRect.top else 0f
    // Shifting moves the window without changing its size, so it slides inside the image instead
    // of shrinking.
    val fixDeltaRect = translatedRect.translate(
        Offset(deltaX, deltaY)
    )
    // Dividing by translate turns screen pixels into bitmap pixels. Example: a 2000 px wide bitmap
    // shown 1000 px wide gives translate 0.5, so a 600 px window 100 px from the image's left
    // becomes left 200, width 1200.
    val rect = Rect(
        fixDeltaRect.left / translate,
        fixDeltaRect.top / translate,
        fixDeltaRect.right / translate,
        fixDeltaRect.bottom / translate
    )
    // Passing translate as the scale shrinks the 1200 px cut back to 600 px, the size seen on
    // screen.
    return cropBitmapFunction(bitmap, rect, translate)
}
