/*
 * Turns a list of HighRateErrItemBean records into printable page bitmaps. generateBitmaps splits
 * the data into pages of 60 items and computes one scale factor so that no page side exceeds 4096
 * px. It loads the footer image once, then renders each page through renderComposableToBitmap.
 * That function attaches a hidden ComposeView on the main thread, lays it out at the page size,
 * draws it into an ARGB_8888 bitmap and detaches it. Inside, PageContent draws the title, the
 * subtitle, the horizontal grid lines, each cell via drawItem, and the footer image, all
 * multiplied by that same scale.
 */
package com.tortetra.base.views.print

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.tortetra.base.R
import com.tortetra.ui.theme.PrintPageBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.roundToInt

// --- Common Math & Layout Constants (Default Base 300 DPI A4 dimensions) ---
const val columnCount = 4 // 4列
/**
 * Together with columnCount this fixes a page at 15 × 4 = 60 items, used both for chunking in
 * generateBitmaps and for the cell size in PageContent.
 */
const val rowCount = 15 // 每页15行

// 默认分页公用常量
val pageWidth = 2480.dp
/**
 * These sizes are dp values, so a page's pixel size is value × display density × scale rather than
 * the raw numbers.
 */
val pageHeight = 3508.dp
val margin = 200.dp
/**
 * The header and footer bands are cut from the top and bottom of the grid area, while margin only
 * narrows the grid horizontally and places the subtitle and footer image.
 */
val headerHeight = 457.dp
val footerHeight = 245.dp

// 计算派生常量
val contentWidth = pageWidth - margin * 2
val contentHeight = pageHeight - headerHeight - footerHeight

/**
 * Every layout constant is multiplied by scale before toPx(), so the drawing keeps the same
 * proportions as the bitmap size chosen in generateBitmaps.
 */
@Composable
private fun PageContent(
    pageItems: List<HighRateErrItemBean>,
    scale: Float, // Pass scale factor
    imageHandShinyId: ImageBitmap,
    t1: String,
    t2: String
) {
    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier = Modifier
        .fillMaxSize()
        .background(PrintPageBackground)) {
        // Apply scale to layout constants
        val sMargin = (margin * scale).toPx()
        val sHeaderHeight = (headerHeight * scale).toPx()
        val sFooterHeight = (footerHeight * scale).toPx()

        // --- 页面内容 ---

        // 1. 绘制标题
        val title = t1
        val titleStyle = TextStyle(
            color = Color(0xFF111111),
            fontSize = (120 * scale).sp,
            fontWeight = FontWeight.Normal,
        )
        val titleLayout = textMeasurer.measure(AnnotatedString(title), titleStyle)
        // The title is centred horizontally using its measured width, while the subtitle below
        // starts at the left margin.
        drawText(
            textLayoutResult = titleLayout,
            topLeft = Offset((size.width - titleLayout.size.width) / 2f, (136 * scale).dp.toPx())
        )

        // 2. 绘制副标题 (范围)
        val scope = t2
        val scopeStyle = TextStyle(
            color = Color(0xFF111111),
            fontSize = (50 * scale).sp,
            fontWeight = FontWeight.Normal,
        )
        val scopeLayout = textMeasurer.measure(AnnotatedString(scope), scopeStyle)
        drawText(
            textLayoutResult = scopeLayout,
            topLeft = Offset(sMargin, (345 * scale).dp.toPx())
        )

        // 3. 绘制宫格内容
        // 使用缩放后的尺寸计算内容区域和宫格布局
        val gridStartY = sHeaderHeight
        val gridEndY = size.height - sFooterHeight
        val gridContentRect =
            Rect(sMargin, gridStartY, size.width - sMargin, gridEndY) // 使用缩放后的边距
        // The grid height is 3508 − 457 − 245 = 2806 dp, scaled, so each of the 15 rows is about
        // 187 dp × scale tall.
        val cellHeight = gridContentRect.height / rowCount
        val cellWidth = gridContentRect.width / columnCount

        // 绘制单元格网格
        val gridLineColor = Color(0xFF979797)
        // Scale grid line width, ensure it's at least 3px
        val baseGridStrokeWidth = (1f * scale).dp.toPx()
        // For example, with scale 0.445 and density 2.625, 1 dp comes to about 1.17 px, so the
        // width is raised to 3 px.
        val gridStrokeWidth = max(baseGridStrokeWidth, 3f) // Ensure minimum 3px width
        // The inclusive range draws 16 horizontal lines, covering the top and bottom edges. No
        // vertical lines are drawn, so columns are separated only by spacing.
        for (i in 0..rowCount) {
            val y = gridContentRect.top + i * cellHeight
            drawLine(
                color = gridLineColor,
                start = Offset(gridContentRect.left, y),
                end = Offset(gridContentRect.right, y),
                strokeWidth = gridStrokeWidth
            )
        }

        // 绘制单元格内容
        pageItems.chunked(columnCount).forEachIndexed { rowIndex, rowItems ->
            val cellTop = gridContentRect.top + rowIndex * cellHeight
            // Items fill the grid row by row. A final row with fewer than 4 items leaves its
            // right-hand cells empty.
            rowItems.forEachIndexed { colIndex, item ->
                val cellLeft = gridContentRect.left + colIndex * cellWidth
                val cellRight = gridContentRect.left + (colIndex + 1) * cellWidth
                drawItem(
                    item,
                    textMeasurer,
                    scale,
                    Rect(cellLeft, cellTop, cellRight, cellTop + cellHeight)
                )
            }
        }

        // 4. 绘制右下角页脚图片
        val imageWidth = (764 * scale).dp.toPx() // Use scale for pixel dimensions
        val imageHeight = (175 * scale).dp.toPx() // Use scale for pixel dimensions
        val imageBottomMargin = (41 * scale).dp.toPx() // Use scale for pixel dimensions

        // Position from the scaled margins and sizes
        val imageX = size.width - sMargin - imageWidth // Use scaled margin
        // The image's right edge lines up with the right margin, and its bottom sits 41 dp
        // (scaled) above the page edge, inside the footer band.
        val imageY = size.height - imageBottomMargin - imageHeight

        drawImage(
            image = imageHandShinyId,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(imageHandShinyId.width, imageHandShinyId.height),
            dstOffset = IntOffset(imageX.roundToInt(), imageY.roundToInt()),
            dstSize = IntSize(imageWidth.roundToInt(), imageHeight.roundToInt())
        )
    }

}

/**
 * Draws one cell as a vertically centred block: an optional small line above a large label, each
 * centred horizontally. Type 1 shows displayText as a single line. Type 2 splits displayText into
 * one sign per label character. Any other type shows only the label.
 */
private fun DrawScope.drawItem(
    item: HighRateErrItemBean,
    textMeasurer: TextMeasurer,
    scale: Float,
    itemBounds: Rect
) {
    val lBig = TextStyle(
        color = Color(0xFF111111),
        fontSize = (80 * scale).sp,
        fontWeight = FontWeight.Normal
    )
    val lSmall = TextStyle(
        color = Color(0xFF111111),
        fontSize = (20 * scale).sp,
        fontWeight = FontWeight.Medium
    )

    val label = item.feature ?: ""
    val labelLayoutResult = textMeasurer.measure(AnnotatedString(label), lBig)
    val contentText: TextLayoutResult? = if (item.type == 1) {
        item.displayText?.let { textMeasurer.measure(AnnotatedString(it), lSmall) }
    } else {
        null
    }
    // Height of the small text line above the label
    var contentHeight = when (item.type) {
        1 -> contentText?.size?.height?.toFloat() ?: 0f
        // Type 2 always reserves one small-text line height, so the label sits at the same place
        // whether or not the signs end up being drawn.
        2 -> textMeasurer.measure(AnnotatedString(" "), lSmall).size.height.toFloat()
        else -> 0f
    }
    contentHeight += labelLayoutResult.size.height // 内容说明+label高度
    // For example, a 120 px cell holding a 20 px small line and a 70 px label gives a block 90 px
    // tall, so drawing starts 15 px below the cell top.
    val actualStartY = itemBounds.top + (itemBounds.height - contentHeight) / 2f

    if (item.type == 1 && contentText != null) {
        // Draw contentText centered
        drawText(
            contentText,
            topLeft = Offset(
                itemBounds.left + (itemBounds.right - itemBounds.left - contentText.size.width) / 2f,
                actualStartY
            )
        )
    } else if (item.type == 2) {
        item.displayText?.let { sign ->
            if (label.isNotEmpty()) {
                // Draw each sign centered above its character of the label
                val signs = sign.split(" ")
                // The signs are drawn only when the count of space-separated parts equals
                // label.length in UTF-16 chars. A double space or a surrogate pair breaks the
                // match, and then no signs appear.
                if (signs.size == label.length) {
                    // Each character is measured on its own and the x position advances by that
                    // width from the left edge of the centred label. Each sign is then centred
                    // over its character's slot.
                    val lineStartX = itemBounds.left + (itemBounds.right - itemBounds.left - labelLayoutResult.size.width) / 2f
                    var currentX = lineStartX
                    label.forEachIndexed { charIndex, charStr ->
                        val charLayoutResult = textMeasurer.measure(AnnotatedString(charStr.toString()), lBig)
                        val signLayoutResult = textMeasurer.measure(AnnotatedString(signs[charIndex]), lSmall)
                        drawText(
                            textLayoutResult = signLayoutResult,
                            topLeft = Offset(
                                currentX + (charLayoutResult.size.width - signLayoutResult.size.width) / 2,
                                actualStartY
                            )
                        )
                        currentX += charLayoutResult.size.width.toFloat()
                    }
                }
            }
        }
    }

    // Draw Text
    val offsetX = contentHeight - labelLayoutResult.size.height
    drawText(
        labelLayoutResult, topLeft =
            Offset(
                itemBounds.left + (itemBounds.right - itemBounds.left - labelLayoutResult.size.width) / 2f,
                actualStartY + offsetX
            )
    )
}

/**
 * Runs on Dispatchers.Default and returns one bitmap per page, in data order. An empty list yields
 * no pages. A missing footer drawable throws IllegalStateException.
 */
suspend fun generateBitmaps(
    activity: Activity,
    data: List<HighRateErrItemBean>,
    title: String,
    scope: String,
    isErrorList: Boolean = true
): List<Bitmap> = withContext(Dispatchers.Default) {
    if (data.isEmpty())
        return@withContext listOf()

    // --- STEP 1: Generate data pages ---
    val dataPages = data.chunked(rowCount * columnCount)
    val dataBitmaps = mutableListOf<Bitmap>()

    // --- Prepare common rendering resources ---
    val density = activity.resources.displayMetrics.density
    // Calculate initial dimensions based on full scale
    val fullScaleWidthPx = pageWidth.value * density
    val fullScaleHeightPx = pageHeight.value * density

    // Calculate scale factor to ensure dimensions <= 4096
    var actualSaveScale = 1.0f
    val maxDimension = 4096f
    // At density 2.625 the full page is 6510 × 9208.5 px, so scale = 4096 / 9208.5 ≈ 0.445, giving
    // a bitmap of about 2896 × 4096.
    if (fullScaleWidthPx > maxDimension || fullScaleHeightPx > maxDimension) {
        actualSaveScale = maxDimension / max(
            fullScaleWidthPx,
            fullScaleHeightPx
        ) // Scale the larger side down to the limit
    }

    // Use the calculated actualSaveScale
    val scale = actualSaveScale
    val widthPx = (fullScaleWidthPx * scale).roundToInt() // Apply scale
    val heightPx = (fullScaleHeightPx * scale).roundToInt() // Apply scale

    // Load and prepare the footer image once
    val imageHandShinyId = ContextCompat.getDrawable(activity, R.mipmap.print_footer)
        ?.toBitmap()?.asImageBitmap()
        ?: throw IllegalStateException("Footer image could not be loaded")

    // Generate bitmaps for data pages
    dataPages.forEach { pageData ->
        // --- STEP 3: Render Data Pages ---
        val bitmap = renderComposableToBitmap(activity, widthPx, heightPx, scale, imageHandShinyId) {
            // Pass scale to PageContent
            PageContent(pageData, scale, imageHandShinyId, title, scope)
        }
        dataBitmaps.add(bitmap)
    }

    // --- STEP 4: Return data pages only ---
    dataBitmaps
}

/**
 * Renders a composable function to a Bitmap.
 */
private suspend fun renderComposableToBitmap(
    activity: Activity,
    widthPx: Int,
    heightPx: Int,
    scale: Float, // Pass scale factor
    footerImageBitmap: ImageBitmap,
    content: @Composable () -> Unit
): Bitmap {
    // View creation, attachment and drawing must happen on the main thread. Attaching to the
    // activity's hierarchy gives the ComposeView a window to compose in.
    return withContext(Dispatchers.Main) {
        // The non-null assertion throws if the activity has no content container.
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Create a temporary, invisible ComposeView attached to the content view
        val composeView = ComposeView(activity).apply {
            // The 1 × 1 params and zero alpha keep the view from showing in the live UI. The
            // explicit measure and layout below still size it to the full page.
            layoutParams = ViewGroup.LayoutParams(1, 1)
            alpha = 0f
        }
        contentView.addView(composeView)

        try {
            composeView.setContent(content)

            // Measure and layout the view explicitly
            composeView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    widthPx,
                    View.MeasureSpec.EXACTLY
                ), // Use scaled widthPx
                View.MeasureSpec.makeMeasureSpec(
                    heightPx,
                    View.MeasureSpec.EXACTLY
                ) // Use scaled heightPx
            )
            composeView.layout(0, 0, widthPx, heightPx) // Use scaled dimensions

            // Create a Bitmap and draw the view onto it
            val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)

            val canvas = android.graphics.Canvas(bitmap)
            // draw is called on the view directly rather than through its parent, so the zero
            // alpha set above does not blank the bitmap.
            composeView.draw(canvas)

            // The finally block detaches the temporary view even if drawing throws. The returned
            // bitmap belongs to the caller.
            bitmap
        } finally {
            // Clean up the temporary view
            contentView.removeView(composeView)
        }
    }
}
