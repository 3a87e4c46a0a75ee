/*
 * Renders Compose content into bitmaps by attaching a hidden ComposeView to the activity's content
 * root, waiting until the content has composed, drawing the view, and then detaching it.
 * captureAllPagesAsync splits a question list into 60-item pages and captures each page in turn
 * with one of the two single-capture methods, chosen by API level. Each single capture wraps view
 * callbacks in a cancellable continuation. A local ready flag is set by a LaunchedEffect inside
 * the composition and polled from main-thread posts. Every path that ends the capture, whether it
 * succeeds, fails or is cancelled, removes the view from the root again.
 */
package com.drarevik.pratices.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.drawToBitmap
import com.drarevik.pratices.ui.print.PracticePrintPageItem
import com.tortetra.common.projectbase.model.QuestionBean
import com.tortetra.common.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Holds the Activity to create each ComposeView, read the screen density and find the
 * android.R.id.content root that hosts the temporary view.
 */
class CoroutineCaptureController(private val activity: Activity) {

    suspend fun captureAllPagesAsync(
        content: SnapshotStateList<QuestionBean>,
        onProgress: ((Int, Int) -> Unit)? = null
    ): List<Bitmap> = withContext(Dispatchers.Main) {
        // Bitmaps collected in page order; the list is only returned once every page has been
        // captured.
        val bitmaps = mutableListOf<Bitmap>()

        try {
            // Ceiling division into 60-item pages, e.g. 130 questions give 2 + 1 = 3 pages, 120
            // give 2, and an empty list gives 0 pages and an empty result.
            val totalPages =
                (content.size / 60) + if (content.size % 60 > 0) 1 else 0
            for (index in 0 until totalPages) {
                // A cancellable pause before each page, so a cancelled caller stops here between
                // captures.
                delay(300)
                // The drawToBitmap path is used from API 26, matching the @RequiresApi on
                // captureComposableAsyncV2; older devices use the manual Canvas path.
                val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    captureComposableAsyncV2({
                        // Each page is drawn inside the capture method's default 210×297 dp box,
                        // with the full list and the page index passed through.
                        PracticePrintPageItem(
                            Modifier.fillMaxWidth().height(600.dp), content, index
                        )
                    })
                } else {
                    captureComposableAsync({
                        PracticePrintPageItem(
                            Modifier.fillMaxWidth().height(600.dp), content, index
                        )
                    })
                }
                bitmaps.add(bitmap)
                // Progress is 1-based and reported on the main thread, e.g. (1,3), (2,3), (3,3)
                // for three pages.
                onProgress?.invoke(index + 1, totalPages)
            }

            return@withContext bitmaps
        } catch (e: Exception) {
            // Cancellation is an Exception too, so it is logged as well; rethrowing drops any
            // pages already captured.
            Logger.logException(e)
            throw e
        }
    }

    suspend fun captureComposableAsync(
        content: @Composable () -> Unit,
        width: Dp = 210.dp,
        height: Dp = 297.dp
    ): Bitmap =
        withContext(Dispatchers.Main) {
            // The continuation is resumed exactly once, from the posted capture block, unless
            // cancellation removes the view first.
            suspendCancellableCoroutine { continuation ->
                var isContentSet = false

                // 创建 ComposeView
                val composeView = ComposeView(activity)

                // 获取 activity 的根视图
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!

                // 计算像素尺寸
                val density = activity.resources.displayMetrics.density
                // Dp to pixels truncated, e.g. 210 dp at density 2.75 gives 577.5, which becomes
                // 577 px, and 297 dp gives 816 px.
                val widthPx = (width.value * density).toInt()
                val heightPx = (height.value * density).toInt()

                // Runs on the main thread through view posts, so isContentSet needs no
                // synchronisation with the LaunchedEffect that sets it.
                fun checkAndCapture() {
                    if (isContentSet) {
                        // The nested posts wait two further main-loop turns before the view is
                        // forced to its exact pixel size again.
                        composeView.post {
                            composeView.post { // 额外一次layout
                                composeView.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        widthPx, View.MeasureSpec.EXACTLY
                                    ), View.MeasureSpec.makeMeasureSpec(
                                        heightPx, View.MeasureSpec.EXACTLY
                                    )
                                )
                                composeView.layout(0, 0, widthPx, heightPx)

                                // 实际的截图逻辑
                                composeView.postDelayed({
                                    try {
                                        Logger.logE(
                                            "-----",
                                            "开始捕获，ComposeView尺寸: ${composeView.width} x ${composeView.height}"
                                        )
                                        Logger.logE("-----", "ComposeView子视图数量: ${composeView.childCount}")

                                        // 强制重新绘制
                                        composeView.invalidate()
                                        composeView.requestLayout()

                                        // ARGB_8888 takes 4 bytes per pixel, about 1.9 MB for a
                                        // 577×816 page.
                                        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                                        val canvas = Canvas(bitmap)

                                        // 设置白色背景
                                        canvas.drawColor(android.graphics.Color.WHITE)
                                        // Draws the view's tree straight onto this canvas over the
                                        // white fill, not through the window.
                                        composeView.draw(canvas)

                                        // 检查bitmap是否有非白色像素
                                        val pixels = IntArray(10 * 10) // 检查10x10的区域
                                        // Reads the top-left 10×10 pixels with a stride of 10 into
                                        // the array.
                                        bitmap.getPixels(pixels, 0, 10, 0, 0, 10, 10)
                                        // True if any sampled pixel differs from opaque white; it
                                        // is only logged, and the bitmap is returned either way.
                                        val hasContent = pixels.any { it != android.graphics.Color.WHITE }

                                        Logger.logE("-----", "Bitmap是否有非白色内容: $hasContent")

                                        continuation.resume(bitmap)
                                    } catch (e: Exception) {
                                        // Any drawing failure ends the suspended call with that
                                        // exception instead of a bitmap.
                                        continuation.resumeWithException(e)
                                    } finally {
                                        // 清理资源
                                        try {
                                            // Runs after success or failure, so the temporary view
                                            // never stays in the layout; removal errors are
                                            // ignored.
                                            rootView.removeView(composeView)
                                        } catch (_: Exception) {
                                        }
                                    }
                                }, 200)
                            }
                        }
                    } else {
                        // Polls every 50 ms until the LaunchedEffect has marked the content as
                        // set.
                        composeView.postDelayed({
                            checkAndCapture()
                        }, 50)
                    }
                }

                // 设置内容
                composeView.setContent {
                    // A fixed dp box with a white background, with the caller's content centred in
                    // it.
                    Box(
                        modifier = Modifier
                            .size(width, height)
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        content()
                        // Keyed on Unit, so it starts once after the first composition and is not
                        // restarted by recomposition.
                        LaunchedEffect(Unit) {
                            delay(50)
                            isContentSet = true
                        }
                    }
                }

                // 设置视图属性
                composeView.layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)

                // INVISIBLE keeps the view hidden from the user while it still takes part in
                // measure and layout.
                composeView.visibility = View.INVISIBLE // 不可见

                // 添加到根视图
                rootView.addView(composeView)

                // 手动测量和布局
                composeView.measure(
                    View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
                )
                // Gives the view its exact pixel bounds at once after attaching, before the first
                // check is posted.
                composeView.layout(0, 0, widthPx, heightPx)

                // 开始检查并捕获
                composeView.post {
                    // The first check waits for a main-loop turn so the attach and composition can
                    // proceed.
                    checkAndCapture()
                }

                // 取消操作
                continuation.invokeOnCancellation {
                    try {
                        rootView.removeView(composeView)
                    } catch (_: Exception) {
                    }
                }
            }
        }

    @RequiresApi(Build.VERSION_CODES.O)
    suspend fun captureComposableAsyncV2(
        content: @Composable () -> Unit,
        width: Dp = 210.dp,
        height: Dp = 297.dp
    ): Bitmap =
        withContext(Dispatchers.Main) {
            // Same flow as captureComposableAsync, but it relies on the normal layout pass and
            // drawToBitmap instead of a manual measure and Canvas.
            suspendCancellableCoroutine { continuation ->
                var isContentReady = false

                val composeView = ComposeView(activity)
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!

                fun checkAndCapture() {
                    if (isContentReady) {
                        composeView.post {
                            try {
                                // Uses the view's laid-out width and height; drawToBitmap throws
                                // if the view has not been laid out, and that error reaches
                                // resumeWithException.
                                val bitmap = composeView.drawToBitmap()
                                continuation.resume(bitmap)
                            } catch (e: Exception) {
                                continuation.resumeWithException(e)
                            } finally {
                                try {
                                    // Cleanup runs whether drawing succeeded or threw.
                                    rootView.removeView(composeView)
                                } catch (_: Exception) {
                                }
                            }
                        }
                    } else {
                        // Re-checks every 50 ms until the composition has flagged itself ready.
                        composeView.postDelayed({ checkAndCapture() }, 50)
                    }
                }

                composeView.setContent {
                    Box(
                        modifier = Modifier
                            .size(width, height)
                            .background(Color.White),
                        contentAlignment = Alignment.Center
                    ) {
                        content()
                        // Runs once after the content has first composed, then flags it ready
                        // after the delay.
                        LaunchedEffect(Unit) {
                            delay(100) // 让内容“稳定”一下
                            isContentReady = true
                        }
                    }
                }
                val density = activity.resources.displayMetrics.density
                val widthPx = (width.value * density).toInt()
                val heightPx = (height.value * density).toInt()

                // These pixel sizes only set the layout params here; the parent's layout pass
                // decides the final bounds.
                composeView.layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
                composeView.visibility =
                    View.INVISIBLE

                // Attaching starts composition, which the ready flag depends on.
                rootView.addView(composeView)

                composeView.post {
                    checkAndCapture()
                }

                // Removes the view if the coroutine is cancelled while still waiting.
                continuation.invokeOnCancellation {
                    try {
                        rootView.removeView(composeView)
                    } catch (_: Exception) {
                    }
                }
            }
        }
}
