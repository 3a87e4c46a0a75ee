/*
 * Runs a CameraX session that shows a preview, keeps a recent downscaled analysis frame, and crops
 * photos to a rectangle given in preview coordinates. startCamera gets the provider, waits for the
 * view's viewport, then builds and binds preview, analysis and capture use cases, falling back to
 * preview plus analysis when capture cannot bind. takePicture registers a CaptureRequest: the
 * immediate photo comes from the cached analysis frame or the next analyzed one, and the
 * high-quality photo comes from ImageCapture; both pass through deliverImmediate and
 * deliverHighQuality, which finish the request once the high-quality outcome is known. The pending
 * and active request, the cached frame and released are shared by main-thread callbacks and
 * Default-dispatcher coroutines under lock, while atomic flags gate the analyzer and overlapping
 * captures. release drops the cached frame, unbinds and cancels the scope's jobs, and results that arrive
 * after it are recycled instead of delivered.
 */
package com.drarevik.pratices.views.camera

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import androidx.annotation.OptIn
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tortetra.common.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Public methods read PreviewView state, so they are meant to be called from the main thread; all
 * CameraX callbacks are posted to the main executor.
 */
@OptIn(TransformExperimental::class)
class CameraXManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView
) {
    /**
     * Preview-side geometry captured when takePicture runs, so every later frame is cropped
     * against the preview as it was at that moment rather than after a later layout change.
     */
    private data class CaptureGeometry(
        val frameInPreview: RectF,
        val previewTransform: OutputTransform,
        val previewRotationDegrees: Int
    )

    /**
     * bitmap may be downsampled, so bufferSize keeps the ImageProxy size and lets cropFrame scale
     * buffer coordinates to bitmap pixels; whoever holds the frame owns the bitmap and must
     * recycle it.
     */
    private data class CameraFrame(
        val bitmap: Bitmap,
        val bufferSize: Size,
        val transform: OutputTransform,
        val bufferBounds: Rect,
        val rotationDegrees: Int
    )

    /**
     * Results are matched to activeRequest by identity (===), which is how late results for a
     * finished or released request are told apart. highQualityFailed starts true when no
     * ImageCapture is bound, so the request finishes as soon as the immediate photo is handed
     * over.
     */
    private class CaptureRequest(
        val geometry: CaptureGeometry,
        val limits: PhotoImageLimits,
        val onImmediate: (CapturedPhoto?) -> Unit,
        val onHighQuality: (CapturedPhoto?) -> Unit,
        var highQualityFailed: Boolean,
        var immediateDelivered: Boolean = false
    )

    companion object {
        /**
         * Minimum gap between unrequested analyzer frames that get decoded; with frames about 33
         * ms apart, only about one in eleven refreshes latestFrame.
         */
        private const val FRAME_INTERVAL_MS = 350L
    }

    /**
     * Decoding and cropping run here, off the main thread; SupervisorJob keeps one failed job from
     * cancelling the others, and release cancels its jobs while the scope stays usable for a later
     * start.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Provider listener, analyzer and capture callbacks all use this executor, so they run on the
     * main thread.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(context)

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Set when takePicture finds no cached frame; it makes the analyzer decode the next frame
     * whatever the throttle or capturing state.
     */
    private val frameRequested = AtomicBoolean(false)
    /**
     * Allows at most one analyzer decode in flight at a time.
     */
    private val analyzing = AtomicBoolean(false)
    /**
     * Held from an accepted takePicture until finishRequest, release or an early rejection clears
     * it.
     */
    private val capturing = AtomicBoolean(false)
    /**
     * Guards pendingRequest, activeRequest, latestFrame and released.
     */
    private val lock = Any()
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    /**
     * Request waiting for the next analyzed frame to produce its immediate photo.
     */
    private var pendingRequest: CaptureRequest? = null
    /**
     * Only the request stored here may still receive results.
     */
    private var activeRequest: CaptureRequest? = null
    /**
     * Most recent decoded analysis frame; takePicture takes it and nulls the field, so the bitmap
     * always has a single owner.
     */
    private var latestFrame: CameraFrame? = null
    /**
     * Written and read only inside the analyzer, which runs on the main executor.
     */
    private var lastCaptureTime = 0L
    private var released = false

    /**
     * Returns false on provider or viewport timeout, on use case creation or binding failure, or
     * when release runs while this function is suspended.
     */
    suspend fun startCamera(
        cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    ): Boolean {
        // Cleared first so the checks below only react to a release() made while startup is
        // suspended.
        synchronized(lock) { released = false }
        val provider = try {
            // Bounded to 8 seconds; a timeout yields null and returns false, and cancellation also
            // cancels the provider future.
            withTimeoutOrNull(8_000L) {
                suspendCancellableCoroutine<ProcessCameraProvider> { continuation ->
                    val future = ProcessCameraProvider.getInstance(context)
                    future.addListener(
                        {
                            try {
                                // The isActive check keeps the listener from resuming a
                                // continuation that the timeout has already cancelled.
                                if (continuation.isActive) continuation.resume(future.get())
                            } catch (t: Throwable) {
                                if (continuation.isActive) continuation.resumeWithException(t)
                            }
                        },
                        mainExecutor
                    )
                    continuation.invokeOnCancellation { future.cancel(true) }
                }
            } ?: return false
        } catch (error: Throwable) {
            Logger.errorWithThrowable("CameraXManager", "Camera provider unavailable", error)
            return false
        }
        // release may have run while the provider was being fetched.
        if (synchronized(lock) { released }) return false
        // Polls every 16 ms, for up to 8 seconds, until the PreviewView exposes a viewport; all
        // use cases are then grouped under it so their crops match.
        val viewPort = withTimeoutOrNull(8_000L) {
            while (previewView.viewPort == null) delay(16L)
            previewView.viewPort
        } ?: return false
        if (synchronized(lock) { released }) return false

        val created = try {
            // The display rotation is applied to all three use cases so their outputs share one
            // orientation.
            val rotation = previewView.display.rotation
            // Analysis uses fixed limits and capture uses capturePolicy.photoLimits; analysis
            // keeps only the latest frame with a queue depth of 1, so older frames are dropped.
            Triple(
                Preview.Builder()
                    .setTargetRotation(rotation)
                    .build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) },
                ImageAnalysis.Builder()
                    .setTargetRotation(rotation)
                    .setResolutionSelector(createResolutionSelector(PhotoImageLimits(1280, 1_228_800L)))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setImageQueueDepth(1)
                    .build(),
                ImageCapture.Builder()
                    .setTargetRotation(rotation)
                    .setResolutionSelector(createResolutionSelector(capturePolicy.photo))
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
            )
        } catch (t: Throwable) {
            Logger.errorWithThrowable("CameraXManager", "Camera use case creation failed", t)
            return false
        }
        val (nextPreview, nextAnalysis, nextCapture) = created
        val photoLimits = capturePolicy.photo
        val previewLimits = capturePolicy.preview
        Logger.debug("CameraXManager", "Photo limits: $photoLimits, preview: $previewLimits, max count: 6")
        if (synchronized(lock) { released }) return false

        // Decides per frame whether to decode; frames that are skipped are closed at once so
        // CameraX can deliver the next one.
        nextAnalysis.setAnalyzer(mainExecutor) { imageProxy ->
            val now = System.currentTimeMillis()
            // getAndSet consumes the request, so one takePicture forces exactly one frame.
            val requested = frameRequested.getAndSet(false)
            // Unrequested frames are skipped during a capture or inside the interval: with the
            // last at 1000 ms, a frame at 1200 is skipped and one at 1400 is decoded.
            if (!requested && (
                    capturing.get() ||
                        now - lastCaptureTime < FRAME_INTERVAL_MS
                )
            ) {
                imageProxy.close()
                return@setAnalyzer
            }
            // When a decode is already running, a requested frame puts the flag back so the next
            // frame tries again.
            if (!analyzing.compareAndSet(false, true)) {
                if (requested) frameRequested.set(true)
                imageProxy.close()
                return@setAnalyzer
            }
            // The throttle counts from when a frame is accepted, not from when its decode
            // finishes.
            lastCaptureTime = now
            // decodeFrame closes the proxy whatever happens, so the proxy handed to this coroutine
            // needs no other close.
            scope.launch {
                try {
                    val frame = decodeFrame(imageProxy, capturePolicy.preview)
                    // A pending request takes priority over caching; taking and clearing it under
                    // lock lets only one frame serve it.
                    val request = synchronized(lock) {
                        pendingRequest.also { pendingRequest = null }
                    }
                    if (request != null) {
                        // A failed decode becomes a null immediate photo, which deliverImmediate
                        // still hands over.
                        val immediatePhoto = frame?.let {
                            cropFrame(it, request.geometry, request.limits)
                        }
                        deliverOnMain(immediatePhoto) { deliverImmediate(request, it) }
                    } else if (frame != null) {
                        // Otherwise the frame replaces latestFrame, unless release ran during
                        // decoding, in which case the new bitmap is recycled instead of cached.
                        val obsolete = synchronized(lock) {
                            if (released) {
                                frame.bitmap.recycle()
                                null
                            } else {
                                latestFrame.also { latestFrame = frame }
                            }
                        }
                        // The replaced frame has no other owner, because takePicture nulls
                        // latestFrame whenever it takes one.
                        if (obsolete?.bitmap?.isRecycled == false) obsolete.bitmap.recycle()
                    }
                } finally {
                    // Runs even when decoding throws, so the analyzer never stays blocked.
                    analyzing.set(false)
                }
            }
        }

        // bindUseCases unbinds the previously stored use cases before each attempt.
        val boundWithCapture = bindUseCases(
            viewPort,
            provider,
            cameraSelector,
            nextPreview,
            nextAnalysis,
            nextCapture
        )
        // Retries with preview and analysis only; if that fails too, startup gives up.
        if (!boundWithCapture && !bindUseCases(
                viewPort,
                provider,
                cameraSelector,
                nextPreview,
                nextAnalysis
            )
        ) {
            // The new use cases were already unbound by the failed bindUseCases; this drops the
            // stored ones from an earlier start.
            unbindUseCases(provider)
            return false
        }

        // Fields are set only after a successful bind; a null imageCapture makes takePicture skip
        // the high-quality path.
        cameraProvider = provider
        preview = nextPreview
        imageAnalysis = nextAnalysis
        imageCapture = if (boundWithCapture) nextCapture else null
        Logger.debug(
            "CameraXManager",
            if (boundWithCapture) "Camera started with analysis and capture." else "Camera started with analysis fallback."
        )
        return true
    }

    /**
     * Early rejection sends null to both callbacks immediately; otherwise onImmediate fires at
     * most once and onHighQuality fires when the request finishes, unless release drops the
     * request first.
     */
    fun takePicture(
        frameInPreview: RectF,
        onImmediate: (CapturedPhoto?) -> Unit,
        onHighQuality: (CapturedPhoto?) -> Unit
    ) {
        // A second call while a capture is in progress is rejected instead of queued.
        if (!capturing.compareAndSet(false, true)) {
            Logger.debug("CameraXManager", "Ignoring overlapping capture request")
            onImmediate(null)
            onHighQuality(null)
            return
        }
        // Without the preview's output transform and rotation the rectangle cannot be mapped, so
        // the request is rejected.
        val transform = previewView.outputTransform
        val previewRotation = preview?.resolutionInfo?.rotationDegrees
        if (transform == null || previewRotation == null || frameInPreview.isEmpty) {
            capturing.set(false)
            onImmediate(null)
            onHighQuality(null)
            return
        }
        // The rectangle must lie wholly inside the view: in a 1080x1920 view, (0,100,1080,1200) is
        // accepted and a right edge of 1100 is rejected.
        val previewBounds = RectF(0f, 0f, previewView.width.toFloat(), previewView.height.toFloat())
        if (!previewBounds.contains(frameInPreview) || synchronized(lock) { released }) {
            capturing.set(false)
            onImmediate(null)
            onHighQuality(null)
            return
        }

        // The RectF is copied so that later changes by the caller cannot move the crop.
        val geometry = CaptureGeometry(
            RectF(frameInPreview),
            transform,
            previewRotation
        )
        val capture = imageCapture
        // Limits come from the memory available at the moment of the tap.
        val request = CaptureRequest(
            geometry = geometry,
            limits = computeImageLimits(),
            onImmediate = onImmediate,
            onHighQuality = onHighQuality,
            highQualityFailed = capture == null
        )
        // Under lock the request becomes active and takes the cached frame; when there is none, it
        // is parked for the analyzer.
        val readyFrame = synchronized(lock) {
            activeRequest = request
            val frame = latestFrame
            latestFrame = null
            if (frame == null) pendingRequest = request
            frame
        }
        // Cropping runs on the Default scope and the result is delivered on the main thread.
        if (readyFrame != null) {
            scope.launch {
                val immediatePhoto = cropFrame(readyFrame, request.geometry, request.limits)
                deliverOnMain(immediatePhoto) { deliverImmediate(request, it) }
            }
        } else {
            // Forces the analyzer past both the throttle and the capturing check for one frame.
            frameRequested.set(true)
        }
        // With no capture bound, highQualityFailed is already true, so deliverImmediate finishes
        // the request.
        if (capture == null) return

        try {
            capture.takePicture(
                mainExecutor,
                object : ImageCapture.OnImageCapturedCallback() {
                    // A result for a released or superseded request is closed without decoding.
                    override fun onCaptureSuccess(image: ImageProxy) {
                        val accepted = synchronized(lock) { !released && activeRequest === request }
                        if (!accepted) {
                            image.close()
                            return
                        }
                        scope.launch {
                            // decodeFrame closes the image and downsamples a JPEG to the request's
                            // limits.
                            val frame = decodeFrame(image, request.limits)
                            val highQualityPhoto = if (frame != null) {
                                cropFrame(frame, request.geometry, request.limits)
                            } else {
                                null
                            }
                            deliverOnMain(highQualityPhoto) { deliverHighQuality(request, it) }
                        }
                    }

                    // Runs on the main executor; a failure becomes a null high-quality result.
                    override fun onError(exception: ImageCaptureException) {
                        Logger.errorWithThrowable("CameraXManager", "ImageCapture failed", exception)
                        deliverHighQuality(request, null)
                    }
                }
            )
        } catch (error: Throwable) {
            // Covers takePicture throwing synchronously, so the request still finishes.
            Logger.errorWithThrowable("CameraXManager", "Unable to start ImageCapture", error)
            deliverHighQuality(request, null)
        }
    }

    /**
     * The proxy is always closed in finally, so callers must not touch it afterwards; any failure,
     * including OutOfMemoryError, returns null.
     */
    private fun decodeFrame(imageProxy: ImageProxy, limits: PhotoImageLimits): CameraFrame? {
        return try {
            // Transform, crop rect and rotation are read before the proxy is closed.
            val transform = ImageProxyTransformFactory().getOutputTransform(imageProxy)
            val sourceBounds = Rect(imageProxy.cropRect)
            val rotation = imageProxy.imageInfo.rotationDegrees
            val bitmap = if (imageProxy.format == ImageFormat.JPEG) {
                // duplicate plus rewind reads the whole buffer without moving the plane's own
                // position.
                val jpegBuffer = imageProxy.planes[0].buffer.duplicate()
                jpegBuffer.rewind()
                val bytes = ByteArray(jpegBuffer.remaining())
                jpegBuffer.get(bytes)
                // The bounds-only pass reads the dimensions without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                check(bounds.outWidth > 0 && bounds.outHeight > 0) {
                    "Invalid camera JPEG dimensions"
                }
                checkNotNull(
                    BitmapFactory.Options().apply {
                        // BitmapFactory rounds inSampleSize down to a power of two; 4 on a
                        // 4000x3000 JPEG decodes to 1000x750.
                        inSampleSize = limits.sampleSizeFor(bounds.outWidth, bounds.outHeight)
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }.let {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
                    }
                )
            } else {
                // Non-JPEG frames, such as analysis output, are converted at full buffer size.
                imageProxy.toBitmap()
            }
            // bufferSize is the proxy size, not the bitmap size; a 4000-wide buffer decoded to
            // 1000 wide gives cropFrame a scale of 0.25.
            CameraFrame(
                bitmap,
                Size(imageProxy.width, imageProxy.height),
                transform,
                sourceBounds,
                rotation
            )
        } catch (error: OutOfMemoryError) {
            Logger.errorWithThrowable("CameraXManager", "Out of memory while reading camera frame", error)
            null
        } catch (t: Throwable) {
            Logger.errorWithThrowable("CameraXManager", "Failed to read image proxy", t)
            null
        } finally {
            imageProxy.close()
        }
    }

    /**
     * Results still in flight see released or a null activeRequest and recycle their bitmaps; the
     * callbacks of a dropped request are never called.
     */
    fun release() {
        synchronized(lock) {
            released = true
            frameRequested.set(false)
            capturing.set(false)
            pendingRequest = null
            activeRequest = null
            latestFrame?.bitmap?.takeIf { !it.isRecycled }?.recycle()
            latestFrame = null
        }
        // The analyzer is cleared before unbinding so no new frames start decoding, and cancelling
        // the scope's jobs stops queued crops, whose photos deliverOnMain recycles.
        imageAnalysis?.clearAnalyzer()
        cameraProvider?.let { provider ->
            listOfNotNull<UseCase>(preview, imageAnalysis, imageCapture)
                .takeIf { it.isNotEmpty() }
                ?.let { provider.unbind(*it.toTypedArray()) }
        }
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Among the sizes that fit the limits, HIGHEST_AVAILABLE picks the largest; if only 1920x1080
     * and 640x480 fit, 1920x1080 wins.
     */
    private fun createResolutionSelector(limits: PhotoImageLimits): ResolutionSelector {
        return ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
            .setResolutionFilter { sizes, _ ->
                val selected = sizes.filter { limits.fits(it.width, it.height) }
                // Fall back to the smallest available size when none fits the limits.
                selected.ifEmpty {
                    // Area is computed in Long so a large width times height cannot overflow Int.
                    val smallest = sizes.minByOrNull { it.width.toLong() * it.height.toLong() }
                    if (smallest == null) emptyList() else listOf(smallest)
                }
            }
            .build()
    }

    /**
     * Built once at construction from the heap ceiling and device memory, and used later for photo
     * and preview limits.
     */
    private val capturePolicy = PhotoCapturePolicy.create(
        heapBytes = Runtime.getRuntime().maxMemory(),
        totalMemoryBytes = ActivityManager.MemoryInfo()
            .also { activityManager.getMemoryInfo(it) }.totalMem,
        lowRam = activityManager.isLowRamDevice
    )

    /**
     * Returns true only when bindToLifecycle succeeds; on failure it unbinds exactly the use cases
     * it was given.
     */
    private fun bindUseCases(
        viewPort: ViewPort,
        provider: ProcessCameraProvider,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ): Boolean {
        return try {
            unbindUseCases(provider)
            provider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                UseCaseGroup.Builder()
                    .setViewPort(viewPort)
                    .also { group -> useCases.forEach(group::addUseCase) }
                    .build()
            )
            true
        } catch (t: Exception) {
            Logger.errorWithThrowable("CameraXManager", "Use case binding failed", t)
            provider.unbind(*useCases)
            false
        }
    }

    /**
     * Unbinds only the use cases stored in the fields, which are those from the last successful
     * start.
     */
    private fun unbindUseCases(provider: ProcessCameraProvider) {
        listOfNotNull<UseCase>(preview, imageAnalysis, imageCapture)
            .takeIf { it.isNotEmpty() }
            ?.let { provider.unbind(*it.toTypedArray()) }
    }

    /**
     * Always consumes frame.bitmap: it is recycled in finally unless it became the output bitmap.
     * Returns null on any failure.
     */
    private fun cropFrame(
        frame: CameraFrame,
        geometry: CaptureGeometry,
        limits: PhotoImageLimits
    ): CapturedPhoto? {
        var image: Bitmap? = null
        var output: CapturedPhoto? = null
        return try {
            // The returned rectangle is in buffer coordinates and is scaled to bitmap pixels
            // below.
            val cropInBufferUpright = ViewfinderCropper.toBufferRect(
                frameInPreview = geometry.frameInPreview,
                previewTransform = geometry.previewTransform,
                bufferTransform = frame.transform,
                bufferBounds = frame.bufferBounds,
                previewRotationDegrees = geometry.previewRotationDegrees,
                bufferRotationDegrees = frame.rotationDegrees
            )
            // With a 4000x3000 buffer decoded to 1000x750, scale is 0.25, so a buffer left edge of
            // 800 becomes 200.
            val scaleX = frame.bitmap.width.toFloat() / frame.bufferSize.width
            val scaleY = frame.bitmap.height.toFloat() / frame.bufferSize.height
            // Clamping keeps the edges inside the bitmap and each far edge at least 1.
            val rawCrop = Rect(
                (cropInBufferUpright.left * scaleX)
                    .roundToInt()
                    .coerceIn(0, frame.bitmap.width - 1),
                (cropInBufferUpright.top * scaleY)
                    .roundToInt()
                    .coerceIn(0, frame.bitmap.height - 1),
                (cropInBufferUpright.right * scaleX)
                    .roundToInt()
                    .coerceIn(1, frame.bitmap.width),
                (cropInBufferUpright.bottom * scaleY)
                    .roundToInt()
                    .coerceIn(1, frame.bitmap.height)
            ).apply {
                // Keeps the rectangle non-empty after clamping: a left of 999 with a right of 999
                // becomes right 1000.
                right = max(left + 1, right)
                bottom = max(top + 1, bottom)
            }
            // At 90 or 270 degrees the output width and height swap, so a 300x400 raw crop is
            // sized as 400x300.
            val rawRotated = frame.rotationDegrees % 180 != 0
            val maximumOutputSize = limits.scaledSize(
                if (rawRotated) rawCrop.height() else rawCrop.width(),
                if (rawRotated) rawCrop.width() else rawCrop.height()
            )
            image = ViewfinderCropper.cropAndRotate(
                frame.bitmap,
                rawCrop,
                frame.rotationDegrees,
                Size(maximumOutputSize.first, maximumOutputSize.second)
            )
            // The preview copy is scaled to capturePolicy's preview limits, independent of the
            // request limits.
            val previewSize = capturePolicy.preview.scaledSize(image.width, image.height)
            val preview = Bitmap.createScaledBitmap(
                image,
                previewSize.first,
                previewSize.second,
                true
            )
            output = CapturedPhoto(image, preview)
            Logger.debug(
                "CameraXManager",
                "Captured ${image.width}x${image.height}, preview ${preview.width}x${preview.height}"
            )
            output
        } catch (error: Throwable) {
            val message = if (error is OutOfMemoryError) {
                "Out of memory while cropping camera frame"
            } else {
                "Failed to crop viewfinder frame"
            }
            Logger.errorWithThrowable("CameraXManager", message, error)
            null
        } finally {
            // The source bitmap is no longer needed after crop; release it explicitly.
            if (frame.bitmap !== output?.bitmap && !frame.bitmap.isRecycled) frame.bitmap.recycle()
            if (image !== output?.bitmap && image?.isRecycled == false) image.recycle()
        }
    }

    /**
     * Available memory is the smaller of heap headroom and system memory above the low-memory
     * threshold: a 512 MB heap with 200 MB used gives 312 MB, which beats 1.3 MB-less system
     * headroom only when smaller.
     */
    private fun computeImageLimits(): PhotoImageLimits {
        val memory = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memory)
        val runtime = Runtime.getRuntime()
        val heapAvailable = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val systemAvailable = memory.availMem - memory.threshold
        return capturePolicy.computeLimits(minOf(heapAvailable, systemAvailable), memory.lowMemory)
    }

    /**
     * A successful photo finishes the request even before the immediate photo arrives;
     * deliverImmediate then sees no active request and recycles. On failure it finishes only if
     * the immediate photo was already delivered; otherwise deliverImmediate finishes it.
     */
    private fun deliverHighQuality(request: CaptureRequest, photo: CapturedPhoto?) {
        val shouldDeliver = synchronized(lock) { !released && activeRequest === request }
        if (!shouldDeliver) {
            photo?.recycleBitmaps()
            return
        }
        if (photo != null) {
            finishRequest(request, photo)
            return
        }
        request.highQualityFailed = true
        if (request.immediateDelivered) finishRequest(request, null)
    }

    /**
     * Delivers at most once per request, then finishes the request if the high-quality result has
     * already failed.
     */
    private fun deliverImmediate(request: CaptureRequest, photo: CapturedPhoto?) {
        val shouldDeliver = synchronized(lock) { !released && activeRequest === request }
        if (!shouldDeliver || request.immediateDelivered) {
            photo?.recycleBitmaps()
            return
        }
        request.immediateDelivered = true
        request.onImmediate(photo)
        if (request.highQualityFailed) finishRequest(request, null)
    }

    /**
     * If the switch to the main thread is cancelled before the block runs, for example by release,
     * the photo is recycled here. delivered is set first, so once deliver is called it owns the
     * photo even if it throws.
     */
    private suspend fun deliverOnMain(
        photo: CapturedPhoto?,
        deliver: (CapturedPhoto?) -> Unit
    ) {
        var delivered = false
        try {
            withContext(Dispatchers.Main) {
                delivered = true
                deliver(photo)
            }
        } finally {
            if (!delivered) photo?.recycleBitmaps()
        }
    }

    /**
     * Clearing capturing lets the next takePicture proceed; onHighQuality is called outside the
     * lock.
     */
    private fun finishRequest(request: CaptureRequest, photo: CapturedPhoto?) {
        synchronized(lock) {
            capturing.set(false)
            frameRequested.set(false)
            if (pendingRequest === request) pendingRequest = null
            activeRequest = null
        }
        request.onHighQuality(photo)
    }
}
