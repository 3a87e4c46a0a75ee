/*
 * Shows one frame of a video as a thumbnail through Coil, with the video's duration drawn over the
 * bottom-end corner. Compose picks one of two paths by isLongImage. The normal path builds a
 * remembered ImageRequest with VideoFrameDecoder, hands it to SubcomposeAsyncImage and reports
 * results through a request listener. The long path reads the available size, builds a request
 * sized to it, and LongImageContent runs that request on the singleton loader and draws the
 * resulting bitmap. Both paths flag the request with the thumbnail extra and pass a PhotoResult,
 * or the error's throwable, to the optional callbacks.
 */
package com.tortetra.photo_emo.video

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.crossfade
import coil3.size.Scale
import coil3.video.VideoFrameDecoder
import com.tortetra.photo_emo.data.CoilRequestExtras
import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoResult
import com.tortetra.photo_emo.ui.BlankPlaceholder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 使用Coil加载视频帧作为缩略图，并显示视频时长
 */
open class CoilVideoThumbPhoto(
    val uri: Uri,
    val isLongImage: Boolean,
    val openBlankColor: Boolean,
    val duration: Long,
) : Photo {

    @Composable
    override fun Compose(
        contentScale: ContentScale,
        fillWidth: Boolean,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        if (isLongImage) {
            LongImage(
                onSuccess = onSuccess,
                onError = onError,
                openBlankColor = openBlankColor,
                duration = duration,
            )
        } else {
            val context = LocalContext.current
            // The request is rebuilt only when the context, the uri or either callback changes.
            // Because the listener captures the callbacks, passing new lambdas on every
            // recomposition would build a new request each time.
            val imageRequest = remember(context, uri, onSuccess, onError) {
                ImageRequest.Builder(context).data(data = uri).apply {
                    // Flags the request as a thumbnail through the request extras.
                    extras[CoilRequestExtras.thumbnailKey()] = true
                }.crossfade(true).decoderFactory(VideoFrameDecoder.Factory())
                    .listener(object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) {}
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                            // The loaded image is turned into a Drawable with the context's
                            // resources, so the PhotoResult carries the uri together with that
                            // drawable.
                            onSuccess?.invoke(
                                PhotoResult(
                                    uri,
                                    result.image.asDrawable(context.resources)
                                )
                            )
                        }

                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            onError?.invoke(result.throwable)
                        }

                        override fun onCancel(request: ImageRequest) {}
                    })
                    .build()
            }
            var modifier: Modifier = Modifier
            if (fillWidth) {
                modifier = modifier.fillMaxWidth()
            }

            // When the image does not fill the width, the caller's contentScale is ignored and Fit
            // is used. For example, fillWidth false with Crop passed in still draws with Fit.
            val contentScaleUsed = if (!fillWidth) ContentScale.Fit
            else contentScale

            Box(contentAlignment = Alignment.Center) {
                SubcomposeAsyncImage(
                    model = imageRequest,
                    contentDescription = "",
                    modifier = modifier,
                    alignment = Alignment.Center,
                    contentScale = contentScaleUsed,
                ) {
                    // Reads the painter's state flow as Compose state, so this slot recomposes
                    // each time the load moves to a new state.
                    val state = painter.state.collectAsState().value
                    when (state) {
                        // Empty and Loading show the placeholder only when both fillWidth and
                        // openBlankColor are true. Otherwise nothing is drawn until the load
                        // finishes.
                        AsyncImagePainter.State.Empty -> {
                            // 空白占位色
                            if (fillWidth && openBlankColor) {
                                BlankPlaceholder()
                            }
                        }

                        is AsyncImagePainter.State.Loading -> {
                            // 空白占位色
                            if (fillWidth && openBlankColor) {
                                BlankPlaceholder()
                            }
                        }

                        else -> {
                            // Success and Error both land here, so the painter's own content is
                            // drawn for either result.
                            SubcomposeAsyncImageContent()
                        }
                    }
                }
                // The duration overlay is aligned to the bottom end of the Box, on top of the
                // image, and inset by 4dp.
                VideoTime(
                    time = duration,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                )
            }
        }
    }

    @Composable
    fun LongImage(
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
        openBlankColor: Boolean,
        duration: Long,
    ) {
        // BoxWithConstraints exposes the incoming maximum width and height, which are used below
        // as the decode size.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val context = LocalContext.current
            // This request is not remembered, so it is rebuilt on every recomposition.
            // LongImageContent still runs it only once for each uri.
            val imageRequest = ImageRequest.Builder(context).apply {
                extras[CoilRequestExtras.thumbnailKey()] = true
                extras[CoilRequestExtras.longImageKey] = true
            }.crossfade(true).decoderFactory(
                factory = VideoFrameDecoder.Factory()
            ).data(uri)
                .scale(Scale.FILL).size(constraints.maxWidth, constraints.maxHeight).build()
            LongImageContent(imageRequest, onSuccess, onError, openBlankColor)
            // Unlike the normal path, this overlay has no padding.
            VideoTime(
                time = duration,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
            )
        }
    }

    @Composable
    fun LongImageContent(
        request: ImageRequest,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
        openBlankColor: Boolean
    ) {
        val context = LocalContext.current
        val imageLoader = SingletonImageLoader.get(context = context)
        val resources = context.resources
        // The bitmap state is keyed on uri, so it resets to null when the uri changes and the
        // previous video's frame is not kept.
        var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
        // 以uri为key：每个uri只加载一次
        LaunchedEffect(key1 = uri) {
            // The load runs on Default, and the bitmap state is set from there. Both callbacks
            // switch to Main before they are invoked.
            withContext(Dispatchers.Default) {
                val result = imageLoader.execute(request = request)
                if (result is SuccessResult) {
                    val drawable = result.image.asDrawable(resources)
                    // The drawable becomes a Bitmap here so Image can draw it through
                    // BitmapPainter; the original drawable is still what goes into the
                    // PhotoResult.
                    bitmap = drawable.toBitmap()
                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke(
                            PhotoResult(
                                uri, drawable
                            )
                        )
                    }
                } else if (result is ErrorResult) {
                    withContext(Dispatchers.Main) {
                        onError?.invoke(result.throwable)
                    }
                }
            }
        }
        val currentBitmap = bitmap
        if (currentBitmap != null) {
            // The frame fills the full width and is drawn with Crop, so any overflow of the
            // decoded frame is cut off rather than letterboxed.
            Image(
                painter = BitmapPainter(image = currentBitmap.asImageBitmap()),
                contentDescription = "",
                modifier = Modifier.fillMaxWidth(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop
            )
        } else if (openBlankColor) {
            // 空白占位色
            BlankPlaceholder()
        }
    }

}
