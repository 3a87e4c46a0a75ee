/*
 * Shows a photo from a uri in Compose with Coil, choosing between two rendering paths by
 * isLongImage. Ordinary images use a remembered ImageRequest drawn by SubcomposeAsyncImage, whose
 * listener forwards success and error to the caller's callbacks. Long images are measured with
 * BoxWithConstraints, requested at the box's maximum size, executed directly on the singleton
 * loader and drawn as a plain bitmap anchored at the top. Both paths set the first extras flag and
 * the same decoder factory, but only the long path sets the second flag and a target size.
 */
package com.tortetra.photo_coil

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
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
import com.tortetra.photo_emo.data.CoilRequestExtras
import com.tortetra.photo_emo.data.Photo
import com.tortetra.photo_emo.data.PhotoResult
import com.tortetra.photo_emo.ui.Thumbnail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The two flags decide which rendering path is used and whether a Thumbnail placeholder appears
 * while no image is shown.
 */
open class CoilThumbPhoto(
    val uri: Uri,
    val isLongImage: Boolean,
    val openBlankColor: Boolean,
) :
    Photo {
    @Composable
    override fun Compose(
        contentScale: ContentScale,
        fillSize: Boolean,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // The long path ignores the caller's contentScale and fillSize, because LongImage always
        // fills the maximum size and scales to the width.
        if (isLongImage) {
            LongImage(
                onSuccess,
                onError,
                openBlankColor
            )
        } else {
            val ctx = LocalContext.current
            // The request is rebuilt only when the context, the uri or either callback instance
            // changes, so passing new lambda instances on every recomposition rebuilds it each
            // time.
            val request = remember(ctx, uri, onSuccess, onError) {
                ImageRequest.Builder(ctx)
                    .apply {
                        data(uri)
                        extras[CoilRequestExtras.firstKey()] = true

                        crossfade(true)
                        decoderFactory(CoilImageDecoderFactory.instance)
                        // onStart and onCancel are empty, so a cancelled load reports through
                        // neither callback.
                        listener(object : coil3.request.ImageRequest.Listener {
                            override fun onError(
                                request: coil3.request.ImageRequest,
                                result: ErrorResult
                            ) {
                                onError?.invoke(result.throwable)
                            }

                            override fun onStart(request: coil3.request.ImageRequest) {
                            }

                            override fun onCancel(request: coil3.request.ImageRequest) {
                            }

                            override fun onSuccess(
                                request: coil3.request.ImageRequest,
                                result: coil3.request.SuccessResult
                            ) {
                                // The PhotoResult pairs the original uri with the decoded image
                                // converted to a Drawable using the context's resources.
                                onSuccess?.invoke(
                                    PhotoResult(
                                        model = uri,
                                        drawable = result.image.asDrawable(ctx.resources),
                                    )
                                )
                            }
                        })
                    }
                    .build()
            }
            SubcomposeAsyncImage(
                model = request,
                contentDescription = "",
                modifier = if (fillSize) Modifier.fillMaxSize() else Modifier,
                alignment = Alignment.Center,
                contentScale = if (fillSize) contentScale else ContentScale.Fit,
            ) {

        // Observing the painter state swaps the slot from placeholder to content once loading
        // ends; the error state also falls to the else branch and renders
        // SubcomposeAsyncImageContent.
        val state = painter.state.collectAsState()
        when (state.value) {
            AsyncImagePainter.State.Empty, is AsyncImagePainter.State.Loading -> {
                // The placeholder needs both flags, so during Empty or Loading with either flag
                // off nothing is drawn.
                if(fillSize && openBlankColor ) {
                    Thumbnail()
                }
            }
            else -> SubcomposeAsyncImageContent()
        }
            }
        }
    }

    @Composable
    fun LongImage(
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
        openBlankColor: Boolean
    ) {
        // The constraints read inside this box feed the request size, and the request is built
        // anew on each composition of the box rather than remembered.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val ctx = LocalContext.current
            LongImageContent(
                ImageRequest.Builder(ctx)
                    .apply {
                        extras[CoilRequestExtras.firstKey()] = true
                        extras[CoilRequestExtras.secondKey()] = true

                        crossfade(true)
                        decoderFactory(CoilImageDecoderFactory.instance)
                        data(uri)
                        scale(Scale.FILL)
                        // With Scale.FILL the image is decoded to cover at least the box's maximum
                        // width and height.
                        size(constraints.maxWidth, constraints.maxHeight)
                    }
                    .build(),
                onSuccess, onError, openBlankColor
            )
        }
    }

    /**
     * Executes the request with the singleton image loader and draws the resulting bitmap
     * with compose's Image composable, filling the width.
     */
    @Composable
    fun LongImageContent(
        request: ImageRequest,
        onSuccess: ((PhotoResult) -> Unit)?,
        onError: ((Throwable) -> Unit)?,
        openBlankColor: Boolean
    ) {

        val ctx = LocalContext.current
        val loader = SingletonImageLoader.get(ctx)
        val resources = ctx.resources

        // Keying on uri resets the bitmap to null when the uri changes, so the placeholder shows
        // rather than the previous image.
        var img: Bitmap? by remember(uri) { mutableStateOf<Bitmap?>(null) }
        // Keyed on the uri, so the load runs once per uri while this stays in composition; a
        // request rebuilt later, for example with new constraints, is not executed again.
        LaunchedEffect(uri) {
            // The load and the drawable-to-bitmap conversion run on the IO dispatcher, while the
            // callbacks are switched to Main before they are invoked.
            withContext(Dispatchers.IO) {
                val result = loader.execute(request)
                if (result is SuccessResult) {
                    val thumb = result.image.asDrawable(resources)
                    // Assigning img triggers recomposition, which then draws the bitmap below.
                    img = thumb.toBitmap()
                    withContext(Dispatchers.Main) {
                        onSuccess?.invoke(
                            PhotoResult(
                                model = uri,
                                drawable = thumb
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


        // The delegated property is copied into a local so the null check can smart-cast it.
        val bitmap = img
        if (bitmap != null) {
            // FillWidth with TopCenter makes the bitmap's width match the box, so a tall image
            // starts at its top edge.
            Image(
                painter = BitmapPainter(image = bitmap.asImageBitmap()),
                contentDescription = "",
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.FillWidth,
            )
        } else if (openBlankColor) {
            Thumbnail()
        }
    }
}
